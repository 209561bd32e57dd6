/*
 * Lazy singleton watchdog: a Timer thread ticks once a second, and while monitoring it counts
 * ticks and calls onTimeout once the count passes timeoutSeconds, then stops. startMonitor and
 * stopMonitor set the volatile flag and counter from the caller's thread. release cancels the
 * timer and drops the singleton, so the next getInstance builds a fresh one.
 */
package tv.pelbevex.icntvplayersdk;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackMonitor {
	private String logTag = "TimerClass ";
	private iPelbeVexPlayInterface playInterface;
	Timer timer;
	private volatile boolean monitoring = false;
	private volatile int elapsedSeconds = 0;
	private int timeoutSeconds = 10;
	
	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}
	
	public void setPlayInterface(iPelbeVexPlayInterface playInterface) {
		this.playInterface = playInterface;
	}

	public static PlaybackMonitor instance;

	private PlaybackMonitor() {
		timer = new Timer();
		timer.schedule(timerTask, 1L, 1000L);// 1秒循环
	}

	public static PlaybackMonitor getInstance() {
		if (instance == null)
			instance = new PlaybackMonitor();
		return instance;
	}

	/**
	 * Field initializers run before the constructor body, so this task already exists when the
	 * constructor schedules it.
	 */
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			if (monitoring) { // monitoring
				// With the default of 10, ten ticks raise the counter from 1 to 10 and the
				// eleventh tick fires, about eleven seconds after startMonitor. With no interface
				// set, the counter just restarts and monitoring goes on.
				if (elapsedSeconds < timeoutSeconds) {
					elapsedSeconds++;
				} else {
					elapsedSeconds = 0;
					if (playInterface != null) {
						Log.i(logTag, "runVideoMonitor--------->onTimeout!");
						playInterface.onTimeout();
						resetMonitor();
					}

				}
			}
		}

	};
	
	public void startMonitor() {
		Log.i(logTag, "startVideoMonitor--------->start!");
		monitoring = true;
		elapsedSeconds = 0;
	}

	public void stopMonitor() {
		Log.i(logTag, "closeVideoMonitor--------->start!");
		monitoring = false;
		elapsedSeconds = 0;
	}
	
	public void resetMonitor(){
		stopMonitor();
	}
	
	public void release() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		instance = null;
	}

}
