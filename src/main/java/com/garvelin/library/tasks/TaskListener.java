/*
 * Abstract callbacks a task calls on start, on progress, on completion with a result, and on
 * error.
 */
package com.garvelin.library.tasks;

public abstract class TaskListener<Result> {

    public abstract void onPreExecute();

    public abstract void onComplete(Result result);

    public abstract void onError(Throwable throwable);

    public abstract void onProgressUpdate(Integer... values);

}
