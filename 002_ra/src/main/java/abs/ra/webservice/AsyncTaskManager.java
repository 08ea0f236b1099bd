package abs.ra.webservice;

import android.app.ProgressDialog;

/**
 * This class manages sequential execution of
 * {@link AbstractProgressableAsyncTask}s while showing an optional
 * {@link ProgressDialog} as a feedback to the user.
 * 
 */
public final class AsyncTaskManager {

	private static final String TAG = AsyncTaskManager.class.getName();

	/**
	 * Holds only the dialog of the last task passed to executeTask. Each call replaces it, so
	 * tasks do not share it.
	 */
	private ProgressDialog progressDialogOfExecutedTask;

	/**
	 * Executes an <strong>AsyncTask</strong> instance containing the request to
	 * a SOAP ic_service.
	 * 
	 * @param wsTask
	 *            the instance of the {@link AbstractProgressableAsyncTask}
	 *            which will be executed.
	 * @param wsTaskData
	 *            the data object which will be sent to the SOAP service.
	 * @param progressDialogMessage
	 *            the message to show on the progress dialog which will be
	 *            displayed while the request is busy. If this parameter is set
	 *            to <code>null</code>, the progress dialog will not be
	 *            displayed.
	 * @param taskCompleteListener
	 *            the callback listener to be notified after the request has
	 *            finished successfully or with an error.
	 */
	public <T, P> void executeTask(final AbstractProgressableAsyncTask<P, T> wsTask,
			final P wsTaskData, final String progressDialogMessage,
			final OnAsyncTaskCompleteListener<T> taskCompleteListener) {
		// A null message leaves the dialog unconfigured, but the task's own dialog object, if any,
		// still exists.
		if (progressDialogMessage != null) {
			// Display progress dialog with the given message while executing the ic_service call.
			progressDialogOfExecutedTask = wsTask.getProgressDialog();
			if (progressDialogOfExecutedTask != null) {
				progressDialogOfExecutedTask.setMessage(progressDialogMessage);
			}
		} else {
			progressDialogOfExecutedTask = null;
		}

		// Set before execute so the listener is in place before the task can finish.
		wsTask.setOnTaskCompletionListener(taskCompleteListener);
		// If the given data is null, just do nothing
		if (wsTaskData != null) {
			// With null data the task never runs, and the listener is never called.
			wsTask.execute(wsTaskData);
		}
	}
}
