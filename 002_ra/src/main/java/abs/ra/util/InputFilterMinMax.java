package abs.ra.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text is empty or a whole number within [min, max],
 * for example a port number in [0, 65535].
 */
public class InputFilterMinMax implements InputFilter {

    private final long min;
    private final long max;

    /**
     * The context is the screen that owns the field; the filtering itself does not need it.
     */
    public InputFilterMinMax(Context context, String min, String max) {
        this.min = Long.parseLong(min);
        this.max = Long.parseLong(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a whole number (or too long for one): rejected below.
        }
        return dest.subSequence(dstart, dend);
    }
}
