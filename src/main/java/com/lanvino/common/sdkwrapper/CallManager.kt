package com.lanvino.common.sdkwrapper

import android.os.Handler
import android.os.Looper
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.handler.SipConversationHandler
import com.counterpath.sdk.pb.Conversation
import com.counterpath.sdk.pb.Conversation.ConversationEvents

/**
 * The calls of every SIP account known to the stack. Controllers place, answer, hold, transfer and
 * end calls here by call id; the SDK answers later through its conversation callbacks, which this
 * class turns into [CallData] updates and reports to its observers.
 *
 * All SDK callbacks arrive on the SDK's callback thread (the main thread), and observers are told
 * there.
 */
class CallManager(private val clock: () -> Long = System::currentTimeMillis) : IObservable<CallManager.ICallManagerObserver> {

    interface ICallManagerObserver {
        /** A call was placed here, offered by the network, or started by the SDK (a transfer). */
        fun onNewCall(call: CallData)

        /** The call moved from [previous] to call.state (never to ENDED: see onCallEnded). */
        fun onCallStateChanged(call: CallData, previous: CallData.ECallState)

        /** The call is over; call.statusCode tells how. [statistics] is null if the SDK gave none. */
        fun onCallEnded(call: CallData, statistics: Conversation.ConversationStatistics?)

        /** The far end started ([sending]) or stopped sending video on the call. */
        fun onRemoteVideoChanged(call: CallData, sending: Boolean) {}
    }

    private class Entry(val conversation: SipConversation, val data: CallData)

    private val observers = SyncObservableDelegate<ICallManagerObserver>()
    private val lock = Any()
    private val accountNicknames = HashMap<SipAccount, String>()
    private val entries = LinkedHashMap<Int, Entry>()

    private val handler = object : SipConversationHandler {
        override fun onNewConversation(conversation: SipConversation, event: ConversationEvents.NewConversationEvent) {
            val created = synchronized(lock) {
                entries[conversation.handle()]?.let { entry ->
                    // Placed here: the event only brings the far end's name.
                    entry.data.setRemoteDisplayName(event.remoteDisplayName)
                    return
                }
                val account = conversation.api.account
                val data = CallData(
                        conversation.handle(),
                        if (event.isIncoming) CallData.DIRECTION_INCOMING else CallData.DIRECTION_OUTGOING,
                        accountNicknames[account] ?: "",
                        event.remoteAddress,
                        event.remoteDisplayName,
                        if (event.isIncoming && event.isRemoteVideo) CallData.ECallType.Video else CallData.ECallType.Generic,
                        if (event.isIncoming) CallData.ECallState.INCOMING else CallData.ECallState.TRYING,
                        clock())
                entries[data.callId] = Entry(conversation, data)
                data
            }
            Log.d(TAG, "New conversation $created")
            observers.notifyObservers { it.onNewCall(created) }
        }

        override fun onConversationStateChanged(conversation: SipConversation, event: ConversationEvents.ConversationStateChangedEvent) {
            val data = synchronized(lock) { entries[conversation.handle()]?.data } ?: return
            val newState = mapState(event.conversationState) ?: return
            // The end is reported once, by onConversationEnded, with its reason.
            if (newState == CallData.ECallState.ENDED) return
            val previous = data.state
            if (previous == newState || previous == CallData.ECallState.ENDED) return
            if (newState == CallData.ECallState.CONNECTED && data.callAnswerTimestamp == 0L) {
                data.setCallAnswerTimestamp(clock())
            }
            data.setState(newState)
            Log.d(TAG, "Call ${data.callId}: $previous -> $newState")
            observers.notifyObservers { it.onCallStateChanged(data, previous) }
        }

        override fun onConversationEnded(conversation: SipConversation, event: ConversationEvents.ConversationEndedEvent) {
            val data = synchronized(lock) { entries.remove(conversation.handle())?.data } ?: return
            val previous = data.state
            data.setStatusCode(statusCodeFor(event.endReason, data, previous))
            if (event.endReason == Conversation.EndReason_Transferred) {
                data.setTransferStatus(CallData.TRANSFER_COMPLETED)
            }
            data.setCallDisconnectTimestamp(clock())
            data.setState(CallData.ECallState.ENDED)
            Log.d(TAG, "Call ended $data, reason ${event.endReason}")
            observers.notifyObservers { it.onCallEnded(data, event.statistics) }
        }

        override fun onConversationMediaChanged(conversation: SipConversation, event: ConversationEvents.ConversationMediaChangedEvent) {
            val data = synchronized(lock) { entries[conversation.handle()]?.data } ?: return
            observers.notifyObservers { it.onRemoteVideoChanged(data, event.isRemoteVideo) }
        }
    }

