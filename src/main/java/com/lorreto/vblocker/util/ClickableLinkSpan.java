/*
 * Lets a span of text forward its clicks to a ClickListener supplied at construction; with a null
 * listener, clicks do nothing.
 */
package com.lorreto.vblocker.util;

import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableLinkSpan extends ClickableSpan {

	private ClickListener listener;

	public ClickableLinkSpan(ClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (listener != null) {
			listener.onClicked();
		}
	}

	/**
	 * Callback invoked when the span is clicked.
	 */
	public interface ClickListener {

		public void onClicked();
	}

}
