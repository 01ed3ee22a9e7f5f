/*
 * Placeholder service whose final onBind always returns null, so binding clients never receive an
 * interface.
 */
package com.peldelia.virtux.noinstall.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** 占位 Service，不提供 Binder。 */
public class StubService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
