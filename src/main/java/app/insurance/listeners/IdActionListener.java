package app.insurance.listeners;

/**
 * Reports a region number being selected or cleared.
 */
public interface IdActionListener {
    void onRegionSelected(int i);
    void onRegionCleared(int i);
}
