package com.quatavan.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quatavan.Device;
import com.quatavan.common.AppManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** What a technician does on the settings screens: opens one from the menu, types into a dialog, picks an entry, presses a button. */
final class Dialogs {

    /** The settings menu as an admin card or setting code opens it, then its row. */
    static void open(String row, String techId) {
        AppManager.startPreferenceActivity(RuntimeEnvironment.getApplication(), techId);
        Device.pump();
        Device.tap(row);
    }

    static AlertDialog shown() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(String text) {
        field(shown().getWindow().getDecorView()).setText(text);
    }

    private static EditText field(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void pick(String label) {
        AlertDialog dialog = shown();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(label);
        if (index < 0) {
            throw new IllegalArgumentException(label + " not in " + Arrays.toString(shadowOf(dialog).getItems()));
        }
        shadowOf(dialog).clickOnItem(index);
        Device.pump();
    }

    static void press(int which) {
        shown().getButton(which).performClick();
        Device.pump();
    }
}
