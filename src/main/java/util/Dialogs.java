// App-wide toasts and the alert dialogs the screens build (one, two or three buttons).
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public final class Dialogs {
    private static Context appContext;

    private Dialogs() {
    }

    /** Called once from the Application with its context; the toasts use it. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** A message the user needs time to read: a long toast. */
    public static void showMessage(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * One-button dialog. A null button text gives the system "OK"; a null listener just dismisses,
     * as every dialog button does after its listener.
     */
    public static AlertDialog createDialog(Context context, String title, CharSequence message, String button,
                                           DialogInterface.OnClickListener listener, int theme, boolean cancelable) {
        String text = button != null ? button : context.getString(android.R.string.ok);
        return builder(context, title, message, theme, cancelable)
                .setPositiveButton(text, listener)
                .create();
    }

    /** Two-button dialog: positive and negative. */
    public static AlertDialog createDialog(Context context, String title, CharSequence message,
                                           String positive, DialogInterface.OnClickListener positiveListener,
                                           String negative, DialogInterface.OnClickListener negativeListener,
                                           int theme, boolean cancelable) {
        return builder(context, title, message, theme, cancelable)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .create();
    }

    /** Three buttons: the first is positive, the second negative, the third neutral. */
    public static AlertDialog createThreeButtonDialog(Context context, String title, CharSequence message,
                                                      String first, DialogInterface.OnClickListener firstListener,
                                                      String second, DialogInterface.OnClickListener secondListener,
                                                      String third, DialogInterface.OnClickListener thirdListener,
                                                      int theme, boolean cancelable) {
        return builder(context, title, message, theme, cancelable)
                .setPositiveButton(first, firstListener)
                .setNegativeButton(second, secondListener)
                .setNeutralButton(third, thirdListener)
                .create();
    }

    private static AlertDialog.Builder builder(Context context, String title, CharSequence message, int theme,
                                               boolean cancelable) {
        return new AlertDialog.Builder(context, theme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
    }
}
