/*
 * Holds three public int constants, set once in a static initializer and readable without an
 * instance.
 */
package app.resources;

public abstract class ResourceIds {
    public final static int layoutIdPrimary;
    public final static int layoutIdSecondary;
    public final static int layoutIdTertiary;

    static {
        layoutIdPrimary = 2130903086;
        layoutIdSecondary = 2130903651;
        layoutIdTertiary = 2130903888;
    }
}
