/*
 * Runs a subclass's doInBackground2 on a shared thread pool and delivers the outcome through a
 * static Handler. execute2 moves the task from PENDING to RUNNING, calls onPreExecute2 on the
 * calling thread, stores the params in the worker callable and submits the FutureTask. The
 * FutureTask's done hook posts message 1 with the result, or message 3 on cancellation, and
 * MessageHandler dispatches these to finish2 or onCancelled. execute2 throws on a second call, so
 * an instance starts at most once.
 */
package com.lorreto.vblocker.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {

	private static final String logTag = BackgroundTask.class.getSimpleName();
	/**
	 * The queue holds at most 10 waiting tasks. Once the 20 core threads are busy and the queue is
	 * full, the pool grows toward 128 threads; past that, execute throws
	 * RejectedExecutionException, which execute2 catches.
	 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
			10);
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "WhatsAppAsyncTask #"
					+ threadCount.getAndIncrement());
		}
	};

	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
			20, 128, 10, TimeUnit.SECONDS, workQueue, threadFactory);
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of whichever
	 * thread first initializes this class.
	 */
	private static final MessageHandler handler = new MessageHandler();

	public static enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	private volatile TaskStatus status = TaskStatus.PENDING;

	private static class TaskMessage<Data> {
		final BackgroundTask task;
		final Data[] data;

		TaskMessage(BackgroundTask task, Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	private static class MessageHandler extends Handler {

		public void handleMessage(Message message) {

			TaskMessage result = (TaskMessage) message.obj;

			switch (message.what) {

			// post result
			case 1:

				result.task.finish2(result.data[0]);

				break;

			// update progress
			case 2:

				result.task.onProgressUpdate(result.data);

				break;

			// cancelled
			case 3:

				result.task.onCancelled();

				break;
			}
		}
	}

	protected void onPreExecute2() {
	}

	protected void onPostExecute2(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return future.isCancelled();
	}

	public final boolean cancel2(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	protected abstract Result doInBackground2(Params... params);

	/**
	 * Must stay declared before future, because field initializers run in order and future's
	 * constructor receives this object.
	 */
	private final TaskCallable<Params, Result> worker = new TaskCallable<Params, Result>() {
		@Override
		public Result call() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			return doInBackground2(params);
		}
	};

	private final FutureTask<Result> future = new FutureTask<Result>(worker) {
		@Override
		@SuppressWarnings("unchecked")
		protected void done() {
			// Result stays null when the work threw, so onPostExecute2 then gets null; only
			// cancellation skips message 1.
			Result result = null;
			try {
				result = super.get();
			} catch (InterruptedException e) {
				Log.w(logTag, e);
			} catch (ExecutionException e) {
				Log.w(logTag, e);
			} catch (CancellationException e) {
				handler.obtainMessage(3,
						new TaskMessage(BackgroundTask.this, (Object[]) null)).sendToTarget();
				return;
			} catch (Throwable t) {
				Log.w(logTag, t);
			}
			handler.obtainMessage(1,
					new TaskMessage(BackgroundTask.this, result)).sendToTarget();
		}
	};

	public final BackgroundTask<Params, Progress, Result> execute2(Params... params) {
		if (status != TaskStatus.PENDING) {
			switch (status) {
			case RUNNING:
				throw new IllegalStateException(
						"Cannot execute task:"
								+ " the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute task:"
						+ " the task has already been executed "
						+ "(a task can be executed only once)");
			}
		}
		status = TaskStatus.RUNNING;
		onPreExecute2();
		// Set before submission so call() sees the params. If the executor rejects the task,
		// status stays RUNNING and no callback fires.
		worker.params = params;
		try {
			executor.execute(future);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	private void finish2(Result result) {
		// finish2 runs on the handler's thread from message 1. A cancelled task reaches
		// onCancelled instead, and its status is never set to FINISHED.
		onPostExecute2(isCancelled() ? null : result);
		status = TaskStatus.FINISHED;
	}

	private static abstract class TaskCallable<Params, Result> implements
			Callable<Result> {
		Params[] params;
	}
}
