/*
 * Service that returns its single SandboxBinder field from onBind. The binder is created with the
 * service instance, so every bind to that instance gets the same object, whatever the Intent.
 */
package com.peldelia.virtux.platform;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sandbox.SandboxBinder;

/**
 * 沙盒 Service，绑定时返回自身持有的 Binder。
 */
public class SandboxService extends Service {

    public final SandboxBinder binder = new SandboxBinder();

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }
}
