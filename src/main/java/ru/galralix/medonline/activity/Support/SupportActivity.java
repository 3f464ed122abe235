package ru.galralix.medonline.activity.Support;

import android.os.Bundle;

import ru.galralix.medonline.R;

import base.BaseActivity2;

/**
 * Shows only the support layout; everything else is inherited from BaseActivity2.
 */
public final class SupportActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_fragment);
    }
}
