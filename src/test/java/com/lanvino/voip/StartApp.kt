package com.lanvino.voip

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessagingService
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import standin.servers.BalanceServerStandIn
import standin.servers.LdapServerStandIn
import standin.servers.NotificationServiceStandIn
import standin.servers.ProvisioningServerStandIn
import standin.servers.ReportCollectorStandIn
import java.io.File
import javax.net.ssl.HttpsURLConnection

/**
 * The start command (see README): Robolectric hosts the app here, and this launcher does the
 * system's part and no more. It starts the application the manifest names, launches the activity
 * that takes the intent (the launcher's MAIN/LAUNCHER one, or the one whose intent filter takes
 * -Dstart.action and -Dstart.data), creates the services the app starts or binds, starts each
 * activity the app starts until none follows, then prints what the screen shows and saves a PNG
 * screenshot to -Dstart.png (default target/start.png). -Dstart.settings, -Dstart.standins and
 * -Dstart.stay: see start().
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // -Dstart.settings=Name=value,... are written first, as provisioning would write them.
        System.getProperty("start.settings")?.split(',')?.filter { '=' in it }?.forEach {
            val (name, value) = it.split('=', limit = 2)
            // A FeatureAutoBuy* setting counts a feature as bought: the start passes no purchase.
            if (name.trim().startsWith("FeatureAutoBuy")) return@forEach println("Refused: ${name.trim()} would count a feature as bought without a purchase")
            BriaGraph.settings.set(ESetting.valueOf(name.trim()), value)
        }
        // -Dstart.standins starts the outside servers' stand-ins (stubs/standin/servers) and points the settings at them.
        val standins = System.getProperty("start.standins")?.let {
            val balance = BalanceServerStandIn().also { HttpsURLConnection.setDefaultSSLSocketFactory(it.clientTls.socketFactory) }
            val sns = NotificationServiceStandIn().begin()
            val collector = BriaGraph.settings.run { ReportCollectorStandIn(getStr(ESetting.VQmonFeedbackUsername), getStr(ESetting.VQmonFeedbackPassword)) }
            // -Dstart.users=name:password,... are users of the provisioning server, each given a SIP account.
            val provisioning = ProvisioningServerStandIn()
            System.getProperty("start.users")?.split(',')?.filter { ':' in it }?.forEach {
                val (user, password) = it.split(':', limit = 2)
                provisioning.keep(user, password, emptyMap(), mapOf("Sip" to mapOf("UserName" to user, "Domain" to "standin.test", "Enabled" to "true")))
            }
            BriaGraph.settings.set(ESetting.SnsWebSocketUrl, sns.url)
            BriaGraph.settings.set(ESetting.VQmonFeedbackPostUrl, collector.url)
            BriaGraph.settings.set(ESetting.ProvisioningServerUrl, provisioning.url)
            // The LDAP directory with a few people (its tab shows with FeatureLdap and LdapEnabled in -Dstart.settings).
            val ldap = LdapServerStandIn().apply {
                keep("Ann", "Archer", "5550111", "5550911", "ann@standin.test")
                keep("Bo", "Baker", "5550122", "5550922", "bo@standin.test")
                keep("Cy", "Cole", "5550133", "5550933", "cy@standin.test")
            }
            mapOf(ESetting.LdapServer to ldap.url, ESetting.LdapRootDN to ldap.baseDn, ESetting.LdapUserName to ldap.bindDn,
                ESetting.LdapPassword to ldap.password).forEach { (setting, value) -> BriaGraph.settings.set(setting, value) }
            println("Stand-in LDAP directory: ${ldap.url}, root DN ${ldap.baseDn}, bound as ${ldap.bindDn}")
            println("Stand-ins: notification service ${sns.url}, analytics ${collector.url}, account balance URL ${balance.url}, provisioning ${provisioning.url}")
            Pair(sns, collector)
        }
        // -Dstart.newuser starts as on a new device, through the first-run wizard.
        val activity = Launcher.launch(System.getProperty("start.action"), System.getProperty("start.data"),
            newUser = System.getProperty("start.newuser") != null)
        println("Screen: " + activity.javaClass.name)
        Launcher.visibleTexts(activity).forEach { println("  " + it) }
        val png = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        Launcher.screenshot(activity, png)
        println("Screenshot: $png")
        // -Dstart.stay=SECONDS keeps the app running for clients from outside (the WebSocket API).
        val end = System.currentTimeMillis() + (System.getProperty("start.stay")?.toLong() ?: 0L) * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        standins?.let { (sns, collector) -> println("Kept: registrations ${sns.registrations}, reports ${collector.reports}") }
    }
}

object Launcher {

    /**
     * Launches as the system does and returns the activity in front once the app settles. Unless
     * [newUser], the device is one where the user went through the first-run wizard before: the
     * permissions it asks for granted, the EULA accepted, "never show again" ticked on the
     * battery and call-head pages.
     */
    fun launch(action: String? = null, data: String? = null, settleMs: Long = 3000, maxMs: Long = 60000, newUser: Boolean = false): Activity {
        System.setProperty("robolectric.bindRealServices", "true")
        val app = RuntimeEnvironment.getApplication()
        if (!newUser) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
            listOf(ESetting.EulaAccepted, ESetting.DozeModeNeverShow, ESetting.CallHeadNeverShow).forEach { BriaGraph.settings.set(it, true) }
        }
        val intent = if (action == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(action, data?.let { Uri.parse(it) }).addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("no activity of ${app.packageName} takes $intent")
        return follow(start(intent.setClassName(app, info.name)), settleMs, maxMs)
    }

    /** Runs the app from [front]: starts each activity and service it starts, until it settles. */
    fun follow(front: Activity, settleMs: Long = 3000, maxMs: Long = 60000): Activity {
        val app = RuntimeEnvironment.getApplication()
        var current = front
        val end = System.currentTimeMillis() + maxMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < settleMs) {
            shadowOf(Looper.getMainLooper()).idle()
            startServices()
            val next = shadowOf(app).nextStartedActivity ?: shadowOf(current).nextStartedActivity
            if (next == null) {
                Thread.sleep(50)
            } else if (ownActivity(next) != null) {
                current = start(next)
                quietSince = System.currentTimeMillis()
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return current
    }

    /** The app's activity class that takes [intent]; null for other apps' (the system's own pages). */
    private fun ownActivity(intent: Intent): String? {
        val app = RuntimeEnvironment.getApplication()
        val component = intent.component
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        return component?.takeIf { it.packageName == app.packageName }?.className
    }

    private fun start(intent: Intent): Activity {
        val cls = Class.forName(ownActivity(intent)!!)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
    }

    /** Delivers each startService (also those a notification action starts): to the instance a bind created, or to a new one. */
    fun startServices() {
        val app = RuntimeEnvironment.getApplication()
        var startId = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component?.className ?: return)
            @Suppress("UNCHECKED_CAST")
            val service = boundService(cls.name)
                ?: Robolectric.buildService(cls as Class<Service>, intent).create().get()
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** Delivers a push message with [data] as the push service's client does: it starts the app's push service with it. */
    fun push(data: Map<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(FirebaseMessagingService.ACTION).setPackage(app.packageName)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: error("no service of ${app.packageName} takes push messages")
        app.startService(intent.setClassName(app, info.name))
        startServices()
    }

    /** The instance that Robolectric's real bound services made for a bind, if any. */
    private fun boundService(className: String): Service? {
        val shadow = Shadow.extract<Any>(ShadowInstrumentation.getInstrumentation())
        val bound = shadow.javaClass.getDeclaredField("realBoundServices").apply { isAccessible = true }.get(shadow)
        val records = bound.javaClass.getDeclaredField("records").apply { isAccessible = true }.get(bound) as Map<*, *>
        val record = records.entries.firstOrNull { (it.key as android.content.ComponentName).className == className }?.value
            ?: return null
        return record.javaClass.getDeclaredField("service").apply { isAccessible = true }.get(record) as Service?
    }

    fun visibleTexts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) out.add(v.text.toString())
            else if (v !is TextView && !v.contentDescription.isNullOrBlank()) out.add("[" + v.contentDescription + "]")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun screenshot(activity: Activity, png: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
