/*
 * Orders BaseEntity objects by the natural ascending order of getName(), casting both raw
 * Comparator arguments to BaseEntity.
 */
package app.insurance.comparator;

import java.util.Comparator;

import app.model.BaseEntity;

public class ItemDetailComparator implements Comparator {
    public int compareByName(BaseEntity m1, BaseEntity m2) {
        return m1.getName().compareTo(m2.getName());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((BaseEntity) o1, (BaseEntity) o2);
    }
}
