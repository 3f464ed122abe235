// Guard against double taps: the screen ignores touches for a moment after an action starts.
package util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public final class ActivityGuard {
    /** Long enough to swallow a second tap, short enough not to be noticed. */
    private static final long LOCK_MS = 600;

    private ActivityGuard() {
    }

    /**
     * Makes the activity's window ignore touches for LOCK_MS, so a second tap on the same row does
     * not open a second dialog or screen. A dialog has its own window and stays usable.
     */
    public static void lock(Activity activity) {
        final Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }, LOCK_MS);
    }
}
