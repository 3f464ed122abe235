// PatientInfo field names -> the server's card field names (those parsePatients reads), for setCardFieldValue.
package util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldLabels {
    /**
     * Wrapped as unmodifiable once in the static block, so every caller shares one instance and
     * any put throws UnsupportedOperationException. For example, "fam" maps to "second-name",
     * while "birthday" maps to itself.
     */
    private static final Map<String, String> LABELS;

    static {
        Map<String, String> labels = new HashMap<>();
        labels.put("fam", "second-name");
        labels.put("imya", "first-name");
        labels.put("otch", "third-name");
        labels.put("birthday", "birthday");
        labels.put("polis", "polis");
        labels.put("snils", "snils");
        labels.put("passport", "passport");
        labels.put("sex", "sex");
        labels.put("strah", "strahovaya_kompaniya");
        LABELS = Collections.unmodifiableMap(labels);
    }

    private FieldLabels() {
    }

    public static Map<String, String> getFieldLabels() {
        return LABELS;
    }
}
