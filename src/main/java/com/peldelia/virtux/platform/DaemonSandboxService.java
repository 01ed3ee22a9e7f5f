/*
 * Service that accepts no bindings: the final onBind returns null for every Intent.
 */
package com.peldelia.virtux.platform;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Daemon 沙盒 Service，当前不提供 Binder。
 */
public class DaemonSandboxService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
