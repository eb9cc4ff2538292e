/*
 * Loads SMS rows from the provider on a background task each time the fragment resumes and hands
 * them to SmsListAdapter. The same code serves both the list of conversations and a single
 * conversation, switching on the threadId taken from the arguments. A long press runs
 * BlockSenderTask, which writes a rule through BlockerDao, broadcasts the change and marks the row
 * blocked so it is not offered again.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.defaultsms.AndroidContactProvider;
import com.lorreto.vblocker.defaultsms.activity.ConversationListActivity;
import com.lorreto.vblocker.defaultsms.activity.SenderActivity;
import com.lorreto.vblocker.defaultsms.adapter.SmsListAdapter;
import com.lorreto.vblocker.defaultsms.model.ContactInfo;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The Home SMS tab: the conversations, newest first. A conversation opens in
 * ConversationListActivity, which shows its messages with this fragment (arguments "thread_id",
 * "address", "name"). A long press blocks the sender; the button writes a new SMS, or a reply.
 */
public class SMSFragment extends Fragment {
	/**
	 * Set in onAttach and used as the context for queries, dialogs, intents and database calls;
	 * the post-execute steps skip their UI work while it is null.
	 */
	private Activity activity;
	private View fragmentView;
	private TextView noContentsView;
	private SmsListAdapter adapter;
	/**
	 * The latest load task, kept so that a new load can cancel it first.
	 */
	private LoadSmsTask loadTask;
	/** The conversation shown, 0 for the list of conversations. */
	private long threadId;
	private String address;
	private String name;

