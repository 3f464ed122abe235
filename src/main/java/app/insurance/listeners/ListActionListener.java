package app.insurance.listeners;

/**
 * Called when a place is chosen or cleared for a region.
 */
public interface ListActionListener {
    void onPlaceSelected(String Region, String City, String Address);
    void onPlaceCleared(String Region);

}
