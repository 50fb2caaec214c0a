/*
 * Asks the user, through a high-importance notification, whether a named user agent may use the
 * API, and passes the answer to an AccessListener. The constructor registers the channel on
 * Android O and later. showNotification posts the notification with Accept and Decline actions and
 * a delete intent; each is a PendingIntent aimed at the module's service class and carries the
 * agent and the notification id as extras. handleAction reads those extras back, calls onAllowed
 * or onDeclined, and cancels the notification.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.briaapi.AccessListener
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

class NotificationBriaApi(
    private val application: Application,
    private val notificationManager: NotificationManagerCompat,
    private val settings: Settings
) {
    private val TAG = "NotificationBriaApi"

    init {
        // Notification channels exist only from API 26, so older devices skip registration and
        // post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("bria_web_socket_api_channel", application.getString(R.string.tBriaSocketApi), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * Set by attachListener; if handleAction reaches a listener call before that, reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: AccessListener

    fun attachListener(listener: AccessListener) {
        this.listener = listener
    }

    fun showNotification(userAgent: String) {
        Log.d(TAG, "Creating security notification for bria api")

        val builder = NotificationCompat.Builder(application, "bria_web_socket_api_channel").apply {
            setSmallIcon(R.drawable.company_logo)
            setShowWhen(false)
            setColorized(true)
            // The tint colour comes from a settings string, decoded by Coloring.
            setColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
            setCategory(NotificationCompat.CATEGORY_EVENT)
            setContentTitle(application.getString(R.string.tBriaSocketApi))
            setStyle(NotificationCompat.BigTextStyle().bigText(application.getString(R.string.tBriaSocketApiAccsesRequest, userAgent)))
            setAutoCancel(true)
        }

        // The same id goes into every intent below, so handleAction can cancel exactly this
        // notification.
        val notificationId = NotificationHelper.getBriaApiSecurityNotificationId()

        val dismiss = Intent(application, ModuleClassFinder.instance.serviceClass).apply {
            action = "NOTIFICATION_DISMISSED_BRIA_API"
            putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
            putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, notificationId)
        }
        // Swiping the notification away sends this intent, and handleAction treats it as a
        // decline. Request codes are the id plus 1, 2 and 3 (id 40 gives 41, 42 and 43), so the
        // three PendingIntents stay separate. FLAG_CANCEL_CURRENT replaces an older matching one,
        // so the newest extras are delivered.
        builder.setDeleteIntent(PendingIntent.getService(application, notificationId + 1, dismiss, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        val acceptIntent = Intent(application, ModuleClassFinder.instance.serviceClass).apply {
            action = "NOTIFICATION_ACCEPT_API_ACCESS"
            putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
            putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, notificationId)
        }
        val acceptPendingIntent = PendingIntent.getService(application, notificationId + 2, acceptIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.ic_accept_file, application.getString(R.string.tAccept), acceptPendingIntent)

        val declineIntent = Intent(application, ModuleClassFinder.instance.serviceClass).apply {
            action = "NOTIFICATION_DECLINE_API_ACCESS"
            putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
            putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, notificationId)
        }
        val declinePendingIntent = PendingIntent.getService(application, notificationId + 3, declineIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.ic_transfer_declined, application.getString(R.string.tDecline), declinePendingIntent)

        Log.d(TAG, "Showing notification.")
        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * A null intent or a missing action returns silently. A missing agent or missing extras is
     * reported through CrashInDebug and returns without cancelling anything.
     */
    fun handleAction(intent: Intent?) {
        val action = intent?.action ?: return

        val agent = intent.extras?.getString(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA) ?: run {
            CrashInDebug.with(TAG, "Missing agent value")
            return
        }

        // Bundle.getInt yields 0 for an absent key, so this fallback runs only when extras itself
        // is null.
        val id = intent.extras?.getInt(NOTIFICATION_API_ACCESS_ID_EXTRA) ?: run {
            CrashInDebug.with(TAG, "Missing id value")
            return
        }

        // An unknown action calls no listener but still cancels the notification below.
        when (action) {
            "NOTIFICATION_ACCEPT_API_ACCESS" -> {
                listener.onAllowed(agent)
            }
            "NOTIFICATION_DISMISSED_BRIA_API", "NOTIFICATION_DECLINE_API_ACCESS" -> {
                listener.onDeclined(agent)
            }
            else -> {}
        }

        notificationManager.cancel(id)
    }

    /**
     * Extra keys shared by the intents built in showNotification and the reads in handleAction.
     */
    companion object {
        const val NOTIFICATION_API_ACCESS_ID_EXTRA = "NOTIFICATION_API_ACCESS_ID_EXTRA"
        const val NOTIFICATION_API_ACCESS_APPLICATION_EXTRA = "NOTIFICATION_API_ACCESS_APPLICATION_EXTRA"
    }
}
