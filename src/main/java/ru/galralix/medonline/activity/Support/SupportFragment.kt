/*
 * Shows a support screen whose taps on two phone numbers and an email address become outgoing
 * intents. onCreateView inflates the layout, onViewCreated registers the fragment as click
 * listener on the three views, and onClick branches on the tapped view's id. Phone taps open the
 * dialer with the number filled in. The email tap builds a mailto message with a stamped subject
 * and the user's phone number and offers it through a chooser. When no app can take an intent, the
 * user sees a message instead of the activity failing to start.
 */
package ru.galralix.medonline.activity.Support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import ru.galralix.medonline.R
import ru.galralix.medonline.activity.BaseActivity
import util.Dialogs
import util.ResourceUtils

class SupportFragment : Fragment(), View.OnClickListener {

    /**
     * Integer division drops the milliseconds, e.g. 1,700,000,123,456 ms becomes 1,700,000,123 s.
     */
    fun currentTimeSeconds() = System.currentTimeMillis() / 1000

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each id registered here needs a matching branch in onClick, or its tap is ignored.
        view.findViewById<TextView>(R.id.support_phone).setOnClickListener(this)
        view.findViewById<TextView>(R.id.deposit_phone).setOnClickListener(this)
        view.findViewById<TextView>(R.id.support_email).setOnClickListener(this)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.support_phone -> {
                val supportPhone = getString(R.string.phone)
                val intent = Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL only fills in the number in the dialer and places no call, so no
                // call permission is needed.
                intent.data = Uri.parse("tel:$supportPhone")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Dialogs.showMessage("Ваше устройство не поддерживает звонки")
                }

            }
            R.id.deposit_phone -> {
                // Same flow as the support number, using the regional phone resource.
                val regionalPhone = getString(R.string.phone_ryazan)
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$regionalPhone")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Dialogs.showMessage("Ваше устройство не поддерживает звонки")
                }

            }
            R.id.support_email -> {
                val supportEmailAddress = ResourceUtils.getString(R.string.support_email)
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "message/rfc822"
                // The mailto address makes mail apps the only likely handlers of ACTION_SENDTO.
                intent.data = Uri.parse("mailto:$supportEmailAddress")
                // Add a subject line to the message.
                val subject = java.lang.String.format(
                        "Обращение из приложения Медицина Онлайн %s (%d) №%d",
                        "0.26.5",
                        104,
                        this.currentTimeSeconds()
                )
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                val msg =
                        java.lang.String.format("Мой контактный номер телефона: %s \n\n", (activity as BaseActivity).phoneNumber ?: "")
                intent.putExtra(
                        Intent.EXTRA_TEXT, msg
                )
                try {
                    // The chooser asks the user to pick a mail app each time, and the catch turns
                    // a missing handler into a short toast.
                    startActivity(
                            Intent.createChooser(
                                    intent,
                                    ResourceUtils.getString(R.string.message_program_selection)
                            )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                            activity,
                            getString(R.string.no_email_program),
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }
}
