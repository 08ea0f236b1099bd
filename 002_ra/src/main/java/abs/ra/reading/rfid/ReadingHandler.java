package abs.ra.reading.rfid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler on the main thread that passes the reader's messages (see InventoryModel) to its
 * activity. The activity is held weakly, so a pending message does not keep a closed screen
 * alive; messages arriving after it is gone are dropped.
 *
 * @param <T> the activity that handles the messages
 */
public abstract class ReadingHandler<T> extends Handler {

    private final WeakReference<T> activityReference;

    public ReadingHandler(T activity) {
        super(Looper.getMainLooper());
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        T activity = activityReference.get();
        if (activity != null) {
            handleMessage(msg, activity);
        }
    }

    /**
     * Handles one message: msg.what is InventoryModel.MESSAGE_TAG_READ (2) for a tag read, with
     * msg.obj the text "EPC: &lt;tag id&gt;".
     */
    public abstract void handleMessage(Message msg, T activity);
}
