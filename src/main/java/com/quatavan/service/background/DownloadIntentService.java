/*
 * Abstract IntentService whose subclasses must answer named commands through two methods, each
 * taking a command string and an extras Bundle and returning a Bundle.
 */
package com.quatavan.service.background;

import android.app.IntentService;
import android.os.Bundle;

/**
 * 可以接收命令的BackGroundIntentService类
 *
 */
public abstract class DownloadIntentService extends IntentService {
    public abstract Bundle command(String command, Bundle extras);
    public abstract Bundle processCommand(String command, Bundle extras);

    public DownloadIntentService(String name) {
        super(name);
    }

}
