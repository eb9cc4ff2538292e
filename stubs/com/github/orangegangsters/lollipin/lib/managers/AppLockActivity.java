// Stand-in for Lollipin's AppLockActivity (library not on Maven Central; the tree overrides its
// obfuscated one-letter methods): a PIN pad built in code. The "type" extra picks the job:
// 0 sets a new PIN (entered twice), 2 changes it (old PIN first), 4 unlocks. The PIN is kept in
// the app's default SharedPreferences. A right PIN ends with RESULT_OK; a wrong one is refused
// and reported to b(attempts).
package com.github.orangegangsters.lollipin.lib.managers;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.orangegangsters.lollipin.lib.RippleView;

public abstract class AppLockActivity extends Activity implements View.OnClickListener {

	/**
	 * Lollipin also defines DISABLE_PINLOCK as 1. This stub has no such type, and a type of 1 goes
	 * through the unlock check.
	 */
	public static final int ENABLE_PINLOCK = 0;
	public static final int CHANGE_PIN = 2;
	public static final int CONFIRM_PIN = 3;
	public static final int UNLOCK_PIN = 4;
	private static final String PIN_KEY = "app_lock_pin";

	private int type, attempts;
	private String pin = "", firstPin;
	private TextView stepText, pinText;
	private Button forgotButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", UNLOCK_PIN);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		AppLock appLock = c.a().b();
		if (appLock != null && appLock.logoId != 0) {
			ImageView logo = new ImageView(this);
			logo.setImageResource(appLock.logoId);
			root.addView(logo);
		}
		stepText = new TextView(this);
		pinText = new TextView(this);
		root.addView(stepText);
		root.addView(pinText);
		String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "<"};
		for (int row = 0; row < 4; row++) {
			LinearLayout line = new LinearLayout(this);
			for (int col = 0; col < 3; col++) {
				RippleView key = new RippleView(this);
				key.setText(keys[row * 3 + col]);
				key.setOnClickListener(this);
				key.setEnabled(key.getText().length() > 0);
				line.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			root.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		forgotButton = new Button(this);
		forgotButton.setText("Forgot PIN?");
		forgotButton.setVisibility(View.GONE);
		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d();
			}
		});
		root.addView(forgotButton);
		setContentView(root);
		showStep(null);
	}

	/** A key of the pad: a digit, or "<" to take back the last one. */
	@Override
	public void onClick(View v) {
		String key = ((RippleView) v).getText().toString();
		if (key.equals("<")) {
			pin = pin.length() > 0 ? pin.substring(0, pin.length() - 1) : pin;
		} else if (pin.length() < i()) {
			pin += key;
		}
		pinText.setText(pin.replaceAll(".", "\u25CF"));
		// Called right after the click, since this stub has no ripple animation to wait for.
		a((RippleView) v);
		if (pin.length() == i()) {
			String entered = pin;
			pin = "";
			pinText.setText("");
			onPinEntered(entered);
		}
	}

	private void onPinEntered(String entered) {
		String stored = PreferenceManager.getDefaultSharedPreferences(this).getString(PIN_KEY, null);
		if (type == ENABLE_PINLOCK) {
			firstPin = entered;
			type = CONFIRM_PIN;
			showStep(null);
		} else if (type == CONFIRM_PIN) {
			if (entered.equals(firstPin)) {
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PIN_KEY, entered).commit();
				setResult(RESULT_OK);
				finish();
			} else {
				type = ENABLE_PINLOCK;
				showStep("The PINs differ. ");
			}
		} else if (entered.equals(stored)) {
			c(attempts);
			if (type == CHANGE_PIN) {
				type = ENABLE_PINLOCK;
				showStep(null);
			} else {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			showStep("Wrong PIN. ");
			b(++attempts);
		}
	}

	private void showStep(String error) {
		String step = type == CONFIRM_PIN ? "Confirm your PIN" : type == CHANGE_PIN ? "Enter your old PIN"
				: type == UNLOCK_PIN ? "Enter your PIN" : "Enter a new PIN";
		stepText.setText(error != null ? error + step : step);
	}

	/** Called when the press of a key has ended. */
	public void a(RippleView rippleView) {
	}

	/** Shows or hides the forgot-PIN button. */
	public void a(boolean showForgot) {
		forgotButton.setVisibility(showForgot ? View.VISIBLE : View.GONE);
	}

	/** A wrong PIN was refused; attempts counts the wrong PINs so far. */
	public abstract void b(int attempts);

	/** The PIN was right, after the given number of wrong ones. */
	public abstract void c(int attempts);

	/** The forgot-PIN button was pressed. */
	public abstract void d();

	/** Number of digits in a PIN. */
	public int i() {
		return 4;
	}
}
