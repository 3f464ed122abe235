package ru.galralix.medonline.activity.Support;

import android.os.Bundle;

import ru.galralix.medonline.R;

import ru.galralix.medonline.activity.BaseActivity;

/**
 * Shows only the support layout; everything else is inherited from BaseActivity.
 */
public final class SupportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_fragment);
    }
}
