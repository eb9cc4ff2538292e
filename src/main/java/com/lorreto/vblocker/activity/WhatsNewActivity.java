/*
 * Shows a changelog screen. Per-release history string arrays are paired by index with the entries
 * of a version string array, turned into BlockRecord groups on a background task, and bound to an
 * expandable list with the first group expanded. onCreate loads the resources, posts the version
 * lookup, the optional update-button header and the theme colors to the UI thread, and then starts
 * the task; the task's completion posts the adapter binding. A null context marks the activity as
 * destroyed, and each posted step checks it before touching views.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.ExpandableHeaderAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.model.BlockRecord;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

import java.util.ArrayList;

public class WhatsNewActivity extends Activity {
	
	private Context context;
	private ExpandableListView listView;
	private ArrayList<String[]> historyLists;
	private String[] versionStrings;
	private ArrayList<BlockRecord> items;
	private ExpandableHeaderAdapter adapter;
	private RelativeLayout rootView;
	private VersionHistoryTask historyTask;
	private Button updateButton;
	private LayoutInflater inflater;
	private int currentVersionCode;
	private RelativeLayout titleBarView;
	/**
	 * Set from the "whats_new" extra. It stays false when the activity starts without extras, so
	 * back and the back view then just finish without opening HomeActivity.
	 */
	private boolean openHomeOnExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new_layout);
		context = WhatsNewActivity.this;
		TrackerManager.getInstance().trackScreen(context, "Whats New");
		
		Bundle b = getIntent().getExtras();
		if(b != null){
			openHomeOnExit = b.getBoolean("whats_new");
		}
		
		initListView();
		
		loadContent();
		
		startHistoryTask();
	}

	/**
	 * The new thread immediately hands the work back to the UI thread, so these steps run after
	 * onCreate returns. loadVersionCode must come before showUpdateButton, which compares against
	 * currentVersionCode, and the context check skips everything once onDestroy has run.
	 */
	private void loadContent() {
		new Thread(){
			
			public void run() {
				
				runOnUiThread(new Runnable() {
					
					public void run() {
						
						if(context != null){
							loadVersionCode();
							
							showUpdateButton();
							
							applyThemeColors();
						}
					}
				});
			};
			
		}.start();
	}

	private void applyThemeColors() {
		if(rootView == null){
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if(titleBarView == null){
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
	}

	/**
	 * Tries the market: scheme first. If no installed app handles it, startActivity throws
	 * ActivityNotFoundException and the same package is opened by its web store URL instead.
	 */
	private void openPlayStore() {
		try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
	}
	
	/**
	 * Acts only for the back_view id and ignores any other view passed in. With openHomeOnExit
	 * set, HomeActivity is started before this screen finishes.
	 */
	public void viewClickHandler(View v){
		
		if(v.getId() == R.id.back_view){
			if(openHomeOnExit){
				startActivity(new Intent(context, HomeActivity.class));
			}
			WhatsNewActivity.this.finish();
		}
	}

	public void onBackPressed() {
		if(openHomeOnExit){
			startActivity(new Intent(context, HomeActivity.class));
		}
		super.onBackPressed();
	};

	/**
	 * Adds the header only when a stored mandatory version is set, the installed version is known,
	 * and the stored version is higher. For example, stored 27 and installed 26 shows the button,
	 * while stored 26 with installed 26, or installed 0 after a failed lookup, shows nothing.
	 */
	private void showUpdateButton() {
		if(PreferenceStore.getMandetary(context) != 0 
				&& (currentVersionCode != 0)
				&& (PreferenceStore.getMandetary(context) > currentVersionCode))
		{
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View header = inflater.inflate(R.layout.update_button_header,null);
			updateButton = (Button) header.findViewById(R.id.update_button);
			updateButton.setText(getString(R.string.update_available));
			updateButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
			updateButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
			listView.addHeaderView(header);
			updateButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					openPlayStore();
				}
			});
		}
	}

	private void initListView() {
		listView = (ExpandableListView)findViewById(R.id.about_list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									
				
			}
		});
		// Each version_string entry must line up with historyLists at the same index, newest
		// first, because the task reads historyLists.get(i) for versionStrings[i]. A version entry
		// with no matching array throws inside the task.
		versionStrings = getResources().getStringArray(R.array.version_string);
		
		historyLists = new ArrayList<String[]>();
		items = new ArrayList<BlockRecord>();
		
		historyLists.add(getResources().getStringArray(R.array.version26_history));
		
		historyLists.add(getResources().getStringArray(R.array.version25_history));
		
		historyLists.add(getResources().getStringArray(R.array.version24_history));
		
		historyLists.add(getResources().getStringArray(R.array.version23_history));
		
		historyLists.add(getResources().getStringArray(R.array.version22_history));
		
		historyLists.add(getResources().getStringArray(R.array.version21_history));
		
		historyLists.add(getResources().getStringArray(R.array.version20_history));
		
		historyLists.add(getResources().getStringArray(R.array.version19_history));
		
		historyLists.add(getResources().getStringArray(R.array.version18_history));
		
		historyLists.add(getResources().getStringArray(R.array.version17_history));
		
		historyLists.add(getResources().getStringArray(R.array.version16_history));

		historyLists.add(getResources().getStringArray(R.array.version15_history));

		historyLists.add(getResources().getStringArray(R.array.version14_history));

		historyLists.add(getResources().getStringArray(R.array.version13_history));

		historyLists.add(getResources().getStringArray(R.array.version12_history));

		historyLists.add(getResources().getStringArray(R.array.version11_history));

		historyLists.add(getResources().getStringArray(R.array.version10_history));

		historyLists.add(getResources().getStringArray(R.array.version9_history));

		historyLists.add(getResources().getStringArray(R.array.version8_history));
		
		historyLists.add(getResources().getStringArray(R.array.version7_history));
		
		historyLists.add(getResources().getStringArray(R.array.version6_history));
		
		historyLists.add(getResources().getStringArray(R.array.version5_history));
		
		historyLists.add(getResources().getStringArray(R.array.version4_history));
	}
	
	public class VersionHistoryTask extends BackgroundTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}
		
		@Override
		protected Boolean doInBackground2(Void... params) {
			
			try{
				for(int i = 0;i<versionStrings.length;i++){
					
					ArrayList<String> numbers = new ArrayList<String>();
					
					BlockRecord item = new BlockRecord();
					
					// Each version entry is comma-separated with at least three fields, mapped to
					// label, address and reason. With fewer fields, ArrayIndexOutOfBoundsException
					// is caught below, which ends the loop and returns false.
					String[] temp = versionStrings[i].split(",");
					if(temp != null){
						item.setLabel(temp[0]);
						item.setAddress(temp[1]);
						item.setReason(temp[2]);
					}
					
					String[] numsArr = historyLists.get(i);
					// Lines in the shared numbers list are numbered from 1, so entries a and b
					// become "1. a" and "2. b". setPattern and setType are overwritten on each
					// pass and keep the last zero-based index, giving pattern "1. b" and type 1.
					// With an empty array, none of the three setters runs.
					for(int j = 0;j<numsArr.length;j++){
						
						numbers.add(String.valueOf(j + 1) + ". " + numsArr[j]);
						
						item.setPattern(String.valueOf(j) + ". " + numsArr[j]);
						
						item.setNumbers(numbers);
						
						item.setType(j);
					}
					items.add(item);
				}
			}catch (Exception e) {
				e.printStackTrace();
				DebugLog.log("Error-->" +e.getMessage());
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute2(Boolean result) {
			if(context != null){
				super.onPostExecute2(result);
				refreshList();
			}
		}
	}
	
	private void refreshList() {
		
		new Thread(){
			
			public void run() {
				
				runOnUiThread(new Runnable() {
					
					public void run() {
						
						if(context != null){
							bindAdapter();
						}
					}
				});
			};
			
		}.start();
	}
	
	/**
	 * GET_ACTIVITIES only shapes the lookup, and only versionCode is read from the result. If the
	 * package name is not found the code becomes 0, which showUpdateButton treats as unknown.
	 */
	private void loadVersionCode() {
		try {
			PackageManager pm = context.getPackageManager();
			
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			
			currentVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
			currentVersionCode = 0;
		}
	}
	
	/**
	 * Any earlier task is cancelled and dropped first, so this path leaves a single task running.
	 */
	private void startHistoryTask() {
		if(historyTask != null){
			historyTask.cancel2(true);
			historyTask = null;
		}
		historyTask = new VersionHistoryTask();
		historyTask.execute2();
	}

	/**
	 * Clearing context is the signal that the posted runnables and onPostExecute2 check so they
	 * skip view work after destruction.
	 */
	protected void onDestroy() {
		if(context != null){
			historyLists = null;
			rootView = null;
			titleBarView = null;
			listView = null;
			items = null;
			adapter = null;
			context = null;
			super.onDestroy();
		}
	}
	
	/**
	 * Does nothing while items is empty, for example when the task failed on its first entry. The
	 * adapter is created and attached once and then reused, and group 0, the first version entry,
	 * is expanded.
	 */
	private void bindAdapter() {
		if(items != null && items.size() > 0){
			if(adapter == null){
				adapter = new ExpandableHeaderAdapter(context);
				listView.setAdapter(adapter);
			}
			adapter.setGroups(items);
			listView.expandGroup(0);
		}
	}
}
