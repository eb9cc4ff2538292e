/*
 * A numeric field that reports a complete PIN and can show it in red for an error. One text
 * watcher does both jobs: any edit restores the original colour, and reaching the PIN length
 * passes the text to the listener.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field for a numeric PIN. When as many digits as android:maxLength (4 when not set) have
 * been typed, the PIN goes to the OnPinEnteredListener. setError(true) shows the text in red
 * until the text changes.
 */
public class PinEntryEditText extends EditText {

	public interface OnPinEnteredListener {
		void onPinEntered(CharSequence str);
	}

	private final int pinLength;
	private final int textColor;
	private OnPinEnteredListener pinListener;

	public PinEntryEditText(Context context) {
		this(context, null);
	}

	public PinEntryEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public PinEntryEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read once from the layout attributes in the android namespace; a length limit set later
		// in code does not change pinLength.
		pinLength = attrs == null ? 4
				: attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4);
		// The colour captured at construction, which setError(false) restores.
		textColor = getCurrentTextColor();
		setInputType(InputType.TYPE_CLASS_NUMBER);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any change, including a deletion, clears the red.
				setError(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires each time the length becomes exactly pinLength, e.g. again after the last
				// digit is deleted and retyped; longer text never fires.
				if (s.length() == pinLength && pinListener != null) {
					pinListener.onPinEntered(s);
				}
			}
		});
	}

	public void setOnPinEnteredListener(OnPinEnteredListener listener) {
		pinListener = listener;
	}

	public void setError(boolean error) {
		setTextColor(error ? Color.RED : textColor);
	}
}
