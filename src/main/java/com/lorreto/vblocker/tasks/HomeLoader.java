/*
 * Unlike a bare counter, it keeps the running tasks in a list so that stop can cancel them. start
 * queues a row and fills a free slot. Each finished task, on the main thread, leaves the running
 * list, marks its row and pulls in the next waiting one. stop empties both lists.
 */
package com.lorreto.vblocker.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.adapter.ContactIndexAdapter.ContactViewHolder;
import com.lorreto.vblocker.model.IndexedContact;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.LinkedList;

/**
 * Four-slot queue, like the others here, for the rows of the Home contacts tab: looks up each
 * contact's photo off the main thread, newest first, then marks the row and refreshes the tab,
 * whose adapter shows the photo from VBlockerUtils' cache.
 */
public class HomeLoader {

	private static HomeLoader instance;
	private final LinkedList<LoadTask> waiting = new LinkedList<LoadTask>();
	private final LinkedList<LoadTask> running = new LinkedList<LoadTask>();

	public static HomeLoader getInstance() {
		if (instance == null) {
			instance = new HomeLoader();
		}
		return instance;
	}

	/** The context must be HomeActivity. */
	public void start(Context context, IndexedContact item, ContactViewHolder holder) {
		waiting.add(new LoadTask(context, item));
		startNext();
	}

	/** Drops the waiting rows and cancels the running ones, which then refresh nothing. */
	public void stop(Context context) {
		// A null context skips the whole stop, leaving queued and running tasks in place.
		if (context != null) {
			waiting.clear();
			for (LoadTask task : running) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, which is why no
				// refresh follows; passing true also interrupts the worker thread.
				task.cancel(true);
			}
			running.clear();
		}
	}

	private void startNext() {
		if (running.size() < 4 && !waiting.isEmpty()) {
			// Newest first, as in the other loaders.
			LoadTask task = waiting.removeLast();
			running.add(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		private final Context context;
		private final IndexedContact item;

		LoadTask(Context context, IndexedContact item) {
			this.context = context;
			this.item = item;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				VBlockerUtils.getContactUri(context, item.getSortKey());
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Removed first so that running.size() drops and startNext below can fill the slot.
			running.remove(this);
			item.setPinned(true);
			((HomeActivity) context).refreshContacts();
			startNext();
		}
	}
}
