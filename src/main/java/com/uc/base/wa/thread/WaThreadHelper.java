/*
 * Sends runnables either to the Android main thread or to one background handler thread, which
 * starts when the nested handler class first loads. It also stamps each background task's start
 * time so other code can read how long the current task has run.
 */
package com.uc.base.wa.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public class WaThreadHelper {
	public static final int THREAD_MAIN= 1;
	public static final int THREAD_WA	= 2;

	private static class WaHandlerEx extends Handler {
		private static HandlerThread sHandlerThread = null;
		private static WaHandlerEx sHandler = null;
		static {
			sHandlerThread = new HandlerThread("WaHandlerThread", 11);
			sHandlerThread.start();
			sHandler = new WaHandlerEx(sHandlerThread.getLooper());
		}
		
		public WaHandlerEx(Looper looper) {
			super(looper);
		}
		
		public static Handler getInstance() {
			return sHandler;
		}
		
		@Override
		public String toString() {
			return "HandlerEx (WaHandlerThread) {}";
		}
	}
	
	public static void post(int thread, final Runnable runnable) {
		if (THREAD_WA == thread) {
			WaHandlerEx.getInstance().post(new Runnable() {
				@Override
				public void run() {
					// Stamping before and clearing after means the elapsed time is nonzero only
					// while a wrapped task runs.
					gWaStartTime = System.currentTimeMillis();
					runnable.run();
					gWaStartTime = 0;
				}
			});
		}
		else if (THREAD_MAIN == thread) {
			gMainHandler.post(runnable);
		}
		else {
			// Unknown thread ids are dropped; the Throwable only logs the caller's stack.
			Log.e("gzm_wa_WaThreadHelper", "", new Throwable());
		}
	}
	
	public static Looper getWaLooper() {
		return WaHandlerEx.getInstance().getLooper();
	}
	
	private static volatile long gWaStartTime	= 0;
	private static Handler gMainHandler = new Handler(Looper.getMainLooper());
	public static long getWaConsumeTime() {
		long startTime = gWaStartTime;
		// Zero means no background task is running; a task stamped at 1000 and read at 1250 gives
		// 250 ms.
		if (startTime == 0) return 0;
		return System.currentTimeMillis() - startTime;
	}
}
