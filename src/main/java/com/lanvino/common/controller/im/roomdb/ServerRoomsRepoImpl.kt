/*
 * Keeps an in-memory map of server rooms keyed by jid. After add, remove and replace it publishes
 * a snapshot of all values on a BehaviorSubject, so a new subscriber gets the latest list at once.
 * update goes through add and so emits once.
 */
package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.ConcurrentHashMap

class ServerRoomsRepoImpl {
    private val serverRoomsMap = ConcurrentHashMap<Jid, LocalRoomInfo>()
    /**
     * Serialized so onNext calls from several threads are delivered one at a time; it starts with
     * an empty list.
     */
    private val roomsSubject: Subject<Collection<LocalRoomInfo>> = BehaviorSubject.createDefault(listOf<LocalRoomInfo>() as Collection<LocalRoomInfo>).toSerialized()

    fun getAllRooms(): Collection<LocalRoomInfo> {
        // toList copies the values, so callers get a snapshot that later map changes don't touch.
        return serverRoomsMap.values.toList()
    }

    operator fun get(jid: Jid): LocalRoomInfo? {
        return serverRoomsMap[jid]
    }

    fun has(jid: Jid): Boolean {
        return serverRoomsMap.containsKey(jid)
    }

    fun remove(jid: Jid) {
        serverRoomsMap.remove(jid)
        roomsSubject.onNext(getAllRooms())
    }

    fun update(info: LocalRoomInfo) {
        serverRoomsMap.remove(info.jid)
        add(info)
    }

    fun replace(list: List<LocalRoomInfo>) {
        // an entry without info never overwrites a stored one that has info
        list.forEach {
            if (it.hasInfo || serverRoomsMap[it.jid]?.hasInfo != true) {
                serverRoomsMap[it.jid] = it
            }
        }
        // rooms missing from the new list are dropped
        val roomsToRemove = serverRoomsMap.entries.filter { roomEntry -> list.find { it.jid == roomEntry.key } == null }
        roomsToRemove.forEach { serverRoomsMap.remove(it.key) }
        roomsSubject.onNext(getAllRooms())
    }

    fun getRoomsObservable(): Observable<Collection<LocalRoomInfo>> {
        return roomsSubject
    }

    fun add(info: LocalRoomInfo) {
        serverRoomsMap[info.jid] = info
        roomsSubject.onNext(getAllRooms())
    }

    fun clear() {
        // Emits nothing, so subscribers keep the last published list until the next add, remove or
        // replace.
        serverRoomsMap.clear()
    }
}
