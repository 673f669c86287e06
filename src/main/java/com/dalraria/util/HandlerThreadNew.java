/*
 * Starts one fresh thread with a default name for each task, with no pool or reuse.
 */
package com.dalraria.util;

public class HandlerThreadNew {

	/**
	 * Runs the task on a new background thread.
	 */
	public static void newThread(Runnable runnable) {
		new Thread(runnable).start();
	}
}
