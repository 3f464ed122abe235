package app.insurance.listeners;

/**
 * Called when the account confirmation form (mode, action, description) arrives or fails.
 */
public interface ListActionListener {
    void onConfirmFormLoaded(String mode, String action, String description);
    void onConfirmFormFailed(String error);

}
