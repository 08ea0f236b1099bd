package abs.ra.webservice;

/**
 * Callback of an {@link AbstractProgressableAsyncTask}; called on the UI thread once the task has
 * finished.
 *
 * @param <T> the type of the task's result
 */
public interface OnAsyncTaskCompleteListener<T> {

    /**
     * The task returned a non-null result without an error.
     */
    void onTaskCompleteSuccess(T result);

    /**
     * The task threw, or returned null; cause is null in the latter case.
     */
    void onTaskFailed(Exception cause);
}
