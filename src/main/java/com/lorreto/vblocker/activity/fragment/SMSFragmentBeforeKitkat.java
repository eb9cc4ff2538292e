/*
 * Changes nothing of SMSFragment's behaviour; only its factory differs, returning this type with
 * the same "position" argument.
 */
package com.lorreto.vblocker.activity.fragment;

import android.os.Bundle;

/**
 * The Home SMS tab below KitKat, where any app may read and write the SMS provider; it works as
 * SMSFragment does.
 */
public class SMSFragmentBeforeKitkat extends SMSFragment {

	public static SMSFragmentBeforeKitkat newInstance(int position) {
		SMSFragmentBeforeKitkat myFragment = new SMSFragmentBeforeKitkat();

		Bundle args = new Bundle();
		args.putInt("position", position);
		myFragment.setArguments(args);

		return myFragment;
	}
}
