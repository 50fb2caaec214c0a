/*
 * Listens for the app's own package-scoped CALL action and forwards each matching intent to the
 * service class that ModuleClassFinder resolves. The receiver registers itself in its constructor
 * and stays registered until shutdown unregisters it.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

class BrandableCallActionReceiver(private val application: Application) : BroadcastReceiver() {

    fun shutdown() {
        application.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        // A null intent leaves action null, so the comparison fails and the later !! is reached
        // only with a non-null intent.
        if (action == context.packageName + ".action.CALL") {
            Log.d(TAG, "onReceive() matched action: $action")
            val className = ModuleClassFinder.instance.serviceClass.name
            Log.d(TAG, "onReceive() calling startService, package: " + context.packageName + ", class: " + className)
            // The incoming intent is retargeted to the service with its extras kept, and a source
            // extra is added before the service is started.
            intent!!.setClass(context, ModuleClassFinder.instance.serviceClass)
            intent.putExtra("EXTRA_INTENT_SOURCE", "BrandableCallActionReceiver#1 source=$this")
            AndroidUtils.startServiceCompat(context, intent, TAG)
        }
    }

    init {
        val filter = IntentFilter(application.packageName + ".action.CALL")
        // From API 33 a runtime receiver must declare whether it is exported. Not exported keeps
        // other apps from sending this action; before API 33 a signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // The permission is the broadcastPermission argument, so only senders holding it reach
            // this receiver; the null handler runs onReceive on the main thread.
            application.registerReceiver(this, filter, application.packageName + ".permission.CALL", null)
        }
    }

    companion object {
        private const val TAG = "BrandableCallActionReceiver"
    }
}
