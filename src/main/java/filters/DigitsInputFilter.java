// InputFilter of CallDoctorFormFragment's snilsField (SNILS, "123-456-789 01"): digits, hyphens, spaces.
package filters;

import android.text.InputFilter;
import android.text.Spanned;

public class DigitsInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || c == '-' || c == ' ') {
                kept.append(c);
            }
        }
        // null keeps the source as it is.
        return kept.length() == end - start ? null : kept.toString();
    }
}
