// InputFilter of CallDoctorFormFragment's birthdayField (dd.MM.yyyy): letters, digits, dots, spaces, hyphens.
package filters;

import android.text.InputFilter;
import android.text.Spanned;

public class LettersInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == ' ' || c == '-') {
                kept.append(c);
            }
        }
        // null keeps the source as it is.
        return kept.length() == end - start ? null : kept.toString();
    }
}
