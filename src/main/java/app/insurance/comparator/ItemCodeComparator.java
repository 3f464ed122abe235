/*
 * Orders BaseEntity objects by ascending getId() through the raw Comparator interface; both
 * arguments are cast, so any other type throws ClassCastException.
 */
package app.insurance.comparator;

import java.util.Comparator;

import app.model.BaseEntity;

public class ItemCodeComparator implements Comparator {

    public int compareById(BaseEntity m1, BaseEntity m2) {
        return m1.getId().compareTo(m2.getId());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareById((BaseEntity) o1, (BaseEntity) o2);
    }
}
