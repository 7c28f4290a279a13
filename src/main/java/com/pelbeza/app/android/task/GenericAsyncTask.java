package com.pelbeza.app.android.task;

import android.os.AsyncTask;

/**
 * Generic asynctask
 *
 * @param <R> Params
 * @param <S> Progress
 * @param <T> Result
 */
public class GenericAsyncTask<R, S, T> extends AsyncTask<R, S, T> {
	
	/**
	 * AsyncTask master
	 * @param <R> Params
	 * @param <S> Progress
	 * @param <T> Result
	 */
	public static interface TaskMaster<R, S, T> {
		
		/**
		 * Indicate that the task has started
		 */
		void taskStarted();
		
		/**
		 * Indicate on task operation
		 * @param params
		 * @return
		 */
		T taskOperation(R... params);
		
		/**
		 * Indicate on task updated
		 * @param values
		 */
		void taskUpdated(S... values);
		
		/**
		 * Indicate on task completed
		 * @param result
		 */
		void taskCompleted(T result);
		
		/**
		 * Indicate on task cancelled
		 */
		void taskCancelled();
	}
	
	private TaskMaster<R, S, T> taskMaster;
	
	public GenericAsyncTask(TaskMaster<R, S, T> taskMaster) {
		this.taskMaster = taskMaster;
	}

	@Override
	protected void onCancelled() {
		// notify task master on task cancelled
		taskMaster.taskCancelled();
	}
	
	@Override
	protected void onProgressUpdate(S... values) {
		// notify task master on task updated
		taskMaster.taskUpdated(values);
	}
	
	@Override
	protected T doInBackground(R... params) {
		// perform task operation
		return taskMaster.taskOperation(params);
	}
	
	@Override
	protected void onPostExecute(T result) {
		// notify task master on task completed
		taskMaster.taskCompleted(result);
	}
	
	@Override
	protected void onPreExecute() {
		// notify task master on task started
		taskMaster.taskStarted();
	}

}
