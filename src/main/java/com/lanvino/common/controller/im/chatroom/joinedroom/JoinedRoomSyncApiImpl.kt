// Stand-in for the SDK's XMPP private storage of joined rooms, which the SDK stand-in does not have:
// the list is kept on this device, in preferences.
package com.lanvino.common.controller.im.chatroom.joinedroom

import android.content.Context
import android.content.SharedPreferences
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ExecutorService

/**
 * The joined-room list of one XMPP account: the rooms the user is in, with the join time, the last
 * viewed message and the per-room settings, so the rooms can be rejoined on the next connection.
 * The list is one private-storage document (PrivateStorageJoinedRoomsParser). The SDK has no
 * private storage of its own, so the document is kept for the account on this device, in the
 * preferences of the SDK phone's context, under the account's user@domain.
 *
 * Changes are applied in the order they are made; subscriptions this object starts are added to
 * [disposables] and end with them or with [destroy].
 */
class JoinedRoomSyncApiImpl(private val xmppAccount: XmppAccount, private val disposables: CompositeDisposable) {

    /** Where [fetchAndUpdate] reads the stored list; the caller's thread when null. */
    private var readScheduler: Scheduler? = null

    /**
     * A sync whose reads run on [executor]. Its subscriptions are its own, ended by [destroy]. Each
     * read keeps only the entries of rooms [knownRooms] still names (user@domain) and drops the
     * others from the stored list.
     */
    constructor(xmppAccount: XmppAccount, executor: ExecutorService, knownRooms: () -> Collection<String>) : this(xmppAccount, CompositeDisposable()) {
        readScheduler = Schedulers.from(executor)
        this.knownRooms = knownRooms
    }

    /** The user@domain of the rooms the list may name; every entry is kept when null. */
    private var knownRooms: (() -> Collection<String>)? = null

    private val ownDisposables = CompositeDisposable().also { disposables.add(it) }
    private val listChanged = PublishSubject.create<List<JoinedRoomData>>().toSerialized()
    private val storageKey: String = xmppAccount.bareJid

    private val preferences: SharedPreferences
        get() = xmppAccount.phone.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** The stored list, read when subscribed. */
    fun getAllJoinedRooms(): Single<List<JoinedRoomData>> = Single.fromCallable { read() }

    /** The list as read by each [fetchAndUpdate]. */
    fun joinRoomsListChangedObservable(): Observable<List<JoinedRoomData>> = listChanged.hide()

    /** Reads the stored list again and hands it to [joinRoomsListChangedObservable]'s observers. */
    fun fetchAndUpdate() {
        val read = readScheduler?.let { getAllJoinedRooms().subscribeOn(it) } ?: getAllJoinedRooms()
        ownDisposables.add(read.map { dropUnknownRooms(it) }.subscribe({ listChanged.onNext(it) }, { Log.e(TAG, "Reading joined rooms failed", it) }))
    }

    /** Adds the rooms, replacing the stored entries of rooms already in the list. */
    fun addJoinedRooms(rooms: List<JoinedRoomData>) {
        val added = rooms.toList()
        if (added.isEmpty()) return
        change { list ->
            added.forEach { room ->
                list.removeAll { it.isSameRoom(room) }
                list.add(room)
            }
        }
    }

    /** Drops the entry of the room of [room]; the other fields of [room] do not matter. */
    fun removeJoinedRoom(room: JoinedRoomData) {
        change { list -> list.removeAll { it.isSameRoom(room) } }
    }

    /** Sets one field of the entry of a room (first) to a value (second.second); no entry, no change. */
    fun updateField(update: Pair<Jid, Pair<JoinRoomStorageField, String>>) {
        val (jid, field) = update
        change { list ->
            val index = list.indexOfFirst { it.roomJid.userAtDomain == jid.userAtDomain }
            if (index >= 0) {
                list[index] = when (field.first) {
                    JoinRoomStorageField.ROOM_NAME -> list[index].copy(roomName = field.second)
                    JoinRoomStorageField.NOTIFICATION -> list[index].copy(notification = field.second)
                }
            }
        }
    }

    /** When the user last viewed the room, in milliseconds; null for rooms not in the list. */
    fun getLastViewedMessageTimeInMs(jid: Jid): Long? =
        read().firstOrNull { it.roomJid.userAtDomain == jid.userAtDomain }?.let { it.lastViewed * 1000 }

    /** Ends the work this object started; the stored list stays. */
    fun destroy() {
        ownDisposables.dispose()
        disposables.remove(ownDisposables)
        listChanged.onComplete()
    }

    private fun dropUnknownRooms(list: List<JoinedRoomData>): List<JoinedRoomData> {
        val rooms = knownRooms?.invoke() ?: return list
        val (known, unknown) = list.partition { entry -> entry.roomJid.userAtDomain in rooms }
        unknown.forEach { removeJoinedRoom(it) }
        return known
    }

    private fun read(): List<JoinedRoomData> =
        PrivateStorageJoinedRoomsParser.parse(preferences.getString(storageKey, null))

    private fun change(edit: (MutableList<JoinedRoomData>) -> Unit) {
        synchronized(LOCK) {
            val list = read().toMutableList()
            edit(list)
            preferences.edit().putString(storageKey, PrivateStorageJoinedRoomsParser.toXml(list)).apply()
        }
    }

    private companion object {
        const val TAG = "JoinedRoomSyncApi"
        const val PREFERENCES = "joined_rooms"
        val LOCK = Any()
    }
}
