/*
 * Converts remote-sync items from the SDK into call-log rows and updates. item builds one
 * RemoteSyncItem with fixed ids and content, toCallLogEntity and CallLogItemUpdate read it, and
 * CallLogSyncHandler shifts server timestamps by the reported delta before publishing. The tests
 * pin which address becomes the remote number, how the state value gives call type and video flag,
 * and when the local row id is kept.
 */
package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallLogSyncItemsTest {
    /**
     * A real remote-sync API object from the SDK for the Robolectric application, passed as the
     * first argument to every conversion.
     */
    private val sync = SipRemoteSyncApi.get(SipPhoneAndroid(RuntimeEnvironment.getApplication()))!!.create()

    private fun item(state: Int, from: String, to: String) = RemoteSyncItem().apply {
        account = "sip:alice@example.org"
        this.from = from
        this.to = to
        this.state = state
        // content carries the duration: "42" is read back as 42.
        content = "42"
        // clientID "7" is the local row id, kept only when the conversion runs for the device
        // named in conversationID.
        clientID = "7"
        uniqueID = "u-1"
        conversationID = "other-device"
        clientTimestamp = 1_000L
        itemRead = false
    }

    @Test
    fun outgoingVideoItemBecomesEntryWithRemoteFromTo() {
        val settings = Settings.get(RuntimeEnvironment.getApplication())
        // Low byte: SDK type 1 (outgoing); second byte: utilization flag 1 (video).
        val entity = item(0x101, "sip:alice@example.org", "sip:bob@remote.net")
                .toCallLogEntity(sync, settings, "this-device", 5L)

        assertEquals(CallType.OUTGOING, entity.callType)
        assertTrue(entity.videoCall)
        assertEquals("bob", entity.number)
        assertEquals("remote.net", entity.remoteDomain)
        assertEquals("alice", entity.accountUsername)
        assertEquals(42, entity.durationSeconds)
        assertEquals(5L, entity.syncRevision)
        // itemRead false becomes unread true.
        assertTrue(entity.unread)
        // Created on another device: added as a new row, not as local row 7.
        assertEquals(0L, entity.id)
        assertEquals(settings.owner, entity.provisioningUser)
    }

    @Test
    fun missedItemTakesRemoteFromSenderAndOwnItemKeepsLocalId() {
        val settings = Settings.get(RuntimeEnvironment.getApplication())
        val entity = item(3, "sip:carol@remote.net", "sip:alice@example.org")
                .toCallLogEntity(sync, settings, "other-device", 0L)

        assertEquals(CallType.MISSED, entity.callType)
        assertFalse(entity.videoCall)
        assertEquals("carol", entity.number)
        // Converted for other-device, which matches conversationID, the entity keeps id 7.
        assertEquals(7L, entity.id)
    }

    @Test
    fun updateFromItemReadsClientIdAndCallTypeCode() {
        val update = CallLogItemUpdate(sync, item(0x0803, "sip:carol@remote.net", "sip:alice@example.org"), 9L, 4L)

        assertEquals(7L, update.clientId)
        // Only the low byte of 0x0803 is kept as the state, 3, which maps to MISSED.
        assertEquals(3, update.state)
        assertEquals(CallType.MISSED, fromSdkCallType(update.state))
        assertEquals(42, update.duration)
        assertFalse(update.seen)
    }

    @Test
    fun itemFromTheServerIsDatedInClientTimeAfterATimestampDelta() {
        // trampoline runs work on the calling thread, so dates is filled before the assertion.
        val handler = CallLogSyncHandler(Settings.get(RuntimeEnvironment.getApplication()), "this-device", Schedulers.trampoline())
        val dates = ArrayList<Long>()
        handler.notificationUpdate.subscribe { dates.add(it.date) }
        // The server runs 250 ms ahead: the item went up dated 1000 + 250.
        handler.onTimestampDelta(sync, RemoteSyncEvents.TimestampDeltaEvent(250L))
        handler.onNotificationUpdate(sync, RemoteSyncEvents.NotificationUpdateEvent(3L,
                listOf(item(3, "sip:carol@remote.net", "sip:alice@example.org").apply { clientTimestamp = 1_250L })))

        assertEquals(listOf(1_000L), dates)
    }
}
