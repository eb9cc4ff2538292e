/*
 * Runs contact lookups for messages in the background, at most four at a time, and marks each
 * message selected in the home screen's white list when its lookup completes. start wraps a
 * message in a FilterTask and adds it to the list. The task is launched at once if fewer than four
 * are running; otherwise it waits in the list. When a loader's onPostExecute fires, its listener
 * posts a delayed message to the task's Handler, which calls onTaskFinished to free the slot and
 * launch the newest task not yet launched. stop cancels every queued task, resets the counters and
 * clears started, so work still pending returns early.
 */
package com.lorreto.vblocker.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.lorreto.vblocker.adapter.WhiteListAdapter.WhiteListViewHolder;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.LinkedList;

public class FilterTaskQueue {

	// Singlton instance
	public static volatile FilterTaskQueue instance = new FilterTaskQueue();

	private LinkedList<FilterTask> tasks;
	/**
	 * Set by start and cleared by stop; loaders read it in doInBackground and onPostExecute to
	 * skip work after a stop.
	 */
	private boolean started = false;
	/**
	 * Number of launched tasks that have not reported completion; start compares it against the
	 * limit of four.
	 */
	int startedCount;
	int finishedCount;
	private static Context appContext;

	private FilterTaskQueue() {

	}

	public static FilterTaskQueue getInstance() {
		if (instance == null) {
			instance = new FilterTaskQueue();
		}
		return instance;
	}

	private void addTask(FilterTask task) {
		if (tasks == null) {
			tasks = new LinkedList<FilterTask>();
		}
		tasks.add(task);
	}

	public void stopAll() {
		if (tasks != null) {
			if (tasks.size() > 0) {

				int size = tasks.size();
				FilterTask task;
				for (int i = 0; i < size; i++) {
					task = tasks.get(i);
					if (task != null) {
						// cancel interrupts the loader and nulls it, so a finish message already
						// posted to that task's Handler is ignored.
						task.cancel();
					}
				}
				tasks.clear();
				// Dropping the list means tasks still waiting are forgotten, and the next addTask
				// builds a fresh list.
				tasks = null;
			}
		}
		finishedCount = startedCount = 0;
	}

	public void stop(Context context) {
		// A null context leaves the queue running.
		if (context != null) {
			stopAll();
			started = false;
		}
	}

	public void start(Context context, MessageItem smsmsg, WhiteListViewHolder callback) {

		try {
			appContext = context;
			FilterTask task = new FilterTask(context);
			started = true;
			task.setRequest(smsmsg);
			task.setCallback(callback);
			// Builds the loader; it must run before execute, which dereferences it.
			task.start(context);
			addTask(task);
			int maxRunning = 4;
			if (maxRunning > startedCount) {
				// Example: with three running, 3 < 4, so this task runs now and the count becomes
				// 4; the next start only queues its task until one finishes.
				task.execute();
				// Here finished means already launched; startNextTask skips tasks with the flag
				// set, and an AsyncTask cannot be executed twice.
				task.setFinished(true);
				startedCount++;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void onTaskFinished(FilterTask task) {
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
				// Scans from the end, so the most recently queued task that has not been launched
				// goes next.
				for (int i = tasks.size() - 1; i >= 0; i--) {
					FilterTask task = tasks.get(i);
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

	public interface FilterTaskListener {
		void onLoaded(FilterTask.FilterLoadTask sms);
	}

	public class FilterTask {

		WhiteListViewHolder callback;
		MessageItem request;
		private Context context;
		private FilterLoadTask loader;
		private boolean finished;

		public void setCallback(WhiteListViewHolder callback2) {
			this.callback = callback2;
		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}

		public FilterTask(Context context) {
			this.context = context;
		}

		public void setLoader(FilterLoadTask loader) {
			this.loader = loader;
		}

		public MessageItem getRequest() {
			return request;
		}

		public void setRequest(MessageItem candidateResponse) {
			this.request = candidateResponse;
		}

		public void start(Context context) {

			FilterTaskListener listener = new FilterTaskListener() {

				@Override
				public void onLoaded(FilterLoadTask task) {
					loader = task;
					if (loader != null) {
						// The slot is freed 200 ms later through the Handler, after onPostExecute
						// has marked the message and refreshed the list.
						handler.sendEmptyMessageDelayed(1, 200);
					}
				}

			};
			setLoader(new FilterLoadTask(this.context, listener, getRequest()));

		}

		public void execute() {
			// executeOnExecutor exists from API 11 and lets loaders run in parallel on the shared
			// thread pool; the limit of four comes from the queue counters, not the executor.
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
		 * Built when the task is constructed, so it is bound to the Looper of the creating thread,
		 * which must have one.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				// A null loader means onTaskFinished already cancelled this task, so a repeated
				// message cannot decrement the counters again.
				if (loader != null) {
					switch (msg.what) {
					case 1:
						handler.removeMessages(1);
						onTaskFinished(FilterTask.this);
						break;

					default:
						break;
					}
				}
			}
		};

		public class FilterLoadTask extends AsyncTask<Object, Void, Object> {

			Uri uri;

			private Context context;
			private MessageItem request;
			private FilterTaskListener listener;
			private Throwable error = null;
			private volatile boolean done = false;

			public FilterLoadTask(Context context, FilterTaskListener listener, MessageItem request) {
				this.context = context;
				this.request = request;
				this.listener = listener;
			}

			protected Object doInBackground(Object... params) {

				try {
					if (FilterTask.this.context != null) {
						if (!started) {
							return null;
						}

						// Looks up a contact from the message body into uri; any exception is
						// swallowed, so onPostExecute still runs and completion proceeds.
						uri = VBlockerUtils.getContactUri(FilterTask.this.context, request.getBody());
					}
				} catch (Exception e) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(Object tasks) {

				if (FilterTask.this.context != null) {
					if (!started) {
						return;
					}
					if (listener != null) {
						listener.onLoaded(this);

					}
					// Uses the loader's own reference to the message, which FilterTask.cancel does
					// not clear; the context must be a HomeActivity for the cast.
					request.setSelected(true);
					((HomeActivity) FilterTask.this.context).refreshWhiteList();
				}
			}
		}
	}
}
