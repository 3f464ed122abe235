// InputFilter of the phone fields: digits and the characters of the display form, up to its length.
package util;

import android.text.InputFilter;
import android.text.Spanned;

public class PhoneInputFilter implements InputFilter {
    /** Length of "+7 (999) 123-45-67", the longest way of writing a number. */
    private static final int MAX_LENGTH = 18;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || "+()- ".indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        int room = MAX_LENGTH - (dest.length() - (dend - dstart));
        if (kept.length() > room) {
            kept.setLength(Math.max(0, room));
        }
        // null keeps the source as it is.
        return kept.length() == end - start ? null : kept.toString();
    }
}
