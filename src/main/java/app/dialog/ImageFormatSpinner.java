/*
 * A button that shows the chosen export format after a fixed prefix and, when tapped, opens a
 * single-choice dialog over five formats. Choosing a different entry goes through setChecked,
 * which updates selectedIndex and the text and then notifies OnFormatChangedListener; setFormat
 * uses the same path.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.widget.OptionDialogBuilder;
import log.Log2;
import util.ResourceUtils;

public class ImageFormatSpinner extends AppCompatButton {

    /**
     * selectedIndex indexes this array, and setFormat falls back to its first entry.
     */
    private static final ImageFormat[] SUPPORTED_FORMATS = new ImageFormat[] {
            ImageFormat.JPEG,
            ImageFormat.PNG,
            ImageFormat.GIF,
            ImageFormat.WEBP,
            ImageFormat.PDF
    };

    private int selectedIndex = 0;
    private OnFormatChangedListener formatListener;
    private final String labelPrefix;

    public ImageFormatSpinner(Context context, ImageFormat initialFormat) {
        super(context);

        labelPrefix = ResourceUtils.getString(context, 98) + ": ";
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                OptionDialogBuilder odb = new OptionDialogBuilder(context);
                odb.setButtonText(1,
                        ResourceUtils.getString(context, 51));
                String[] items = new String[SUPPORTED_FORMATS.length];
                for (int i = 0; i < SUPPORTED_FORMATS.length; i++)
                    items[i] = LBitmapCodec.displayName(SUPPORTED_FORMATS[i]);
                odb.setItemsArray(items, selectedIndex);
                odb.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
                    @Override
                    public void onItemSelected(OptionDialogBuilder dialog, int which) {
                        dialog.dismissDialog();
                        // Re-picking the current entry only closes the dialog, with no listener
                        // call.
                        if (which != selectedIndex)
                            setChecked(which);
                    }
                });
                // The dialog's other button only dismisses it.
                odb.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                    @Override
                    public void onClick(OptionDialogBuilder dialog, int which) {
                        dialog.dismissDialog();
                    }
                });
                odb.show();
            }
        });

        setFormat(initialFormat);
    }

    /**
     * Notifies on every call, including a setFormat with the format already selected; errors
     * thrown by the listener are logged.
     */
    private void setChecked(int index) {
        selectedIndex = index;
        setText(labelPrefix + LBitmapCodec.displayName(SUPPORTED_FORMATS[selectedIndex]));
        if (formatListener != null) {
            try {
                formatListener.onFormatSelected(SUPPORTED_FORMATS[selectedIndex]);
            } catch (Throwable e) {Log2.error(e);}
        }
    }

    public ImageFormat getFormat() {
        return SUPPORTED_FORMATS[selectedIndex];
    }

    /**
     * A format not in the list, such as null, selects JPEG at index 0.
     */
    public void setFormat(ImageFormat format) {
        for (int i = 0, cnt = SUPPORTED_FORMATS.length; i < cnt; i++) {
            if (SUPPORTED_FORMATS[i] == format) {
                setChecked(i);
                return;
            }
        }
        setChecked(0);
    }

    public void setOnFormatChangedListener(OnFormatChangedListener listener) {
        formatListener = listener;
    }

    public interface OnFormatChangedListener {
        void onFormatSelected(ImageFormat format);
    }
}
