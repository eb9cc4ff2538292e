/*
 * Shows the blocked-call history in a pull-to-refresh list and lets the user clear it, export it,
 * or call, text or delete a single entry. onAttach stores the host activity, onCreateView inflates
 * the layout, and onActivityCreated finds the views and starts the first load. LoadCallsTask reads
 * the "call" records from BlockerDao on a background thread, sorts them and inserts interval
 * entries, then updateListView fills the adapter or shows the empty view. The Handler queues the
 * UI follow-ups: message 1 marks all calls read and reloads, 2 refreshes the adapter, and 3 marks
 * the tapped row read. ClearHistoryTask deletes one record or all of them, depending on the shared
 * clearAll flag, and reloads on success.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.ExportHistoryActivity;
import com.lorreto.vblocker.adapter.CallListAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.IntConstants;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

/*
 * This class is to handle call log functionality. 
 */
public class CallFragment extends Fragment
{
	private View contentView;
	private TextView emptyView;
	private PullToRefreshListView listView;
	private Activity activity;
	private Button clearHistoryButton;
	/**
	 * Replaced on every load by the background thread of LoadCallsTask, then read on the UI thread
	 * by updateListView and the clear-history button.
	 */
	private ArrayList<ContactItem> callItems;
	private CallListAdapter adapter;
	/**
	 * Set by a row tap and read one second later by handler message 3, so a later tap within that
	 * delay changes which item gets marked read.
	 */
	private ContactItem selectedItem;
	private LoadCallsTask loadTask;
	private View rootView;
	private ClearHistoryTask clearHistoryTask;
	private Dialog confirmDialog;
	private Button exportButton;
	/**
	 * Chooses between deleting all call records and deleting one. The clear-history button sets it
	 * to true, a row remove sets it to false, and ClearHistoryTask resets it to false after an
	 * all-delete.
	 */
	private boolean clearAll;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		//Tracker
		TrackerManager.getInstance().trackScreen(activity  , "Home - Call Tab launched");
		
		// The first load runs with the quiet-reload flag off. Reloads after a result, a clear or
		// refreshCalls turn it on.
		AppState.getInstance().setQuietReload(false);
		
		// Must run before loadCalls, because updateListView uses the views found here. They are
		// looked up in the activity's view hierarchy, not in contentView.
		initViews();
		
		loadCalls();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// activity is null after onDestroy. Otherwise, by this point onActivityCreated has already
		// run initViews, which gives applyTheme its buttons.
		if(activity != null)
		  applyTheme();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no parent container the fragment shows no view.
		if(container == null)
		{
			return null;
		}
		
