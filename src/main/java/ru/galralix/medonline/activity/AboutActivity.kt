/*
 * Shows an about screen inside the drawer activity, with a version label, a privacy text with
 * tappable links and a button that opens the app's store page. onCreate binds the views and
 * registers the activity itself as the click listener for the rate button. onClick hands that tap
 * to a store intent. onResume marks the about item in the inherited navigationMenu as checked each
 * time the screen returns to the foreground.
 */
package ru.galralix.medonline.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import ru.galralix.medonline.R

class AboutActivity : BaseDrawerActivity(), View.OnClickListener {


    private lateinit var versionText: TextView
    private lateinit var policyText: TextView
    private lateinit var marketButton: Button

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rateText -> {
                val appPackageName =
                        packageName // package name of the app
                // The market: scheme only works when a store app is installed; otherwise
                // startActivity throws ActivityNotFoundException and the catch opens the same
                // listing as a web page.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        versionText = findViewById(R.id.versionTextView)
        policyText = findViewById(R.id.privacyTextView)
        // Without LinkMovementMethod, link spans in the privacy text would be drawn but would not
        // respond to taps.
        policyText.movementMethod = LinkMovementMethod.getInstance()

        marketButton = findViewById(R.id.rateText)
        marketButton.setOnClickListener(this)

        // The version is a fixed literal; the same "0.26.5" is written separately into the support
        // email subject.
        var versionString = StringBuilder()
        versionString.append("0.26.5")
        versionText.text = "Версия: $versionString"
    }

    override fun onResume() {
        super.onResume()
        navigationMenu.findItem(R.id.nav_about).isChecked = true
    }
}
