package com.lanvino.voip.ui.main.im.chatroom.join

import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The public rooms the server lists that the user is not in yet, and which of them the user picked
 * to join. The list follows the server room list; picks of rooms that left the list are dropped.
 */
class JoinRoomPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ROOMS_CHANGED
    }

    private val chatRepo get() = BriaGraph.imData.chatRepo
    private val chatRoomApi get() = BriaGraph.getChatRoomApi()

    private val selected = LinkedHashSet<Jid>()
    private var roomsDisposable: Disposable? = null

    /** The rooms that can be joined, by name. */
    var rooms: List<LocalRoomInfo> = emptyList()
        private set

    /** The picked rooms, in list order. */
    val selectedRooms: List<LocalRoomInfo>
        get() = rooms.filter { it.jid in selected }

    /** While a screen observes: follows the server room list and asks the accounts for a fresh one. */
    override fun onSubscribe() {
        roomsDisposable?.dispose()
        roomsDisposable = chatRepo.serverRoomsRepo.getRoomsObservable()
                .map { all -> all.filter { !chatRepo.cachedRoomsContainJid(it.jid) }.sortedBy { it.name.lowercase() } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    rooms = list
                    selected.retainAll(list.map { it.jid }.toSet())
                    firePresenterEvent(Events.ROOMS_CHANGED)
                }, { CrashInDebug.with(TAG, it) })
        chatRoomApi.updateRoomList()
    }

    override fun onUnsubscribe() {
        roomsDisposable?.dispose()
        roomsDisposable = null
    }

    fun isSelected(room: LocalRoomInfo): Boolean = room.jid in selected

    /** Picks the room, or drops the pick when it was already picked. */
    fun toggle(room: LocalRoomInfo) {
        if (!selected.remove(room.jid)) {
            selected.add(room.jid)
        }
        firePresenterEvent(Events.ROOMS_CHANGED)
    }

    companion object {
        private const val TAG = "JoinRoomPresenter"
    }
}
