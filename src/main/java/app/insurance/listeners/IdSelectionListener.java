package app.insurance.listeners;

/**
 * Reports the position of a long-pressed or tapped row.
 */
public interface IdSelectionListener {
    void onItemLongClick(int position);
    void onItemClick(int position);
}