		contentView = inflater.inflate(R.layout.calls_layout, container, false);
		return contentView;
	}
	
	private void initViews()
	{
		clearHistoryButton = (Button) getActivity().findViewById(R.id.call_clear_history_button);	
		exportButton = (Button) getActivity().findViewById(R.id.call_export_button);
		listView = (PullToRefreshListView) getActivity().findViewById(R.id.call_list_view);
		setupListListeners();
		emptyView = (TextView) getActivity().findViewById(R.id.call_fragment_no_contents_textview);
		
		clearHistoryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Any record serves as the argument, since with clearAll set to true
				// ClearHistoryTask passes it to removeMessagesByType. The button is visible only
				// when callItems is non-empty, because updateListView hides it otherwise.
				ContactItem item = callItems.get(0);
				clearAll = true;
					
				if(PreferenceStore.isConfirmDialog(activity))
					showConfirmDialog(getString(R.string.confirmation) , getString(R.string.clear_hstory_call) , getString(R.string.ok) , getString(R.string.cancel) , false , item);
				else
					startClearTask(item);
			}
		});
		
		exportButton.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Export is available only after the premium purchase. Without it, the premium
				// screen opens instead.
				if(PreferenceStore.isPremium1Purchased(activity))
				{
					Intent intent = new Intent(activity, ExportHistoryActivity.class);
					intent.putExtra("export_type" , "call");
					startActivity(intent);
				}
				else
				{
					VBlockerUtils.openPremium(activity);
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
	}
	
	private void setupListListeners()
	{
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Do work to refresh the list here.
				if(activity != null)
				{
					// Message 1 marks every call read and reloads. Because handleMessage removes
					// pending 1s, repeated pulls collapse into a single reload.
					if(handler != null)
						handler.sendEmptyMessage(1);
				}
				
				// The refresh indicator is dismissed after 10 ms, whether or not the reload has
				// finished.
				listView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						listView.onRefreshComplete();
					}
				}, 10);
			}
		});
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// The tapped row's view is found by converting the index to a child position
				// relative to the first visible row, plus one. For example, index 3 with first
				// visible position 0 gives child 4. An unread item is marked read after a
				// one-second delay through message 3.
				if(index != -1)
				{
					selectedItem = adapter.getItemAt(index);
					if(selectedItem != null && selectedItem.getReadState().equals("unread"))
					{
						handler.sendEmptyMessageDelayed(3, 1 * 1000);
					}
					
					SwipeLayout swipeLayout = (SwipeLayout) listView.getChildAt(index+1-listView.getFirstVisiblePosition());
					swipeLayout.close(true);
				}
			}
		});
	}
	
	private void notifyAdapter()
	{
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK)
		{
			// Only request code 101 with RESULT_OK triggers a reload. Other results are ignored.
			switch(requestCode)
			{
				// A successful result for request 101 reloads the list with the quiet-reload flag
				// set to true.
				case 101:
					AppState.getInstance().setQuietReload(true);
					loadCalls();
					break;
			}
		}
	}
	
	private void loadCalls()
	{
		// Any running load is cancelled so that only the newest task writes callItems and updates
		// the list.
		if(loadTask != null)
		{
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new LoadCallsTask();
		loadTask.execute2();
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. onDestroy clears all three
	 * message types and nulls this field.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
				{
					handler.removeMessages(1);
					
					// Every call record is marked read in the database before the reload, so the
					// reloaded list and the activity's count both reflect it.
					BlockerDao.markMessagesReadByType(activity  , "call");
					
					((BlacklistActivity)activity).refreshCallCount();
					loadCalls();
					break;
				}
				case 2:
				{
					handler.removeMessages(2);
					if(adapter != null)
						adapter.notifyDataSetChanged();
					break;
				}
				case 3:
				{
					// Each tap queues its own message 3, but every one of them marks whatever
					// selectedItem holds when it runs. The row is updated in memory first for
					// immediate feedback, then persisted.
					if(selectedItem != null)
					{
						selectedItem.setReadState("read");
						notifyAdapter();
						BlockerDao.markMessageRead(activity , selectedItem , "call");
						((BlacklistActivity)activity).refreshCallCount();
					}
					break;
				}
			}
		}
	};
	
	private void showResultsOnUiThread()
	{
		// The thread exists only to post updateListView to the UI thread. activity is checked
		// again inside the Runnable because onDestroy may run between the post and its execution.
		// Exceptions from the update are swallowed.
		new Thread ()
		{
			public void run()
			{
				if(activity != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(activity != null)
							{
								try
								{
									updateListView();
								}
								catch(Exception e)
								{
								}
							}
						}
					});
				}
			};
		}.start();
	}
	
	// Inserts extra list entries of type 1 at fixed intervals.
	private void insertIntervalItems()
	{
		// Runs on the background thread during loading, and only when banner ads should show and
		// there are records. Each inserted entry is a new ContactItem with count 1.
		if(VBlockerUtils.shouldShowBannerAd(activity) && (callItems != null) && (callItems.size() > 0))
		{
			int index = 0;
			for(int count = 0 ; count < IntConstants.CALL_AD_COUNT ; count++)
			{
				ContactItem item = new ContactItem();
				item.setCount(1);
				
				if(count == 0)
				{
					// The first extra entry goes at IntConstants.CALL_AD_INTERVAL. Each later one adds one more,
					// because the previous insert moved the rows after it down by one. With
					// value14 5, entries land at 5, 11 and 17, leaving five call rows between
					// each.
					index = index + 0 + IntConstants.CALL_AD_INTERVAL;
				}
				else
				{
					index = index + 1 + IntConstants.CALL_AD_INTERVAL;
				}
				
				// A position at or past the end is skipped, so no entry is ever appended to the
				// tail. For example, with an interval of 5, a list of exactly 5 records gets no
				// insert.
				if(index < callItems.size())
					callItems.add(index , item);
			}
		}
	}
	
	private void updateListView()
	{
		if((callItems != null) && (callItems.size() > 0))
		{
			// The adapter is created once and reused. Later loads only pass it the new list
			// through setItems.
			if(adapter == null)
			{
				adapter = new CallListAdapter(activity);
				adapter.setActionListener(actionListener);
				listView.setAdapter(adapter);
			}
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			adapter.setItems(callItems);
			clearHistoryButton.setVisibility(View.VISIBLE);
			exportButton.setVisibility(View.VISIBLE);
			
			// Asks for an adapter refresh on the next loop pass, through message 2.
			handler.sendEmptyMessage(2);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			clearHistoryButton.setVisibility(View.GONE);
			exportButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The SMS and call actions ignore empty numbers and the literal "Empty-number" placeholder.
	 * The remove action asks for confirmation only when the preference is enabled.
	 */
	CallListAdapter.CallActionListener actionListener = new CallListAdapter.CallActionListener()
	{
		@Override
		public void onSmsClick(int position , ContactItem item)
		{
			// The item is looked up from the adapter by position, not taken from the item
			// argument.
			ContactItem selectedItem = adapter.getItemAt(position);
			String sendTo = selectedItem.getPhone();
			
			if(TextUtils.isEmpty(sendTo) || sendTo.equalsIgnoreCase("Empty-number"))
				return;
			
			VBlockerUtils.replySms(activity, sendTo);
		}
		
		@Override
		public void onRemoveClick(int position, ContactItem item)
		{
			ContactItem selectedItem = adapter.getItemAt(position);
			clearAll = false;
			if(PreferenceStore.isConfirmDialog(activity))
				showConfirmDialog(getString(R.string.confirmation) , getString(R.string.delete_block_number) , getString(R.string.ok) , getString(R.string.cancel) , false , selectedItem);
			else
				startClearTask(selectedItem);
		}
		
		@Override
		public void onCallClick(int position , ContactItem item)
		{
			ContactItem selectedItem = adapter.getItemAt(position);
			String sendTo = selectedItem.getPhone();
			
			if(TextUtils.isEmpty(sendTo) || sendTo.equalsIgnoreCase("Empty-number"))
				return;
			
			if(!TextUtils.isEmpty(sendTo))
			{
				if(VBlockerUtils.isSimCardReady(activity))
					VBlockerUtils.makeCall(activity , sendTo);
				else
					VBlockerUtils.openDialer(activity , sendTo);
			}
		}
	};
	
	/**
	 * Builds a dialog themed through ThemeManager and closes any dialog already shown first, so
	 * only one confirmation is open at a time. singleBtn hides the cancel button, though every
	 * caller here passes false.
	 */
	private void showConfirmDialog(String title , String message , String ok , String cancel , boolean singleBtn , final ContactItem item)
    {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.delete_custom_dialog_view, null);
		view.findViewById(R.id.contents_view).setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(activity ,  -1));
		Button okButton = (Button) view.findViewById(R.id.ok_button);
		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
	    
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity ,  -1));
		okButton.setTextAppearance(activity , ThemeManager.getInstance().getButtonTextStyle(activity , -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity ,  -1));
		cancelButton.setTextAppearance(activity , ThemeManager.getInstance().getButtonTextStyle(activity , -1));
		
		TextView titleView = (TextView) view.findViewById(R.id.title_textview);
		TextView messageView = (TextView) view.findViewById(R.id.message_textview);
		RelativeLayout bottomLayoutView = (RelativeLayout) view.findViewById(R.id.number_layout);
		bottomLayoutView.setVisibility(View.GONE);
		
		if(confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		
		confirmDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
   		confirmDialog.setContentView(view);
   		confirmDialog.setCanceledOnTouchOutside(false);
		
   		titleView.setText(title);
   		messageView.setText(message);
       
        if(singleBtn)
		{
			okButton.setText(ok);
			cancelButton.setVisibility(View.GONE);
		}
		else
		{
			okButton.setText(ok);
			cancelButton.setText(cancel);
		}
		
		okButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// OK runs the clear with the item captured when the dialog was built, and uses the
				// clearAll value as it stands at that moment.
				confirmDialog.dismiss();
				startClearTask(item);
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDialog.dismiss();
			}
		});
		
		confirmDialog.show();
    }
	
	private void startClearTask(ContactItem item)
	{
		// Any running clear is cancelled before the new one starts.
		if(clearHistoryTask != null)
		{
			clearHistoryTask.cancel2(true);
			clearHistoryTask = null;
		}
		clearHistoryTask = new ClearHistoryTask(item);
		clearHistoryTask.execute2();
	}
	
	/**
	 * Called from outside the fragment to reload the list with the quiet-reload flag on.
	 */
	public void refreshCalls()
	{
		// External refreshes set the quiet-reload flag to true, while the first load sets it to
		// false.
		AppState.getInstance().setQuietReload(true);
		loadCalls();
	}
	
	private void applyTheme()
	{
		// The root view is looked up once and cached for later onResume calls.
		if(rootView == null)
		{
			rootView = (RelativeLayout) getActivity().findViewById(R.id.rootview);
		}
		
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(activity ,  -1));
		clearHistoryButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity ,  -1));
		clearHistoryButton.setTextAppearance(activity , ThemeManager.getInstance().getButtonTextStyle(activity , -1));
		exportButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity ,  -1));
		exportButton.setTextAppearance(activity , ThemeManager.getInstance().getButtonTextStyle(activity , -1));
	}
	
	@Override
	public void onDestroy()
	{
		// Teardown runs only while activity is still set. It cancels both tasks, drops queued
		// handler messages and releases the adapter.
		if(activity != null)
		{
			if(loadTask != null)
			{
				loadTask.cancel2(true);
				loadTask = null;
			}
			
			if(handler != null)
			{
				handler.removeMessages(1);
				handler.removeMessages(2);
				handler.removeMessages(3);
				
				// With handler set to null, the pull-refresh listener skips sending message 1.
				handler = null;
			}
			
			if(clearHistoryTask != null)
			{
				clearHistoryTask.cancel2(true);
				clearHistoryTask = null;
			}
			
			if(confirmDialog != null)
			{
				confirmDialog.dismiss();
				confirmDialog = null;
			}
			
			if(adapter != null)
			{
				adapter.release();
				adapter = null;
			}
			listView = null;
			clearHistoryButton = null;
			selectedItem = null;
			exportButton = null;
			emptyView = null;
			// Every background callback checks activity, so setting it to null turns late results
			// into no-ops.
			activity = null;
			super.onDestroy();
		}
	}
	
	/*
	 * Background task to load the calls.
	 */
	public class LoadCallsTask extends BackgroundTask<Void, Void, Boolean>
	{
		// Before running code in separate thread
		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			if(activity != null)
			{
				VBlockerUtils.showProgressDialog(activity , CallFragment.this.getString(R.string.loading));
			}
		}

		// The code to be executed in a background thread.
		@Override
		protected Boolean doInBackground2(Void... param)
		{
			try
			{
				// Runs off the UI thread and assigns the shared list directly. Collections.sort is
				// stable, so reversing first makes records with equal blocked dates appear in the
				// opposite of the DAO's order.
				callItems = BlockerDao.getMessagesByType(activity , "call"); 
				if((callItems != null) && (callItems.size() > 0))
				{
					Collections.reverse(callItems);
					Collections.sort(callItems, VBlockerUtils.BLOCKED_DATE_DESC_COMPARATOR);
					
					//Manage Interval.
					insertIntervalItems();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// A failure still reaches onPostExecute2, which shows whatever callItems holds and
				// does not check success.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean success)
		{
			// Skipped entirely once onDestroy has nulled activity, including dismissing the
			// progress dialog.
			if(activity != null)
			{
				super.onPostExecute2(success);
				
				VBlockerUtils.dismissProgressDialog();
				showResultsOnUiThread();
			}
		}
	}
	
	public class ClearHistoryTask extends BackgroundTask<Void, Void, Boolean>
	{
		private ContactItem item;
		public ClearHistoryTask(ContactItem item)
		{
			this.item = item;
		}
		// Before running code in separate thread
		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			if(activity != null)
			{
				TrackerManager.getInstance().trackScreen(activity , "SMS History cleared");
				VBlockerUtils.showProgressDialog(activity , CallFragment.this.getString(R.string.loading));
			}
		}

		// The code to be executed in a background thread.
		@Override
		protected Boolean doInBackground2(Void... param)
		{
			try
			{
				// clearAll is read on the background thread and reset, so the next clear defaults
				// to a single delete unless the clear-history button sets it again.
				if(clearAll)
				{
					clearAll = false;
					BlockerDao.removeMessagesByType(activity , item);
				}
				else
				{
					BlockerDao.removeMessage(activity , item);
				}
			}
			catch(Exception e)
			{
				return false;
			}
			return true;
		} 

		@Override
		protected void onPostExecute2(Boolean success)
		{
			if(activity != null)
			{
				super.onPostExecute2(success);
				
				VBlockerUtils.dismissProgressDialog();
				
				// The list is reloaded only when the deletion succeeded. On failure, the progress
				// dialog is dismissed and the list stays as it was.
				if(success)
				{
					AppState.getInstance().setQuietReload(true);
					loadCalls();
				}
			}
		}
	}
}
