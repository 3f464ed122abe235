/*
 * Orders ClinicInfo objects by ascending getDate() through the raw Comparator interface, casting
 * both arguments to ClinicInfo.
 */
package app.insurance.comparator;

import java.util.Comparator;

import app.model.ClinicInfo;

public class ItemNameComparator implements Comparator {

    public int compareByDate(ClinicInfo m1, ClinicInfo m2) {
        return m1.getDate().compareTo(m2.getDate());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((ClinicInfo) o1, (ClinicInfo) o2);
    }
}
