// An insurance company (SMO) from getSMO: its code, title and region, listed by SimpleTextAdapter.
package app.model;

public class SmoItem {
    private final int code;
    private final String title;
    private final String regionName;

    public SmoItem(int code, String title, String regionName) {
        this.code = code;
        this.title = title;
        this.regionName = regionName;
    }

    /** The code_umi the card keeps as its insurance company id. */
    public int getId() {
        return code;
    }

    public String getName() {
        return title;
    }

    /** The region, shown under the name. */
    public String getValue() {
        return regionName;
    }
}
