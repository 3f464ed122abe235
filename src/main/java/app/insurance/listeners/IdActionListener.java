package app.insurance.listeners;

/**
 * Reports the position of a tapped or long-pressed row.
 */
public interface IdActionListener {
    void onItemLongClick(int position);
    void onItemClick(int position);
}
