package com.quatavan.ui.keyboard;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScanKeyManagerTest {

    @Test
    public void scannerKeysUpToEnterBecomeOneCode() {
        List<String> values = new ArrayList<>();
        ScanKeyManager manager = new ScanKeyManager(RuntimeEnvironment.getApplication(), values::add);
        manager.start();
        for (int code : new int[]{KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            manager.analysisKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            manager.analysisKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals(List.of("fj1"), values);
    }
}
