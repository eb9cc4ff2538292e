/*
 * Updates a paste prompt and an SMS length counter after every change to the watched text. All
 * work happens in afterTextChanged. Empty text may show the paste prompt and hides the counter.
 * Non-empty text hides the prompt and shows the counter only for longer messages.
 */
package com.lorreto.vblocker.defaultsms;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.defaultsms.util.Logger;

/**
 * Shows the SMS length counter while the message is being typed.
 */
public final class SmsCounterWatcher implements TextWatcher {

	private final Context context;

	private final TextView counterView;

	private final TextView pasteView;

	private final ClipboardManager clipboard;

	public SmsCounterWatcher(final Context context, final TextView pasteView, final TextView counterView) {
		super();
		this.context = context;
		this.counterView = counterView;
		this.pasteView = pasteView;

		this.clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);

		this.counterView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
	}

	@Override
	public void afterTextChanged(final Editable editable) {
		final int length = editable.length();

		// With empty text, the paste prompt shows only when the clipboard has text and hide_paste
		// is false; its default of true keeps the prompt hidden.
		if (length == 0) {
			// noinspection deprecation
			if (!this.clipboard.hasText()
					|| PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("hide_paste", true)) {
				this.pasteView.setVisibility(View.GONE);
			} else {
				this.pasteView.setVisibility(View.VISIBLE);
			}
			this.counterView.setVisibility(View.GONE);
		} else {
			this.pasteView.setVisibility(View.GONE);

			// For example, 40 characters hide the counter and 51 show it.
			if (length > 50) {
				try {
					// parse and count sms
					final int[] temp = SmsMessage.calculateLength(editable.toString(), false);

					// calculateLength puts the message count at index 0 and the units left at
					// index 2, so 70 plain characters display as 1/90.
					this.counterView.setText(temp[0] + "/" + temp[2]);
					this.counterView.setVisibility(View.VISIBLE);
				} catch (final RuntimeException e) {
					// On failure the counter keeps its previous text and visibility.
					Logger.error("TEST", "error calculating message length", e);
				}
			} else {
				this.counterView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence charsequence, final int i, final int j, final int k) {
		// nothing
	}

	@Override
	public void onTextChanged(final CharSequence charsequence, final int i, final int j, final int k) {
		// nothing
	}
}