    override fun attachWeakObserver(observer: ICallManagerObserver) = observers.attachWeakObserver(observer)

    override fun detachObserver(observer: ICallManagerObserver) = observers.detachObserver(observer)

    /** Starts taking the calls of [account]; its calls carry [nickname] as their account nickname. */
    fun addAccount(account: SipAccount, nickname: String) {
        synchronized(lock) { accountNicknames[account] = nickname }
        SipConversationApi.get(account)?.addHandler(handler)
    }

    /** Stops taking the calls of [account]; calls still going on it are ended first. */
    fun removeAccount(account: SipAccount) {
        val ongoing = synchronized(lock) {
            accountNicknames.remove(account)
            entries.values.filter { it.conversation.api.account == account }
        }
        ongoing.forEach { it.conversation.end() }
        SipConversationApi.get(account)?.removeHandler(handler)
        // The handler is gone now, so the ends not reported yet are reported here, on the main
        // thread like the SDK's callbacks (removal runs on the registration thread).
        Handler(Looper.getMainLooper()).post {
            ongoing.forEach { entry ->
                if (synchronized(lock) { entries.remove(entry.data.callId) } == null) return@forEach
                val data = entry.data
                data.setStatusCode(statusCodeFor(Conversation.EndReason_LocalHangup, data, data.state))
                data.setCallDisconnectTimestamp(clock())
                data.setState(CallData.ECallState.ENDED)
                Log.d(TAG, "Call ended $data, account removed")
                observers.notifyObservers { it.onCallEnded(data, null) }
            }
        }
    }

    /**
     * Calls [remoteAddress] from [account]. Returns the new call (state TRYING; later states come
     * to the observers), or null when the account was never added here or the address is blank.
     */
    @JvmOverloads
    fun placeCall(account: SipAccount, remoteAddress: String, remoteDisplayName: String = "",
                  callType: CallData.ECallType = CallData.ECallType.Generic, isVccsCall: Boolean = false): CallData? {
        if (remoteAddress.isBlank()) {
            Log.w(TAG, "placeCall: no address")
            return null
        }
        val data = synchronized(lock) {
            val nickname = accountNicknames[account]
            val api = SipConversationApi.get(account)
            if (nickname == null || api == null) {
                Log.w(TAG, "placeCall: account $account is not managed here")
                return null
            }
            val conversation = api.createConversation()
            conversation.addParticipant(remoteAddress)
            val data = CallData(conversation.handle(), CallData.DIRECTION_OUTGOING, nickname, remoteAddress,
                    remoteDisplayName, callType, CallData.ECallState.TRYING, clock())
            data.setVccsCall(isVccsCall)
            entries[data.callId] = Entry(conversation, data)
            conversation.setVideo(callType == CallData.ECallType.Video)
            conversation.start()
            data
        }
        Log.d(TAG, "Placed $data")
        observers.notifyObservers { it.onNewCall(data) }
        return data
    }

    /** Answers an incoming call, sending video [withVideo]. False if there is no such call or it is not ringing here. */
    @JvmOverloads
    fun answer(callId: Int, withVideo: Boolean = false): Boolean =
            act(callId, "answer", { it.state == CallData.ECallState.INCOMING }) {
                it.conversation.setVideo(withVideo)
                it.conversation.accept()
            }

    /** This side starts or stops sending video on the call; the far side is told. */
    fun setVideo(callId: Int, send: Boolean): Boolean = act(callId, "video", { true }) { it.conversation.setVideo(send) }

    /** Sends DTMF [digits] on the connected call; the far side hears them. */
    fun sendDtmf(callId: Int, digits: String): Boolean =
            act(callId, "dtmf", { it.state == CallData.ECallState.CONNECTED }) { it.conversation.sendDtmf(digits) }

