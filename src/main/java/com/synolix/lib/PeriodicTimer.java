/*
 * Repeating timer driven by a Handler. start posts the first message one interval later, and each
 * handled message calls onTick and posts the next. cancel sets the stopped flag and drops the
 * pending message.
 */
package com.synolix.lib;

import android.os.Handler;
import android.os.Message;

/**
 * Calls {@link #onTick()} repeatedly at a fixed interval until cancelled.
 */
public abstract class PeriodicTimer {
	private long intervalMillis = 0;

	private boolean stopped = true;

	private Handler tickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (PeriodicTimer.this) {
				// Rechecked on every tick, so a stopped timer or a non-positive interval posts
				// nothing further.
				if (!stopped && intervalMillis > 0) {
					onTick();
					sendMessageDelayed(obtainMessage(0x1234), intervalMillis);
				}
			}
		}
	};

	public PeriodicTimer(long intervalMillis) {
		this.intervalMillis = intervalMillis;

	}

	public synchronized void start() {
		// Starting a running timer does nothing, so ticks never double up.
		if (stopped && intervalMillis > 0) {
			stopped = false;
			tickHandler.sendMessageDelayed(tickHandler.obtainMessage(0x1234),
					intervalMillis);
		}
	}

	public synchronized void cancel() {
		stopped = true;
		tickHandler.removeMessages(0x1234);
	}

	public boolean isStopped() {
		return stopped;
	}

	protected abstract void onTick();
}
