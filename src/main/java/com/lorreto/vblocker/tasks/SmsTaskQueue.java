/*
 * Resolves the contact and block status of each conversation entry in the background, at most four
 * at a time, and refreshes the hosting list as each one completes. start wraps a ContactInfo in an
 * SmsTask, appends it and launches it at once while fewer than four are running. Each loader looks
 * up the number's contact Uri and whether the number is in the block database. Back on the main
 * thread it marks the entry loaded if that worked and refreshes HomeActivity or
 * ConversationListActivity. Through its listener it then posts a delayed message, and handling
 * that message frees the slot and launches the newest task not yet launched. stop cancels
 * everything and clears started.
 */
package com.lorreto.vblocker.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.defaultsms.adapter.SmsListAdapter.SmsCallback;
import com.lorreto.vblocker.defaultsms.activity.ConversationListActivity;
import com.lorreto.vblocker.defaultsms.model.ContactInfo;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class SmsTaskQueue {

	// Singlton instance
	public static volatile SmsTaskQueue instance = new SmsTaskQueue();

	private ArrayList<SmsTask> tasks;
	/**
	 * Read by loaders in doInBackground and onPostExecute; once stop clears it they return early.
	 */
	private boolean started = false;

	/**
	 * Launched tasks that have not reported completion; start compares it against the limit of
	 * four.
	 */
	int startedCount;
	int finishedCount;
	private static Context appContext;

	private SmsTaskQueue() {

	}

	public static SmsTaskQueue getInstance() {
		if (instance == null) {
			instance = new SmsTaskQueue();
		}
		return instance;
	}

	private void addTask(SmsTask task) {
		if (tasks == null) {
			tasks = new ArrayList<SmsTask>();
		}
		tasks.add(task);
	}

	public void cancelAll() {
		if (tasks != null) {
			if (tasks.size() > 0) {

				int size = tasks.size();
				SmsTask task;
				for (int i = 0; i < size; i++) {
					task = tasks.get(i);
					if (task != null) {
						task.cancel();
					}
				}
				tasks.clear();
				// Waiting tasks are dropped with the list; the next start creates a fresh one.
				tasks = null;
			}
		}
		// Counters restart at zero so up to four new tasks can launch at once.
		finishedCount = startedCount = 0;
	}

	public void stop(Context context) {
		// Cancels whatever context is passed, even null.
		cancelAll();
		started = false;

	}

	public void start(Context context, ContactInfo call, SmsCallback callback) {

		try {
			appContext = context;
			SmsTask task = new SmsTask(context);
			started = true;
			task.setRequest(call);
			task.setCallback(callback);
			task.start(context);
			addTask(task);
			int maxRunning = 4;
			// Example: with three running, this task runs now and startedCount becomes 4; a fifth
			// call only queues.
			if (maxRunning > startedCount) {
				task.execute();
				// finished means launched; startNextTask skips these, since an AsyncTask can
				// execute only once.
				task.setFinished(true);
				startedCount++;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void onTaskFinished(SmsTask task) {
		if (task != null) {
			task.cancel();
		}

		finishedCount++;
		startedCount--;
		startNextTask();
	}

	private void startNextTask() {
		if (tasks != null) {
			if (tasks.size() > 0) {
				// Newest unlaunched task first.
				for (int i = tasks.size() - 1; i >= 0; i--) {
					SmsTask task = tasks.get(i);
					if (!task.isFinished()) {
						task.execute();
						task.setFinished(true);
						startedCount++;

						return;
					}
				}

			}
		}
	}

	public interface SmsTaskListener {
		void onLoaded(SmsTask.SmsLoadTask sms);
	}

	public class SmsTask {

		SmsCallback callback;
		ContactInfo request;
		private Context context;
		private SmsLoadTask loader;
		private boolean finished;

		public void setCallback(SmsCallback callback2) {
			this.callback = callback2;
		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}

		public SmsTask(Context context) {
			this.context = context;
		}

		public void setLoader(SmsLoadTask loader) {
			this.loader = loader;
		}

		public ContactInfo getRequest() {
			return request;
		}

		public void setRequest(ContactInfo request) {
			this.request = request;
		}

		public void start(Context context) {

			SmsTaskListener listener = new SmsTaskListener() {

				@Override
				public void onLoaded(SmsLoadTask task) {
					loader = task;
					if (loader != null) {
						// The slot is freed 200 ms later via the Handler, after onPostExecute has
						// updated the entry and refreshed the list.
						handler.sendEmptyMessageDelayed(1, 200);
					}
				}

			};
			setLoader(new SmsLoadTask(this.context, listener, getRequest()));

		}

		public void execute() {
			// executeOnExecutor exists from API 11 and runs loaders in parallel on the shared
			// thread pool.
			if (Build.VERSION.SDK_INT >= 11) {
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loader.execute();
			}
		}

		public void cancel() {
			if (loader != null) {
				loader.cancel(true);
				loader = null;
			}
			request = null;
		}

		/**
		 * Bound to the Looper of the thread that constructs the task, which must have one.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				// A null loader means the task was already cancelled, so a late message does not
				// touch the counters.
				if (loader != null) {
					switch (msg.what) {
					case 1:
						handler.removeMessages(1);
						onTaskFinished(SmsTask.this);
						break;

					default:
						break;
					}
				}
			}
		};

		public class SmsLoadTask extends AsyncTask<Void, Void, Boolean> {

			Uri uri;

			private Context context;
			private ContactInfo request;
			private SmsTaskListener listener;
			private Throwable error = null;
			private volatile boolean done = false;

			public SmsLoadTask(Context context, SmsTaskListener listener, ContactInfo request) {
				this.context = context;
				this.request = request;
				this.listener = listener;
			}

			protected Boolean doInBackground(Void... params) {

				try {
					if (SmsTask.this.context != null) {
						if (!started) {
							return false;
						}
						// Entries with an empty or null number skip the lookup and report false,
						// so they are not marked loaded.
						if (!TextUtils.isEmpty(request.getNumber())) {
							uri = VBlockerUtils.getContactUri(SmsTask.this.context, request.getNumber());
							request.setStatus("0");
							// Any exception in these lookups is logged below and the result
							// becomes false.
							boolean isBlock = BlockerDao.isBlockContactExistFromNumber(context, request.getNumber());
							request.setBlocked(isBlock);
							return true;
						}
					}
				} catch (Exception e) {
					DebugLog.log("doInBackground ERR->" + e.getLocalizedMessage());
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean tasks) {

				if (SmsTask.this.context != null) {
					if (!started) {
						return;
					}
					if (listener != null) {
						listener.onLoaded(this);

					}
					// Only a successful lookup marks the entry loaded; the slot is freed through
					// the listener either way.
					if (tasks) {
						request.setLoaded(true);
					}

					try {
						// The refresh depends on the host activity; any other Context gets none,
						// and errors from the refresh are logged, not thrown.
						if (SmsTask.this.context instanceof HomeActivity) {
							((HomeActivity) SmsTask.this.context).refreshSms();
						} else if (SmsTask.this.context instanceof ConversationListActivity) {
							((ConversationListActivity) SmsTask.this.context).refreshList();
						}

					} catch (Exception e) {
						e.printStackTrace();
						DebugLog.log("HomeActivity SMS TASK ERR" + e.getMessage());
					}
				}
			}
		}
	}
}
