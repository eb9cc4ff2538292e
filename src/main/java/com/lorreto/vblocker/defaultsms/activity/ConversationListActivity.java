/*
 * Hosts one SMSFragment that receives all of the intent's extras, so the same screen serves the
 * conversation list and a single thread. SmsTaskQueue reaches the fragment through refreshList.
 */
package com.lorreto.vblocker.defaultsms.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.fragment.SMSFragment;

/**
 * The SMS conversations, or with the extras "thread_id", "address" and "name" the messages of
 * one conversation; both are shown by SMSFragment.
 */
public class ConversationListActivity extends ActionBarActivity {
	private SMSFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_list_layout);
		if (getIntent().hasExtra("address")) {
			String name = getIntent().getStringExtra("name");
			// Falls back to the address when the contact name is missing.
			setTitle(name != null ? name : getIntent().getStringExtra("address"));
		}

		fragment = (SMSFragment) getSupportFragmentManager().findFragmentById(R.id.conversation_container);
		// After recreation, such as a rotation, the fragment manager already holds the fragment,
		// so a second one is not added.
		if (fragment == null) {
			fragment = new SMSFragment();
			// The fragment reads the same extras as the intent, e.g. thread_id, to decide which
			// list to show.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.conversation_container, fragment).commit();
		}
	}

	/** Called by SmsTaskQueue when a row's block flag is loaded. */
	public void refreshList() {
		// The fragment is set in onCreate, so this may only be called after that.
		fragment.refresh();
	}
}
