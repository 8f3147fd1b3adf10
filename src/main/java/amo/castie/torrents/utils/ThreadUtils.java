package amo.castie.torrents.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Runs the task on the main thread. */
	public static void runOnUiThread(Runnable task) {
		// The task is always queued, even from the main thread, so it runs later and not inline.
		mainHandler.post(task);
	}
}
