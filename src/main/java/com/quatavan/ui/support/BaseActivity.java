package com.quatavan.ui.support;

import android.app.Activity;
import android.view.View;

/**
 * Base of the settings and test screens: each registers itself as the click listener of its rows
 * and top bar, and handles the clicks in its own onClick after calling this one.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
