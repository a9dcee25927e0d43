/*
 * Opens the zoom preset editor from the canvas menu's edit button, and keeps that menu's preset
 * buttons and slider so ZoomResetRunnable can refresh them after OK.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import lib.widget.LabeledSlider;

class ZoomResetListener implements View.OnClickListener {
	final CanvasZoomView zoomView;
	final Button[] buttons;
	final LabeledSlider slider;

	ZoomResetListener(CanvasZoomView canvasZoomView, Button[] buttons, LabeledSlider slider) {
		this.zoomView = canvasZoomView;
		this.buttons = buttons;
		this.slider = slider;
	}

	@Override public void onClick(View v) {
		zoomView.showZoomListEditor(new ZoomResetRunnable(this));
	}
}
