/*
 * Refreshes the canvas menu after the preset editor's OK. Each slot's button takes the new percent
 * and hides when the slot is not positive. The slider's range and position are reread from
 * photoView, with truncating rather than rounding.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import app.storage.Formats;

class ZoomResetRunnable implements Runnable {
	final ZoomResetListener listener;

	ZoomResetRunnable(ZoomResetListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		for (int i = 0; i < listener.zoomView.zoomOptions.length; i++) {
			int value = listener.zoomView.zoomOptions[i];
			Button b = listener.buttons[i];
			b.setText(Formats.formatPercentHundredthsLong(value));
			b.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
		}
		listener.slider.setRange((int)(listener.zoomView.photoView.getMinScale()*100), (int)(listener.zoomView.photoView.getMaxScale()*100));
		listener.slider.setProgress((int)(listener.zoomView.photoView.getScale() * 100f));
	}
}
