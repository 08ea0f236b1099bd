package abs.ra.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of a row of buttons of which the user picks one (or several); the listener learns the
 * position of the button pressed.
 */
public abstract class ToggleButton extends LinearLayout {

    /**
     * Called with the position of the pressed button.
     */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    protected OnValueChangedListener listener;

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    protected void notifyValueChanged(int value) {
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }
}
