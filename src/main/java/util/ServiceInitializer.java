// Starts the SMS code relay: an incoming SMS with a code is passed on as the in-app broadcast the code screens listen to.
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceInitializer {
    /** Action and extra that RegisterActivity and PasswordActivity register for. */
    public static final String ACTION_SMS_CODE = "SmsMessage.intent.MAIN";
    public static final String EXTRA_SMS_CODE = "sms_code";

    /** The activation code: the first group of 4 to 6 digits in the message. */
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4,6})\\b");

    private ServiceInitializer() {
    }

    /**
     * Registers, for the life of the process, a receiver of incoming SMS. The system delivers them
     * only when the app holds RECEIVE_SMS; without it the user types the code.
     */
    public static void start(final Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                StringBuilder text = new StringBuilder();
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    text.append(message.getMessageBody());
                }
                Matcher matcher = CODE.matcher(text);
                if (matcher.find()) {
                    Intent codeIntent = new Intent(ACTION_SMS_CODE);
                    codeIntent.setPackage(ctx.getPackageName());
                    codeIntent.putExtra(EXTRA_SMS_CODE, Integer.parseInt(matcher.group(1)));
                    ctx.sendBroadcast(codeIntent);
                }
            }
        };
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
                ContextCompat.RECEIVER_EXPORTED);
    }
}
