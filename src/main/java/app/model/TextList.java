/*
 * Holds a name and id from BaseEntity plus a growing list of strings.
 */
package app.model;

import java.util.ArrayList;

public class TextList extends BaseEntity {
    private ArrayList values;

    public TextList() {
        values = new ArrayList();
    }

    public void addValue(String str) {
        values.add(str);
    }

    public ArrayList getValues() {
        return values;
    }
}
