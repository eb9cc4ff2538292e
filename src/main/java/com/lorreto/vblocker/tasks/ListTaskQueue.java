/*
 * Runs background lookups for the spam search list, one per attachment, at most four at a time,
 * and flags each attachment's image state once its lookup completes. start wraps the attachment in
 * a ListTask, appends it and launches it at once while fewer than four are running. Completion
 * passes from the loader's onPostExecute to its listener. The listener posts a delayed message to
 * the task's Handler, whose handling calls onTaskFinished to free the slot and launch the newest
 * task not yet launched. Tasks stay in the list after they run, told apart by their finished flag.
 */
package com.lorreto.vblocker.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.lorreto.vblocker.adapter.SpamSearchAdapter.SpamSearchViewHolder;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.model.AttachmentInfo;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.LinkedList;

public class ListTaskQueue {
    
    // Singlton instance
    public static volatile ListTaskQueue instance = new ListTaskQueue(); 
    
    private LinkedList<ListTask> tasks;
    private boolean started = false;
    /**
     * Launched tasks that have not reported completion; start compares it against the limit of
     * four.
     */
    int startedCount;
    int finishedCount;
    private static Context appContext;
    
    private ListTaskQueue() {
	
    }

    public static ListTaskQueue getInstance() {
	if (instance == null) {
	    instance = new ListTaskQueue();
	}
	return instance;
    }
    
    private void addTask(ListTask task) {
	if (tasks == null) {
	    tasks = new LinkedList<ListTask>();
	}
	tasks.add(task);
    }
    
    public void start(Context context, AttachmentInfo spamSearch, SpamSearchViewHolder brdViewHolder) {
		
	
	  	    try {
			  		appContext = context;
					ListTask task = new ListTask(context);
					task.setRequest(spamSearch);
					task.setCallback(brdViewHolder);
					// Creates the loader, which execute needs.
					task.start(context);
	
					addTask(task);
	
					int maxRunning = 4;
					// Example: with startedCount at 4, the task is only queued and waits for
					// onTaskFinished to launch it.
					if (maxRunning > startedCount) {
					    task.execute();
					    // finished marks the task as launched so startNextTask will not run it
					    // again, since an AsyncTask can execute only once.
					    task.setFinished(true);
					    startedCount++;
					}
			    } catch (Exception ex) {
			    	ex.printStackTrace();
			    }
    }
    
    public void onTaskFinished(ListTask task) {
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
		// Walks from the newest entry back, so later requests are served before older waiting
		// ones.
		for (int i = tasks.size() - 1; i >= 0; i--) {
		    ListTask task = tasks.get(i);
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

    public interface ListTaskListener {
	void onLoaded(ListTask.ListLoadTask blockerreport);
    }
    
    public class ListTask {

	private Context context;
	private ListLoadTask loader;
	private boolean finished;
	SpamSearchViewHolder callback;
	AttachmentInfo request; 
	public ListTask(Context context) {
	    this.context = context;
	}
	
	public void setLoader(ListLoadTask loader) {
	    this.loader = loader;
	}
	    public void setCallback(SpamSearchViewHolder callback2) {
	    	this.callback = callback2;
	    }

	public AttachmentInfo getRequest() {
	    return request;
	}

	public boolean isFinished() {
	    return finished;
	}

	public void setFinished(boolean finished) {
	    this.finished = finished;
	}

	public void setRequest(AttachmentInfo spamSearch) {
	    this.request = spamSearch;
	}

	public void start(Context context) {

	    ListTaskListener listener = new ListTaskListener() {

		@Override
		public void onLoaded(ListLoadTask task) {
		    loader = task;
		    if (loader != null) {
			// Completion is reported 200 ms after onPostExecute, through the Handler, not
			// directly.
			handler.sendEmptyMessageDelayed(1, 200);
		    }
		}
	    };
	    setLoader(new ListLoadTask(this.context, listener, getRequest()));
	}

	public void execute() {
	    // executeOnExecutor exists from API 11 and runs loaders in parallel on the shared thread
	    // pool.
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
		// Ignores messages for a task already cancelled by onTaskFinished.
		if (loader != null) {
		    switch (msg.what) {
		    case 1:
			handler.removeMessages(1);
			onTaskFinished(ListTask.this);
			break;

		    default:
			break;
		    }
		}
	    }
	};

	public class ListLoadTask extends AsyncTask<Object, Void, Object> {

	    Uri uri;
	    private Context context;
	    private AttachmentInfo request;
	    private ListTaskListener listener;
	    private Throwable error = null;
	    private volatile boolean done = false;

	    public ListLoadTask(Context context, ListTaskListener listener, AttachmentInfo request) {
		this.context = context;
		this.request = request;
		this.listener = listener;

	    }

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Looks up a contact Uri using the attachment's MIME type; failures are swallowed
				// so onPostExecute still runs.
				uri = VBlockerUtils.getContactUri(ListTask.this.context, request.getMimeType());
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Object localArray) {

			if (ListTask.this.context != null) {

				if (listener != null) {
					listener.onLoaded(this);

				}
				// Uses the loader's own reference to the attachment, which ListTask.cancel does
				// not clear; the context must be a HomeActivity.
				request.setImage(true);
				((HomeActivity) ListTask.this.context).refreshSpamSearch();

			}
		}
	    }
    }
	    

}
