/*
 * Wraps an Android AsyncTask around one web service call. Subclasses implement
 * performTaskInBackground, which doInBackground runs on the worker thread with the first
 * parameter, storing any exception in mostRecentException instead of throwing it. onPreExecute and
 * onPostExecute notify the progress tracker, which is the task itself by default. onPostExecute
 * then reports success only when the result is non-null and no exception was recorded, and reports
 * failure otherwise. pause, resume and waitIfPaused share a lock-guarded flag, so background code
 * can block at a checkpoint until it is resumed.
 */
package abs.ra.webservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.serialization.SoapObject;

public abstract class AbstractProgressableAsyncTask<P, R> extends
		AsyncTask<P, Void, R> implements IProgressTracker {

	/**
	 * Uses the runtime class, so log entries name the concrete subclass rather than this abstract
	 * one.
	 */
	private final String TAG = this.getClass().getName();

	protected final String wsMethodName;
	protected Context requesterContext;
	protected ProgressDialog progressDialog;
	private IProgressTracker progressTracker;
	private OnAsyncTaskCompleteListener<R> taskCompletionListener;

	private Exception mostRecentException;

	private final Lock lock = new ReentrantLock();
	private Condition pauseCondition = lock.newCondition();
	private boolean paused = false;
	private boolean cancelled = false;

	public AbstractProgressableAsyncTask(String wsMethodName,
			Context requesterContext) {
		this(wsMethodName, requesterContext, true);
	}

	public AbstractProgressableAsyncTask(String wsMethodName,
			Context requesterContext, boolean createProressDialog) {
		this.wsMethodName = wsMethodName;
		this.requesterContext = requesterContext;
		if (createProressDialog) {
			// The dialog is not cancellable, so the user cannot dismiss it while the call runs.
			progressDialog = new ProgressDialog(requesterContext);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		// The task tracks itself until another tracker is set, so its own onStartProgress and
		// onStopProgress run around the call.
		setProgressTracker(this);
	}

	public Context getRequesterContext() {
		return requesterContext;
	}

	public void setRequesterContext(Context context) {
		this.requesterContext = context;
	}

	public final void setOnTaskCompletionListener(
			OnAsyncTaskCompleteListener<R> listener) {
		this.taskCompletionListener = listener;
	}

	public final void setProgressTracker(IProgressTracker tracker) {
		// A null tracker is ignored, and the current tracker is kept.
		if (tracker != null) {
			this.progressTracker = tracker;
		}
	}

	public SoapObject createRequest() {
		return new SoapObject(IWebServiceBasic.WS_NAMESPACE, wsMethodName);
	}

	protected abstract R performTaskInBackground(P requestData)
			throws Exception;

	@Override
	protected final void onPreExecute() {
		if (progressTracker != null) {
			progressTracker.onStartProgress();
		}
	}

	public void setMessage(final String message) {
		if (progressDialog != null) {
			synchronized (this) {

				((Activity) requesterContext).runOnUiThread(new Runnable() {

					public void run() {
						progressDialog.setMessage(message);
					}
				});
			}
		}
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	@Override
	protected final R doInBackground(P... params) {
		R result = null;
		mostRecentException = null;
		try {
			// Only the first parameter is used. An empty parameter array fails inside the try
			// block and is reported as a failure.
			result = performTaskInBackground(params[0]);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to invoke the web ic_service: ", ex);
			mostRecentException = ex;
		}
		return result;
	}

	@Override
	protected final void onPostExecute(R result) {
		if (progressTracker != null) {
			progressTracker.onStopProgress();
		}

		if (taskCompletionListener != null) {
			// A null result counts as failure even without an exception; in that case onTaskFailed
			// receives null.
			if (result != null && mostRecentException == null) {
				taskCompletionListener.onTaskCompleteSuccess(result);
			} else {
				taskCompletionListener.onTaskFailed(mostRecentException);
			}
		}
		// Both references are dropped, so the callbacks fire at most once and the task stops
		// holding them.
		this.progressTracker = null;
		this.taskCompletionListener = null;
	}

	public void pause() {
		lock.lock();
		try {
			Log.d("ThreadControl", "Pausing");
			paused = true;
		} finally {
			lock.unlock();

		}
	}

	public void resume() {
		lock.lock();
		try {
			Log.d("ThreadControl", "Resuming");
			if (paused) {
				paused = false;
				pauseCondition.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}

	public void waitIfPaused() throws InterruptedException {

		lock.lock();
		try {
			// The condition is checked again after every wake-up, so a spurious wake-up while
			// still paused waits again; a set cancelled flag ends the wait.
			while (paused && cancelled == false) {
				Log.d("ThreadControl", "Going to wait");
				pauseCondition.await();
				Log.d("ThreadControl", "Done waiting");
			}
		} finally {
			lock.unlock();
		}
	}

}
