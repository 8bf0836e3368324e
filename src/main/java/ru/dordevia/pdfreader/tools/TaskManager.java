/*
 * Runs tasks one at a time on AsyncTask's thread pool. addTask starts a task at once when none is
 * running and otherwise appends it to the queue. When the running task finishes, onPostExecute
 * lets the task judge the result, then caches or recycles it and starts the head of the queue.
 * Every task receives the same taskParams given to the constructor.
 */
package ru.dordevia.pdfreader.tools;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class  TaskManager <T extends Task<R, P>, R, P>{
	protected P taskParams;
	protected List <T> tasks = new ArrayList<T>();
	/**
	 * Set in onPreExecute, which AsyncTask runs on the calling thread inside executeOnExecutor, so
	 * an addTask right after a start already sees true and queues.
	 */
	protected boolean is1stTaskRunning = false;
	protected FirstManageredTask firstTask;


    public TaskManager(P paramsToStart) {
        this.taskParams = paramsToStart;
    }

    public void stop() 

	{ 
		 tasks.clear(); 
		 // A cancelled AsyncTask never gets onPostExecute, so the cancelled task's result is
		 // neither cached nor recycled and no queued task is started.
		 if (firstTask != null) firstTask.cancel(true);
		 
		is1stTaskRunning = false;
	} 
	public void addTask(T taskToAdd){ 
		if(!is1stTaskRunning) 
		{ 
			startFirstTask(taskToAdd); 
		} 
		else{ 
			tasks.add(taskToAdd); 
		} 
	} 
	
	public void addTask(T taskToAdd, boolean needCheckTasksSize){
		if (needCheckTasksSize) checkTasksSize();
		addTask(taskToAdd);
	}
	
    public void startFirstTask(T task) {
        firstTask = new FirstManageredTask(task);
		firstTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void startNewTask(int num) { 
		T t = getTask(); 
		if( t != null ) { 
			switch(num){ 
			case 1: 
				startFirstTask(t); 
				break; 
			} 
		} 
	} 

    protected T getTask() {
		// Peeks without removing; a queued task stays in the list until its own onPostExecute
		// removes it.
		return tasks.size()>0?tasks.get(0):null;
	}
	
	private void taskStarted(T task ){
		task.taskStarted();
	}
	
	private boolean taskComplited(T task, R result ){
		return task.taskComplited(result); 
	}
	
	public class FirstManageredTask extends AsyncTask<T, Void, R>{

		T task;
		public FirstManageredTask(T task) {
			this.task = task;
		}
		
		@Override
		protected void onPreExecute() {
		is1stTaskRunning = true;
		taskStarted(task); 
		}
		@Override
		protected R doInBackground(T... params) {
		return task.makeTask(taskParams);
		}
		@Override
		protected void onPostExecute(R result) {
		if( taskComplited(task, result)) {
			Integer id = task.resultID(); 
			if(id != null && result != null) 
			{ 
				putToCache(id, result);
			} 
			else{ 
			checkCache();
			} 
		}else{
			recycleResult(result);
		}

		tasks.remove(task); 
		is1stTaskRunning = false;  
		startNewTask(1);
		}
		
	}

	protected abstract void checkCache();
	
	protected abstract void recycleResult(R result);
	
	public abstract void putToCache(Integer id, R result);
	
	public abstract R getResult(Integer id);
	
	public abstract void checkTasksSize();
}
