/*
 * Orders BaseEntity objects by descending getId() by swapping the operands of compareTo; both raw
 * arguments are cast to BaseEntity.
 */
package app.insurance.comparator;

import java.util.Comparator;

import app.model.BaseEntity;

public class ItemCodeDescComparator implements Comparator {

    public int compareByIdDescending(BaseEntity m1, BaseEntity m2) {
        return m2.getId().compareTo(m1.getId());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByIdDescending((BaseEntity) o1, (BaseEntity) o2);
    }
}
