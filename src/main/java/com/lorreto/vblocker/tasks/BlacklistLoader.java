/*
 * Keeps one shared queue of lookups and a count of those in flight, so rows that ask for photos
 * start at most four background tasks at a time. start queues a request and tries to launch it.
 * Each task finishes on the main thread, where it lowers the count, marks its row and launches the
 * next waiting task, so the queue drains without a separate scheduler.
 */
package com.lorreto.vblocker.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.adapter.BlacklistAdapter.ViewHolder;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.LinkedList;

/**
 * Four-slot queue, like the others here, for block list rows: looks up the contact of each entry
 * off the main thread, newest first, then marks the entry and refreshes BlacklistActivity's list,
 * whose adapter shows the photo from VBlockerUtils' cache.
 */
public class BlacklistLoader {

	private static BlacklistLoader instance;
	private final LinkedList<LoadTask> waiting = new LinkedList<LoadTask>();
	private int running;

	public static BlacklistLoader getInstance() {
		if (instance == null) {
			instance = new BlacklistLoader();
		}
		return instance;
	}

	/** The context must be the BlacklistActivity that shows the row. */
	public void start(Context context, RuleItem entry, ViewHolder holder) {
		waiting.add(new LoadTask(context, entry));
		startNext();
	}

	private void startNext() {
		if (running < 4 && !waiting.isEmpty()) {
			running++;
			// removeLast takes the most recently queued entry, so later requests run before
			// earlier ones.
			waiting.removeLast().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		private final Context context;
		private final RuleItem entry;

		LoadTask(Context context, RuleItem entry) {
			this.context = context;
			this.entry = entry;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The result is not kept here; the call is made for its effect on VBlockerUtils'
				// cache, and any exception is swallowed so the row is still marked.
				VBlockerUtils.getContactUri(context, entry.getPattern());
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Decremented before startNext so the freed slot can be reused at once.
			running--;
			entry.setEnabled(true);
			((BlacklistActivity) context).refreshBlacklistFragment();
			startNext();
		}
	}
}
