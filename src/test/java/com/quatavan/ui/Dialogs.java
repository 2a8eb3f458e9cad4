package com.quatavan.ui;

import android.app.AlertDialog;

import com.quatavan.Device;
import com.quatavan.common.AppManager;

import org.robolectric.RuntimeEnvironment;

/** What a technician does on the settings screens: opens one from the menu, presses a dialog's button. */
final class Dialogs {

    /** The settings menu as an admin card or setting code opens it, then its row. */
    static void open(String row, String techId) {
        AppManager.startPreferenceActivity(RuntimeEnvironment.getApplication(), techId);
        Device.pump();
        Device.tap(row);
    }

    static AlertDialog shown() {
        return (AlertDialog) Device.shownDialog();
    }

    static void press(int which) {
        shown().getButton(which).performClick();
        Device.pump();
    }
}
