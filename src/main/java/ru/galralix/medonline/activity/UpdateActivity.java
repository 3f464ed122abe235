// Offers the newer app version that BaseActivity.loadUpdateInfo found (extra "newVersion").
package ru.galralix.medonline.activity;

import android.os.Bundle;
import android.widget.TextView;

import ru.galralix.medonline.R;

public class UpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        TextView versionText = findViewById(R.id.update_version_text);
        // The "newVersion" extra fills the update_available format string. setContentView must run
        // first, otherwise findViewById finds no view.
        versionText.setText(getString(R.string.update_available, getIntent().getStringExtra("newVersion")));
    }
}
