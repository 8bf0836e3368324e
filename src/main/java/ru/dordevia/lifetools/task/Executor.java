package ru.dordevia.lifetools.task;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so they run side by side.
 */
public final class Executor {

	private Executor() {
	}

	@SafeVarargs
	public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
