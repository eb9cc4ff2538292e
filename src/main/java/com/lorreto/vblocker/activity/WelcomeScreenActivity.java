/*
 * First-run entry screen that logs a screen view, then sends returning or verified users straight
 * to SplashActivity. Everyone else sees a text view with terms-of-service and privacy-policy links
 * and a get-started button. addClickableLink turns each phrase into a clickable span, and each
 * span opens WebViewActivity with an address and a title extra; the title is required there, or
 * that screen closes. Get started leads to EnterNumberActivity for first-time users or while the
 * spam first-time flag is set, and to SplashActivity otherwise. With pro enabled and the spam
 * first-time flag set, checkAppState removes an SMS shortcut.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.util.ClickableLinkSpan;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class WelcomeScreenActivity extends Activity {

	private Context context;
	private FancyButton getStartedButton;
	private TextView privacyTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_screen_layout);
		context = WelcomeScreenActivity.this;

		TrackerManager.getInstance().trackScreen(context, "App installed");

		// Because && binds tighter than ||, this reads (not spam-first-time and not first user) or
		// verified, so a verified user whose first-user flag is still set goes to splash; finish
		// does not end onCreate, so setupLinks and checkAppState still run below.
		if (!PreferenceStore.isSpamFirstTym(context)
				&& !PreferenceStore.isFirstUser(context)
				|| PreferenceStore.isVerifiedUser(context)) {
			Intent i = new Intent(context, SplashActivity.class);
			startActivity(i);
			finish();
		}

		setupLinks();
		checkAppState();

	}

	/**
	 * check state
	 */
	private void checkAppState() {

		if (BlockerApplication.isProEnabled()) {

			// The shortcut is removed only when both the pro flag and the spam first-time flag are
			// set.
			if (PreferenceStore.isSpamFirstTym(context)) {

				VBlockerUtils.removeSmsShortcut(context);

			}

		}

	}

	private void setupLinks() {

		privacyTextView = (TextView) findViewById(R.id.privacy_textview);
		privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Both phrases must appear in the view's text; a phrase that is absent is left unlinked
		// without error.
		addClickableLink(privacyTextView, getString(R.string.term_of_service),
				new ClickableLinkSpan.ClickListener() {

					@Override
					public void onClicked() {

						Intent intent = new Intent(context,
								WebViewActivity.class);
						intent.putExtra("webview_url", AppConstants.TERMS_OF_SERVICE_URL);
						intent.putExtra("webview_title",
								getString(R.string.term_of_service));
						startActivity(intent);

					}
				});

		addClickableLink(privacyTextView, getString(R.string.privacy_policy),
				new ClickableLinkSpan.ClickListener() {

					@Override
					public void onClicked() {

						Intent intent = new Intent(context,
								WebViewActivity.class);

						intent.putExtra("webview_url", AppConstants.PRIVACY_POLICY_URL);
						intent.putExtra("webview_title",
								getString(R.string.privacy_policy));
						startActivity(intent);

					}
				});

		getStartedButton = (FancyButton) findViewById(R.id.get_started_button);
		getStartedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateNext();

			}
		});

	}

	/**
	 * Links only the first occurrence of mainString; if "Terms of Service" starts at index 20, the
	 * span covers 20 to 36, end exclusive. Spannable text gets the span in place, and any other
	 * text is copied into a SpannableString and set back, so the second call builds on the first
	 * call's spans. A LinkMovementMethod is installed if missing, since span clicks are not
	 * delivered without it.
	 */
	public static void addClickableLink(TextView textView, String mainString,
			ClickableLinkSpan.ClickListener clickListener) {
		CharSequence text = textView.getText();
		String string = text.toString();
		ClickableLinkSpan clickableLinkSpan = new ClickableLinkSpan(
				clickListener);
		int indexOfLink = string.indexOf(mainString);
		int indexEnd = indexOfLink + mainString.length();
		// indexEnd is computed before this check but used only after it, so a missing phrase just
		// returns.
		if (indexOfLink == -1)
			return;
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(clickableLinkSpan, indexOfLink,
					indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(clickableLinkSpan, indexOfLink, indexEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(s);
		}
		MovementMethod m = textView.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * navigate next activity
	 */
	private void navigateNext() {

		// Either flag marks a first-time user, who is sent to number entry; finish in both
		// branches keeps back navigation from returning here.
		if (PreferenceStore.isFirstUser(context)
				|| PreferenceStore.isSpamFirstTym(context)) {

			/**
			 * first time user
			 */
			Intent i = new Intent(context, EnterNumberActivity.class);
			startActivity(i);
			finish();
		} else {

			/**
			 * already a user
			 */
			Intent i = new Intent(context, SplashActivity.class);
			startActivity(i);
			finish();

		}

	}

	@Override
	protected void onDestroy() {

		if (context == null) {
		} else {
			// Drops the view references and clears context, which onDestroy also uses to tell
			// whether teardown already ran.
			getStartedButton = null;
			privacyTextView = null;
			context = null;
			super.onDestroy();
		}
	}

}
