package abs.ra.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Tidies a decimal field while it is typed: a leading decimal point gets a zero in front
 * (".5" becomes "0.5", "-.5" becomes "-0.5") and zeros in front of another digit are dropped
 * ("007" becomes "7"), so the text always reads as a number.
 */
public class DecimalsFormat implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int digitsStart = (s.length() > 0 && s.charAt(0) == '-') ? 1 : 0;
        if (s.length() > digitsStart && s.charAt(digitsStart) == '.') {
            // The change re-enters this method once, and then nothing is left to change.
            s.insert(digitsStart, "0");
            return;
        }
        int zeros = 0;
        while (digitsStart + zeros + 1 < s.length() && s.charAt(digitsStart + zeros) == '0'
                && Character.isDigit(s.charAt(digitsStart + zeros + 1))) {
            zeros++;
        }
        if (zeros > 0) {
            s.delete(digitsStart, digitsStart + zeros);
        }
    }
}
