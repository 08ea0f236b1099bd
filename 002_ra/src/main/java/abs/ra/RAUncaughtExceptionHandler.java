package abs.ra;

/**
 * Logs an exception that nothing caught (logcat and the log table, through RaLog) and then hands
 * it to the handler that was the default when this one was created, so the process ends as usual.
 */
public class RAUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = RAUncaughtExceptionHandler.class.getName();

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public RAUncaughtExceptionHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            RaLog.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        } catch (Throwable logFailure) {
            // Logging must not hide the original exception.
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
