/*
 * Lock-screen activity built on an app-lock base class; its overrides check PIN length, launch
 * itself again for request 502, and on a successful 502 result open HomeActivity before finishing.
 */
package com.lorreto.vblocker.activity;

import android.content.Intent;

import com.github.orangegangsters.lollipin.lib.RippleView;
import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

public class PasswordActivity extends AppLockActivity {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void a(RippleView rippleView) {

	}

	@Override
	public void b(int pinLength) {
		// Only a PIN length of exactly 10 leads to calling a(true); other lengths do nothing here.
		if(pinLength==10) {
			this.a(true);
		}
	}

	@Override
	public void c(int pinLength) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		// Every result finishes this screen; only a successful result for request 502 first opens
		// HomeActivity.
		if (resultCode == RESULT_OK)
		{
			if(502 == requestCode)
			{
				startActivity(new Intent(PasswordActivity.this, HomeActivity.class));
				finish();
			}
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}
	}

	@Override
	public void d() {
		// Starts this same activity with type 0 under request code 502, whose result
		// onActivityResult handles.
		Intent intent = new Intent(this, PasswordActivity.class);
		intent.putExtra("type", 0);
		startActivityForResult(intent, 502);
	}

	@Override
	public int i() {
		return super.i();
	}
}