	/**
	 * Only "position" is stored here; "thread_id", "address" and "name" are absent, so an instance
	 * made this way shows the list of conversations.
	 */
	public static SMSFragment newInstance(int position) {
		SMSFragment myFragment = new SMSFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		fragmentView = inflater.inflate(R.layout.sms_fragment_layout, container, false);
		return fragmentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// getLong gives 0 when the key is missing, which selects the list mode.
			threadId = args.getLong("thread_id");
			address = args.getString("address");
			name = args.getString("name");
		}
		// Views are set up after the arguments are read because the click listeners test threadId
		// and address.
		initViews();
	}

	private void initViews() {
		ListView listView = (ListView) fragmentView.findViewById(R.id.sms_list_view);
		noContentsView = (TextView) fragmentView.findViewById(R.id.sms_no_contents_textview);
		// The adapter takes the activity, which SmsTaskQueue refreshes.
		adapter = new SmsListAdapter(activity);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In a conversation the rows are its messages and open nothing.
				if (threadId == 0) {
					ContactInfo info = adapter.getItem(position);
					Intent intent = new Intent(activity, ConversationListActivity.class);
					intent.putExtra("thread_id", info.threadId);
					intent.putExtra("address", info.getNumber());
					intent.putExtra("name", info.getName());
					startActivity(intent);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ContactInfo info = adapter.getItem(position);
				// Rows already blocked, or without a number, get no dialog. Returning true
				// consumes the press either way, so no item click follows it.
				if (!info.isBlocked() && !TextUtils.isEmpty(info.getNumber())) {
					showBlockDialog(info);
				}
				return true;
			}
		});

		fragmentView.findViewById(R.id.sms_compose_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(activity, SenderActivity.class);
				// address is only set inside a conversation, so there the composer opens addressed
				// to it as a reply; from the list it opens empty.
				if (address != null) {
					intent.setData(Uri.fromParts("smsto", address, null));
				}
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up messages sent or received while another screen was in
		// front.
		loadSms();
	}

	/** Shows what SmsTaskQueue has loaded since the list was set. */
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadSms() {
		if (loadTask != null) {
			// The earlier task is asked to cancel before it is replaced, so only the newest load
			// is tracked.
			loadTask.cancel2(true);
		}
		loadTask = new LoadSmsTask();
		loadTask.execute2();
	}

	private void showBlockDialog(final ContactInfo info) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.add_to_blocklist)
				.setMessage(!TextUtils.isEmpty(info.getName()) ? info.getName() : info.getNumber())
				.setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						new BlockSenderTask(info).execute2();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * In the list, the newest message of each conversation with the sender's contact details; in
	 * a conversation, its messages oldest first.
	 */
	private ArrayList<ContactInfo> readSms() {
		ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
		// Thread ids already taken. Because the list query runs newest first, the first row of
		// each thread is its newest; rows of threads 5, 7, 5 keep only the first two.
		HashSet<Long> threads = new HashSet<Long>();
		AndroidContactProvider contactProvider = new AndroidContactProvider();
		Cursor cursor = null;
		try {
			// In a conversation the query filters on its thread_id and sorts oldest first; in the
			// list it takes every message, newest first.
			cursor = activity.getContentResolver().query(SenderActivity.CONTENT_URI,
					new String[] { "thread_id", "address", "body", "date", "type" },
					threadId > 0 ? "thread_id=?" : null,
					threadId > 0 ? new String[] { String.valueOf(threadId) } : null,
					threadId > 0 ? "date ASC" : "date DESC");
			while (cursor != null && cursor.moveToNext()) {
				// In a conversation every row is kept, and the short-circuit means threads.add is
				// never called.
				if (threadId > 0 || threads.add(cursor.getLong(0))) {
					ContactInfo info = new ContactInfo();
					info.threadId = cursor.getLong(0);
					info.setNumber(cursor.getString(1));
					info.body = cursor.getString(2);
					info.date = cursor.getLong(3);
					if (threadId > 0) {
						// Type 1 is the inbox. The block flag is loaded for the list only.
						info.outgoing = cursor.getInt(4) != 1;
						info.setName(name);
						info.setLoaded(true);
					} else {
						// In the list, each conversation's newest message gets its sender's
						// contact details looked up here, one lookup per conversation.
						contactProvider.updateContactDetails2(activity, true, true, info);
					}
					list.add(info);
				}
			}
		} catch (Exception e) {
			// A failing query or lookup is only logged; the rows read so far are still returned.
			DebugLog.log("readSms ERR->" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Never null, so onPostExecute2 may call isEmpty on it.
		return list;
	}

	public class LoadSmsTask extends BackgroundTask<Void, Void, ArrayList<ContactInfo>> {

		@Override
		protected ArrayList<ContactInfo> doInBackground2(Void... params) {
			return readSms();
		}

		@Override
		protected void onPostExecute2(ArrayList<ContactInfo> result) {
			// Skips the adapter update when no activity is attached.
			if (activity != null) {
				super.onPostExecute2(result);
				adapter.setItems(result);
				// An empty result shows the no-contents text instead of a blank list.
				noContentsView.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** Adds the sender to the blocklist for calls and SMS. */
	public class BlockSenderTask extends BackgroundTask<Void, Void, Boolean> {
		private final ContactInfo info;

		public BlockSenderTask(ContactInfo info) {
			this.info = info;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			// The rule is stamped with the current date as its category and the current time as
			// its target. It is labelled with the contact name, or the unknown string, and its
			// pattern is the sender number.
			RuleItem blockItem = new RuleItem();
			blockItem.setCategory(VBlockerUtils.getDateString());
			blockItem.setTarget(VBlockerUtils.getTimeWithMillis());
			blockItem.setLabel(!TextUtils.isEmpty(info.getName()) ? info.getName() : BlockerApplication.getUnknownString());
			blockItem.setPattern(info.getNumber());
			blockItem.setDescription("call");
			VBlockerUtils.markEntrySelected(activity, blockItem);
			return BlockerDao.addBlockItem(activity, blockItem);
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// A false result from addBlockItem skips the settings refresh, the broadcast and the
			// toast.
			if (activity != null && result) {
				super.onPostExecute2(result);
				// After a successful add, the settings store is reinitialised and the blocklist
				// update action is broadcast before the user is told.
				BlockageService.getSettingsStore().initialize(activity, 3);
				activity.sendBroadcast(new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED"));
				VBlockerUtils.showToast(activity, getString(R.string.add_black_success));
				// Marking the row blocked makes the long press skip it from now on, and refresh
				// redraws the row.
				info.setBlocked(true);
				refresh();
			}
		}
	}
}
