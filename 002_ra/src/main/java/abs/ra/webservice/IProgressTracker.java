package abs.ra.webservice;

/**
 * Shows the user that a task is busy: started before the task runs and stopped after it has
 * finished, both on the UI thread.
 */
public interface IProgressTracker {

    void onStartProgress();

    void onStopProgress();
}
