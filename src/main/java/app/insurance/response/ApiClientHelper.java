/*
 * Prepares HTTP calls and turns a failed call's status into a message or dialog for the user.
 * setupHttpClient sets global AjaxCallback state (socket factory, user agent, default timeout)
 * along with settings on the one callback it is given (Accept header, timeout). For that reason it
 * has to be called for each callback. showError picks the text from the status code, and a 503
 * gets a dialog in place of a plain message.
 */
package app.insurance.response;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;

import util.Dialogs;
import util.ResourceUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;

public abstract class ApiClientHelper {

    public static void setupHttpClient (AjaxCallback jsonCallback) {
        AjaxCallback.setSSF(new TlsSocketFactory());
        jsonCallback.header("Accept", "application/json");
        AjaxCallback.setAgent("MedicineOnlineApp " + "NoGoogle" + " " + "0.26.5" + " " + "104");
        // 30_000 ms is 30 seconds. It is used both as the global default and for this callback.
        AjaxCallback.setTimeout(30_000);
        jsonCallback.timeout(30_000);
    }

    public static void showError (final Activity activity, AjaxStatus status) {
        // Default text is the code and the message, for example "404(Not Found)".
        String errorMessage = status.getCode() + "(" + status.getMessage() + ")";
        if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
            errorMessage = ResourceUtils.getString(R.string.error_internet);
        } else if (status.getCode() == 503) {
            // The button sends the user to the cards screen with CLEAR_TOP and the EXIT extra set
            // to true.
            Dialogs.createDialog(activity, "Сервисные работы", "На сервере проводятся сервисные работы. Попробуйте выполнить операцию позже. Извините за доставленные неудобства.", "Закрыть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, CardsActivityMainClass.class);
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    activity.startActivity(intent);
                }
            }, R.style.AlertDialogTheme, false).show();
            // Returns early so that no second message is shown along with the dialog.
            return;
        } else if (status.getCode() == 500 || status.getCode() == 400) {
            // For 400 and 500 the error body returned by the server replaces the default text.
            errorMessage = status.getError();
        }
        Dialogs.showMessage(errorMessage);
    }

}
