/*
 * LinearLayout with only a code constructor, so XML inflation cannot create it.
 */
package com.quatavan.ui.support;

import android.content.Context;
import android.widget.LinearLayout;

public class VoIPVideoLayout extends LinearLayout {

    public VoIPVideoLayout(Context context) {
        super(context);
    }
}
