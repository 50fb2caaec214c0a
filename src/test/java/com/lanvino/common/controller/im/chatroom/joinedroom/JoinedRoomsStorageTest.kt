/*
 * Tests how joined group chat rooms are stored. PrivateStorageJoinedRoomsParser turns room lists
 * into XML and back, and JoinedRoomSyncApiImpl keeps that list per XmppAccount. The account tests
 * write through one JoinedRoomSyncApiImpl and read through a new one, so only what was stored
 * survives. The last test builds the API with an executor and a lambda listing room JIDs, then
 * checks what fetchAndUpdate emits and keeps.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.v2.Jid
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Xmpp
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.Executors
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JoinedRoomsStorageTest {

    /**
     * The room name holds an '&', so the round trip also covers escaping in the XML.
     */
    private val team = JoinedRoomData(Jid.fromString("team@conference.example.com"), "ann@example.com", 1700000000, 1700000100,
        "Team & co", "mentions", false, "m17")

    @Test
    fun documentRoundTripsAndReadsLeniently() {
        // A room built from a JID alone takes the defaults, with only the group-chat flag set.
        val group = JoinedRoomData(Jid.fromString("g1@conference.example.com"), isGroupChat = true)
        assertEquals(listOf(team, group), PrivateStorageJoinedRoomsParser.parse(PrivateStorageJoinedRoomsParser.toXml(listOf(team, group))))

        // The first room has a joined value that is not a number and an unknown attribute; the
        // second element has no jid, and the last element is cut off. Only the two rooms with a
        // jid and a complete element are returned.
        val stored = "<joinedrooms><room jid='a@c.example.com' joined='x' extra='1'/><room name='no jid'/>" +
                "<room jid='b@c.example.com' notification='MUTE'/><room jid='c@c"
        val rooms = PrivateStorageJoinedRoomsParser.parse(stored)
        assertEquals(listOf("a@c.example.com", "b@c.example.com"), rooms.map { it.roomJid.userAtDomain })
        assertEquals(0L, rooms[0].joinTime)
        assertEquals(ChatRoomNotificationLevel.MUTE, PrivateStorageJoinedRoomsParser.parseNotificationLevel(rooms[1].notification))
        // A notification string that names no level falls back to ALL.
        assertEquals(ChatRoomNotificationLevel.ALL, PrivateStorageJoinedRoomsParser.parseNotificationLevel("loud"))
    }

    @Test
    fun accountListKeepsOneEntryPerRoomAndSurvivesANewSession() {
        val settings = Xmpp.XmppAccountSettings().apply { username = "me"; domain = "example.com" }
        val account = XmppAccount.create(SipPhoneAndroid(RuntimeEnvironment.getApplication()), settings)
        val first = JoinedRoomSyncApiImpl(account, CompositeDisposable())
        first.addJoinedRooms(listOf(team, team.copy(roomJid = Jid.fromString("other@conference.example.com"))))
        // The JID with the '/me' resource names the same room, so this replaces its entry rather
        // than adding one, and its lastViewed value is kept.
        first.addJoinedRooms(listOf(team.copy(roomJid = Jid.fromString("team@conference.example.com/me"), lastViewed = 1700000200)))
        // A field is updated by room JID, with the field and its new value given in a nested Pair.
        first.updateField(Pair(team.roomJid, Pair(JoinRoomStorageField.ROOM_NAME, "Renamed")))
        first.removeJoinedRoom(JoinedRoomData(Jid.fromString("other@conference.example.com")))
        // The second instance reads what was written here from the account's storage, so the state
        // must outlast destroy().
        first.destroy()

        val second = JoinedRoomSyncApiImpl(account, CompositeDisposable())
        val rooms = second.getAllJoinedRooms().blockingGet()
        assertEquals(listOf("Renamed"), rooms.map { it.roomName })
        // Times are stored in seconds and read back in milliseconds, so 1700000200 becomes
        // 1700000200000.
        assertEquals(1700000200000L, second.getLastViewedMessageTimeInMs(team.roomJid))
        // A removed room has no last-viewed time and yields null.
        assertNull(second.getLastViewedMessageTimeInMs(Jid.fromString("other@conference.example.com")))
    }

    @Test
    fun reconnectSyncDropsRoomsNoLongerStored() {
        val settings = Xmpp.XmppAccountSettings().apply { username = "drop"; domain = "example.com" }
        val account = XmppAccount.create(SipPhoneAndroid(RuntimeEnvironment.getApplication()), settings)
        val gone = team.copy(roomJid = Jid.fromString("gone@conference.example.com"))
        JoinedRoomSyncApiImpl(account, CompositeDisposable()).addJoinedRooms(listOf(team, gone))

        val executor = Executors.newSingleThreadExecutor()
        // The lambda lists only the team room's JID, so after fetchAndUpdate the stored "gone"
        // room is dropped.
        val sync = JoinedRoomSyncApiImpl(account, executor) { listOf("team@conference.example.com") }
        // The observer subscribes before fetchAndUpdate so the emission cannot be missed.
        // awaitCount then blocks until the executor delivers it.
        val rejoined = sync.joinRoomsListChangedObservable().test()
        sync.fetchAndUpdate()
        rejoined.awaitCount(1)
        executor.shutdown()

        rejoined.assertValue(listOf(team))
        assertEquals(listOf(team), sync.getAllJoinedRooms().blockingGet())
    }
}
