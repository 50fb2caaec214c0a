/*
 * Keeps a single buddy-request notification in step with the request counts and the notification
 * settings. On Android O and later, the constructor replaces the old requests channel with one
 * that has its own sound and vibration. trackBuddyRequests combines two settings flags, the
 * request counts and a string lookup. On each emission it either cancels the notification or posts
 * a fresh one when new requests exist. destroy ends that subscription, and all posting and
 * cancelling use the one id from NotificationId.buddyRequest.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Utils
import com.lanvino.common.util.rx.RxSettings

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables

class NotificationBuddyRequest(
    private val application: Application,
    private val settings: ISettingsReader<ESetting>,
    private val rxSettings: RxSettings,
    private val notificationManager: NotificationManagerCompat,
    private val buddyRequests: BuddyRequests,
    private val getString: Observable<(Int) -> String>
) {

    /**
     * Holds the subscription from trackBuddyRequests, so a repeat call or destroy can dispose it.
     */
    private var disposable: Disposable? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Delete old channel
            notificationManager.deleteNotificationChannel(
                "requests_channel_id"
            )

            // Once a channel exists, only the user can change its sound and vibration, so these
            // settings are attached to a channel with a new id.
            val name = application.getString(R.string.tNotificationChannelRequestsTitle)
            val updatedChannel =
                NotificationChannel("requests_channel_id_updated", name, NotificationManager.IMPORTANCE_HIGH)

            updatedChannel.enableVibration(true)

            // On API 26 and later, this channel sound is what plays. The builder's setSound and
            // setVibrate below take effect only on older versions.
            val sound = Uri.parse("android.resource://" + application.packageName + "/raw/im_sound")
            val attr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build()

            updatedChannel.setSound(sound, attr)

            notificationManager.createNotificationChannel(updatedChannel)
        }
    }

    fun trackBuddyRequests() {
        // True only when both the global flag and the buddy-request notification flag are on.
        val notificationsAreEnabledInSettings = Observables
            .combineLatest(rxSettings.notificationsEnabled, rxSettings.notificationsBuddyRequestEnabled)
            .map { it.first && it.second }

        val requestCountObservable = buddyRequests.requestCountObservable

        // Disposing first keeps repeated calls from stacking subscriptions that would each post.
        disposable?.dispose()
        // combineLatest emits nothing until all three sources have emitted once, then re-runs this
        // block with the latest values on any change. Disabled settings cancel the notification.
        // An error only prints its stack trace and ends the subscription until trackBuddyRequests
        // is called again.
        disposable = Observables
            .combineLatest(notificationsAreEnabledInSettings, requestCountObservable, getString)
            .subscribe({ (enabled, count, getString) ->
                if (!enabled) return@subscribe notificationManager.cancel(notificationId)

                if (0 == count.allRequests) return@subscribe notificationManager.cancel(notificationId)

                // When requests exist but none are new, nothing is posted or cancelled, so an
                // earlier notification stays as it was.
                if (count.newRequests > 0) {
                    // For 3 new requests the plural string is formatted with 3; for exactly 1 the
                    // singular string is used.
                    val contentText =
                        if (count.newRequests > 1) getString(R.string.tNewBuddyRequestMultiple).format(count.newRequests)
                        else getString(R.string.tNewBuddyRequest)

                    val builder = NotificationCompat.Builder(application, "requests_channel_id_updated").apply {
                        setShowWhen(false)
                        setContentTitle(contentText)
                        setAutoCancel(true)
                        NotificationHelper.setLightsOn(this, settings, application)

                        val intent = Intent(application, ModuleClassFinder.instance.mainActivityClass)
                        intent.action = "NOTIFICATION_NEW_BUDDY_REQUEST"
                        // Tapping opens the main activity with this action; the notification id
                        // also serves as the request code.
                        setContentIntent(PendingIntent.getActivity(application, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                        setSmallIcon(R.drawable.ic_stat_notify_new_buddy)
                        setWhen(System.currentTimeMillis()).setAutoCancel(true)

                        // Chromebooks get the bundled im_sound; other devices get the default
                        // notification tone.
                        var soundUri = if (Utils.System.isChromebook(application)) {
                            Uri.parse("android.resource://" + application.packageName + "/raw/im_sound")
                        } else {
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        }

                        setSound(soundUri)
                        // Pattern: no delay, vibrate 1000 ms, pause 1000 ms.
                        setVibrate(longArrayOf(0, 1000, 1000))
                    }

                    val notification = builder.build()
                    NotificationHelper.postNotification(notificationId, notification, notificationManager)

                    // Records the id under the subscription-request type in NotificationHelper's
                    // active map.
                    NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.XmppSubscRequest, notificationId)
                }
            }, { it.printStackTrace() })
    }

    /**
     * Stops further updates, but leaves any posted notification in place.
     */
    fun destroy() {
        disposable?.dispose()
    }

    /**
     * Read from NotificationId on each access. The same value is used for cancel, post, the
     * content request code and the active map.
     */
    private val notificationId: Int
        get() = NotificationId.buddyRequest
}
