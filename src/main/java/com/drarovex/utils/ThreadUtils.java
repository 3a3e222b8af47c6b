/*
 * Posts tasks to one "GLThread" HandlerThread, started on the first call. The method is
 * synchronized, so only one thread is ever created, and tasks run in the order they were posted.
 */
package com.drarovex.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadUtils {

	private static Handler glHandler;

	public static synchronized void runOnGlThread(Runnable task) {
		if (glHandler == null) {
			HandlerThread glThread = new HandlerThread("GLThread");
			glThread.start();
			glHandler = new Handler(glThread.getLooper());
		}
		glHandler.post(task);
	}
}
