// InputFilter of CallDoctorFormFragment's passportField: letters, digits, spaces and , . - / №.
package filters;

import android.text.InputFilter;
import android.text.Spanned;

public class AddressInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || " ,.-/№".indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        // null keeps the source as it is.
        return kept.length() == end - start ? null : kept.toString();
    }
}
