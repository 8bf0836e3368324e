package ru.dordevia.lifetools.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that tells whether it has delivered its result.
 */
public abstract class FiniteTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private volatile boolean finished = false;

	@Override
	protected void onPostExecute(Result result) {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}
}
