/*
 * Color picker that starts from the item's inner shadow color and writes each chosen color back to
 * it. Closing the picker hides the controller. The eyedropper hides the panel and hands this
 * dialog to the listener, and leaving it undoes those steps in reverse order.
 */
package app.activity;

import lib.widget.ColorPickerBase;
import log.Log2;

class AltColorPickerDialog extends ColorPickerBase {
	final AltColorPickerClickListener outer;

	AltColorPickerDialog(final AltColorPickerClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		outer.controller.hide();
	}

	@Override
	public int getInitialColor() {
		return outer.item.getInnerShadowColor();
	}

	@Override
	public void enterEyedropper() {
		super.enterEyedropper();
		outer.controller.hide();
		outer.listener.onSelected(this);
	}

	@Override
	public void exitEyedropper() {
		outer.listener.onClosed();
		outer.controller.show();
		super.exitEyedropper();
	}

	@Override
	public void onColorSelected(final int color) {
		outer.item.setInnerShadowColor(color);
		try {
			outer.listener.onValueChanged(outer.item, outer.value);
		} catch (final Throwable e) {
			Log2.error(e);
		}
		outer.label.setColor(color);
	}
}
