package abs.ra.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only when the resulting text is a decimal number with at most
 * digitsBeforeZero digits before the decimal point and at most digitsAfterZero after it, an
 * optional leading minus included. Partial input such as "", "-", "." or "12." is accepted so the
 * user can go on typing. With digitsAfterZero 0 no decimal point is accepted.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        String regex = "-?[0-9]{0," + digitsBeforeZero + "}";
        if (digitsAfterZero > 0) {
            regex += "(\\.[0-9]{0," + digitsAfterZero + "})?";
        }
        pattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (pattern.matcher(result).matches()) {
            // Keep the edit as it is.
            return null;
        }
        // Reject the edit: the replaced part of dest stays, nothing is inserted.
        return dest.subSequence(dstart, dend);
    }
}
