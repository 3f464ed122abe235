package app.insurance.listeners;

/**
 * Reports an integer id being selected or cleared.
 */
public interface IdSelectionListener {
    void onIdSelected(int i);
    void onIdCleared(int i);
}