    /** Turns down an incoming call. */
    fun reject(callId: Int): Boolean =
            act(callId, "reject", { it.state == CallData.ECallState.INCOMING }) { it.conversation.reject() }

    fun hold(callId: Int): Boolean =
            act(callId, "hold", { it.state == CallData.ECallState.CONNECTED }) { it.conversation.hold() }

    fun unhold(callId: Int): Boolean =
            act(callId, "unhold", { it.state == CallData.ECallState.LOCAL_HOLD }) { it.conversation.unhold() }

    /** Blind transfer of the far end to [target] (a ringing call is sent on unanswered); this call ends once the transfer is done. */
    fun transfer(callId: Int, target: String): Boolean {
        if (target.isBlank()) return false
        return act(callId, "transfer", { it.isTransferPossible || it.state == CallData.ECallState.INCOMING }) {
            it.data.setTransferStatus(CallData.TRANSFER_IN_PROGRESS)
            it.conversation.transfer(target)
        }
    }

    /** Hangs up (or cancels, while ringing) the call. */
    fun end(callId: Int): Boolean = act(callId, "end", { true }) { it.conversation.end() }

    fun getCall(callId: Int): CallData? = synchronized(lock) { entries[callId]?.data }

    /** The calls not ended yet, oldest first. */
    val calls: List<CallData>
        get() = synchronized(lock) { entries.values.map { it.data } }

    /** Ends every call and lets go of every account. */
    fun destroy() {
        val accounts = synchronized(lock) { accountNicknames.keys.toList() }
        accounts.forEach { removeAccount(it) }
    }

    private inline fun act(callId: Int, what: String, allowed: (CallData) -> Boolean, action: (Entry) -> Unit): Boolean {
        val entry = synchronized(lock) { entries[callId] }
        if (entry == null || !allowed(entry.data)) {
            Log.w(TAG, "$what: not possible for call $callId (${entry?.data?.state})")
            return false
        }
        action(entry)
        return true
    }

    private fun mapState(sdkState: Int): CallData.ECallState? = when (sdkState) {
        Conversation.ConversationState_LocalOriginated -> CallData.ECallState.TRYING
        Conversation.ConversationState_RemoteOriginated -> CallData.ECallState.INCOMING
        Conversation.ConversationState_RemoteRinging -> CallData.ECallState.RINGING
        Conversation.ConversationState_Connected -> CallData.ECallState.CONNECTED
        Conversation.ConversationState_LocalHold -> CallData.ECallState.LOCAL_HOLD
        Conversation.ConversationState_RemoteHold -> CallData.ECallState.REMOTE_HOLD
        Conversation.ConversationState_Ended -> CallData.ECallState.ENDED
        else -> null
    }

    /**
     * The SIP status a call ends with: 200 for a call that was answered and hung up, 487 for one
     * hung up before it was answered, 486 when turned down, 404 when the callee cannot be reached,
     * 410 (the app's "transfer complete") when it was transferred away and 600 when it rang here
     * and was sent on (to voicemail, to the mobile) unanswered.
     */
    private fun statusCodeFor(endReason: Int, data: CallData, lastState: CallData.ECallState): Int {
        val answered = data.callAnswerTimestamp != 0L
        return when (endReason) {
            Conversation.EndReason_Transferred ->
                if (lastState == CallData.ECallState.INCOMING) EStandardSipStatus.SC_BUSY_EVERYWHERE.code else EStandardSipStatus.SC_GONE.code
            Conversation.EndReason_Rejected -> EStandardSipStatus.SC_BUSY_HERE.code
            Conversation.EndReason_NotFound -> EStandardSipStatus.SC_NOT_FOUND.code
            Conversation.EndReason_LocalHangup, Conversation.EndReason_RemoteHangup ->
                if (answered || lastState == CallData.ECallState.CONNECTED) EStandardSipStatus.SC_OK.code
                else EStandardSipStatus.SC_REQUEST_TERMINATED.code
            else -> if (answered) EStandardSipStatus.SC_OK.code else EStandardSipStatus.SC_REQUEST_TERMINATED.code
        }
    }

    companion object {
        private const val TAG = "CallManager"
    }
}
