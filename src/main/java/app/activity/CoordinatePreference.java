/*
 * Turns a UriParameter into a pickable image. The header and the button share one click listener
 * that opens the image picker under the CONFIG tag. The result arrives in onActivityResult, which
 * stores the uri, relabels the button and notifies the panel with the parameter's applied value.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import app.activity2.BaseActivity;
import app.media.StorageUtils;
import filter.UriParameter;
import lib.widget.ViewUtils;

/**
 * Panel of a UriParameter: a button with the name of the chosen image; a tap opens the image
 * picker (request 2030, which the filter editor replays after a restore).
 */
class CoordinatePreference extends BaseHolder {
	private static final int REQUEST_IMAGE = 2030;
	private static final String CONFIG = "Filter.Image";

	private final Button imageButton;

	public CoordinatePreference(final Context context, FilterPanelBar panel) {
		super(context, panel);

		// With no parameter bound, a tap on either view does nothing.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getParameter() == null) {
					return;
				}
				ImagePicker.showPhotoGridWithConfig(BaseActivity.requireActivity(context),
						REQUEST_IMAGE, false, CONFIG);
			}
		};
		getHeaderView().setOnClickListener(listener);

		imageButton = ViewUtils.createButton(context);
		imageButton.setSingleLine(true);
		imageButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		imageButton.setOnClickListener(listener);
		setContentView(imageButton);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UriParameter param = (UriParameter) getParameter();
		if (param == null) {
			return;
		}
		// Only a non-null uri changes the parameter; refresh runs before notifyChanged, so the
		// label already names the new image.
		Uri uri = ImagePicker.pickUriResultWithTag(REQUEST_IMAGE, requestCode, resultCode, data, CONFIG);
		if (uri != null) {
			param.setUri(uri);
			refresh();
			getPanel().notifyChanged(param.apply());
		}
	}

	@Override
	protected void refresh() {
		UriParameter param = (UriParameter) getParameter();
		String name = "";
		Uri uri = param.getUri();
		// A default parameter, an absent uri, or a display name that comes back null or empty all
		// show "…" instead.
		if (!param.isDefault() && uri != null) {
			name = StorageUtils.getDisplayName(getContext(), uri);
		}
		imageButton.setText(name != null && !name.isEmpty() ? name : "…");
	}
}
