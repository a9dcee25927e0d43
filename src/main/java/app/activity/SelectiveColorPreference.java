/*
 * One click listener serves both the header and the button. It lists the parameter's options in a
 * popup, by index, with the selected one marked, and applies a new choice. refresh shows the label
 * of the selected option and expects a ChoiceParameter whose selected index lies within its
 * options.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import filter.ChoiceParameter;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;

/**
 * Panel of a ChoiceParameter: a button with the chosen option; a tap lists the options.
 */
class SelectiveColorPreference extends BaseHolder {
	private final Button choiceButton;

	public SelectiveColorPreference(final Context context, FilterPanelBar panel) {
		super(context, panel);

		// The listener reads choiceButton only when clicked, and by then the constructor has
		// assigned it.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ChoiceParameter param = (ChoiceParameter) getParameter();
				// With no parameter bound, a tap does nothing.
				if (param == null) {
					return;
				}
				ChoiceParameter.Option[] options = param.getOptions();
				QuickActionPopup.ActionItem[] items = new QuickActionPopup.ActionItem[options.length];
				for (int i = 0; i < options.length; i++) {
					// The item id and the list position both equal the option index, so the chosen
					// position is used directly as the new index.
					items[i] = new QuickActionPopup.ActionItem(i, options[i].label);
				}
				QuickActionPopup.setItemSelected(items, param.getSelectedIndex(), true);
				QuickActionPopup popup = new QuickActionPopup(context);
				popup.showList(items, new QuickActionPopup.ItemClickListener() {
					@Override
					public void onItemClick(QuickActionPopup source, int position) {
						// The popup closes on any pick; the check below also drops the pick when
						// the holder was given another parameter while the popup was open.
						source.dismiss();
						// The filter renders again only when another option was chosen.
						if (getParameter() == param && position != param.getSelectedIndex()) {
							param.setSelectedIndex(position);
							refresh();
							getPanel().notifyChanged(param.apply());
						}
					}
				});
				popup.showQuick(choiceButton);
			}
		};
		getHeaderView().setOnClickListener(listener);

		choiceButton = ViewUtils.createButton(context);
		choiceButton.setSingleLine(true);
		// A single ellipsized line keeps a long label from growing the panel.
		choiceButton.setEllipsize(TextUtils.TruncateAt.END);
		choiceButton.setOnClickListener(listener);
		setContentView(choiceButton);
	}

	@Override
	protected void refresh() {
		ChoiceParameter param = (ChoiceParameter) getParameter();
		choiceButton.setText(param.getOptions()[param.getSelectedIndex()].label);
	}
}
