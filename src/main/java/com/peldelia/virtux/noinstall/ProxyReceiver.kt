/*
 * Relays every broadcast it gets to a receiver class looked up by name through the supplied class
 * loader, passing on the same context and intent.
 */
package com.peldelia.virtux.noinstall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 广播接收器代理类
 */
class ProxyReceiver(private val classLoader: ClassLoader, private val className: String) : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val receiverClass = classLoader.loadClass(className)
            // A new instance is made per broadcast, so the class needs a no-argument constructor.
            val receiver = receiverClass.getDeclaredConstructor().newInstance() as BroadcastReceiver
            
            // 调用真实的onReceive
            receiver.onReceive(context, intent)
        } catch (e: Exception) {
            // A missing class, a wrong type or an exception from the receiver is logged and
            // swallowed.
            Log.w("ProxyReceiver", "onReceive failed: $className", e)
        }
    }
}
