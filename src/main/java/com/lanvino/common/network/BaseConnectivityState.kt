package com.lanvino.common.network

import android.os.Handler
import android.os.Looper
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.util.Log
import java.util.Timer
import java.util.TimerTask

/**
 * Base of NetworkModule's connectivity states. NetworkModule turns broadcasts and phone callbacks
 * into calls of the on... handlers of the current state; a state answers the events it cares about
 * by asking NetworkModule to change state. Here every event is only logged as ignored.
 *
 * A state is alive from onEnter until onExit. Timers made with [CreateTimer] call [onTimeout] on
 * the main thread, where connectivity events are handled too, and are cancelled by onExit.
 */
open class BaseConnectivityState {

    /**
     * The NetworkModule.EStates value of a state that sets it (the disconnected state does), for
     * changeState to ignore a request for the state that is current. A state that leaves it null
     * is re-entered by such a request (exit, then enter again with sameAddress telling whether the
     * address stayed), which is how a mobile state notices a new address on the same network.
     * Typed as Enum so this base does not depend on NetworkModule.
     */
    @JvmField
    var type: Enum<*>? = null

    @JvmField
    protected var _alive = false

    private val timers = ArrayList<Timer>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val name: String get() = javaClass.simpleName

    open fun onEnter() {
        Log.d(LOG_TAG, "enter $name")
        _alive = true
    }

    /** sameAddress: data came back on the address the previous state had. */
    open fun onEnter(sameAddress: Boolean): Boolean {
        onEnter()
        return true
    }

    /** Entered with the address of the state being left, which a suspended state keeps. */
    open fun onEnter(ip: String?): Boolean = onEnter(false)

    open fun onExit() {
        Log.d(LOG_TAG, "exit $name")
        _alive = false
        synchronized(timers) {
            timers.forEach { it.cancel() }
            timers.clear()
        }
    }

    /**
     * Starts a one-shot timer that calls [onTimeout] on the main thread after delayMs, unless this
     * state is left first.
     */
    protected fun CreateTimer(timerName: String, delayMs: Long): Timer {
        val timer = Timer(timerName, true)
        synchronized(timers) { timers.add(timer) }
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                mainHandler.post { if (_alive) onTimeout() }
            }
        }, delayMs)
        return timer
    }

    open fun onTimeout() = ignored("timeout")

    /** Connectivity broadcast: Wi-Fi connected. */
    open fun onConnectedWifi() = ignored("connected Wi-Fi")

    /** Connectivity broadcast: mobile data connected. */
    open fun onConnectedCell(type: EMobileType) = ignored("connected cell $type")

    /** Connectivity broadcast: no connectivity. */
    open fun onDisconnected() = ignored("disconnected")

    /** Phone: mobile data connected. */
    open fun onCell(type: EMobileType) = ignored("cell $type")

    /** Phone: mobile data disconnected. */
    open fun onCellDisconnected() = ignored("cell disconnected")

    /** Phone: mobile data suspended. */
    open fun onSuspended() = ignored("suspended")

    /** Phone: radio powered off. */
    open fun onPowerOff() = ignored("power off")

    private fun ignored(event: String) {
        Log.d(LOG_TAG, "$name ignores $event")
    }

    companion object {
        private const val LOG_TAG = "ConnectivityState"
    }
}
