/*
 * Keeps a static registry of AsyncTasks started through executeByPlatform, so shutdownAllTask can
 * cancel them all at once. Each start first prunes finished tasks so the list doesn't grow without
 * bound. All list access holds the list's lock, while executeOnExecutor runs after the lock is
 * released.
 */
package com.selnotro.cube.modules.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * 在线程池中执行异步任务，并记录以便统一取消
 */
public class ThreadPlatformUtils {

	private static final List<AsyncTask<String, ?, ?>> tasks = new ArrayList<AsyncTask<String, ?, ?>>();

	public static void executeByPlatform(AsyncTask<String, ?, ?> task, Executor executor, String... params) {
		synchronized (tasks) {
			for (Iterator<AsyncTask<String, ?, ?>> it = tasks.iterator(); it.hasNext();) {
				if (it.next().getStatus() == AsyncTask.Status.FINISHED) {
					it.remove();
				}
			}
			tasks.add(task);
		}
		task.executeOnExecutor(executor, params);
	}

	public static void shutdownAllTask() {
		synchronized (tasks) {
			for (AsyncTask<String, ?, ?> task : tasks) {
				// cancel(true) may interrupt a running worker. Tasks started with plain execute
				// elsewhere were never registered and are not reached.
				task.cancel(true);
			}
			tasks.clear();
		}
	}
}
