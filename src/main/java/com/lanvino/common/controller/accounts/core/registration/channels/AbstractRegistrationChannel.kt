package com.lanvino.common.controller.accounts.core.registration.channels

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * One way of registering an account (SIP, XMPP, remote sync, ...). Every request and every SDK
 * callback is queued with putOnThread and handled one at a time on the registration thread, so a
 * channel never needs locks. A channel entering a transitional state (one whose
 * getState() is Registering or Unregistering) gets stateChangeTimeout() if it is still there after
 * STATE_CHANGE_TIMEOUT_MS.
 */
abstract class AbstractRegistrationChannel(
    context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    accountData: AccountData,
    private val mObserver: IRegistrationChannelObserver,
    val id: String
) {
    protected val mContextRef: WeakReference<Context> = WeakReference(context)
    protected val mSipPhoneAndroidRef: WeakReference<SipPhoneAndroid> = WeakReference(sipPhoneAndroid)
    protected val mAccountDataRef: WeakReference<AccountData> = WeakReference(accountData)

    /** Set by each subclass in its init block to its own enum's starting value. */
    protected lateinit var mState: IRegistrationChannelState

    val state: IRegistrationChannelState
        get() = mState

    /** The error that came with the last state, or null. */
    @Volatile
    var error: IRegistrationChannelError? = null
        private set

    @Volatile
    private var mDestroyed = false
    private var mTimeout: ScheduledFuture<*>? = null

    abstract val channel: ERegistrationChannel

    /** The account settings whose change makes this channel re-register. */
    abstract fun getAccountSettings(): Set<EAccountSetting>

    /** The global settings whose change makes this channel re-register. */
    abstract fun getGlobalSettings(): Set<ESetting>

    protected abstract fun createAction(action: RegistrationAction)
    protected abstract fun registerAction(action: RegistrationAction)
    protected abstract fun unregisterAction(action: RegistrationAction)
    protected abstract fun deleteAction(action: RegistrationAction)
    protected abstract fun stateChangeAction(action: RegistrationAction)

    /** Called on the registration thread when a transitional state lasted too long. */
    abstract fun stateChangeTimeout()

    /** Last action of a channel: no timeout may fire after it. */
    protected open fun destroyAction(action: RegistrationAction) {
        cancelTimeout()
        mDestroyed = true
    }

    /** What the channel shares with the rest of the app (SDK objects); subclasses add to it. */
    open fun getData(): MutableMap<ERegistrationChannelData, Any?> = HashMap()

    fun create(requestContext: RegistrationRequestContext) =
        putOnThread(RegistrationAction(ERegistrationAction.Create, requestContext))

    fun register(requestContext: RegistrationRequestContext) =
        putOnThread(RegistrationAction(ERegistrationAction.Register, requestContext))

    fun unregister(requestContext: RegistrationRequestContext) =
        putOnThread(RegistrationAction(ERegistrationAction.Unregister, requestContext))

    fun delete(requestContext: RegistrationRequestContext) =
        putOnThread(RegistrationAction(ERegistrationAction.Delete, requestContext))

    open fun destroy(requestContext: RegistrationRequestContext) {
        putOnThread(RegistrationAction(ERegistrationAction.Destroy, requestContext))
    }

    /** Queues an action; actions of every channel run in the order they were queued. */
    protected fun putOnThread(action: RegistrationAction) {
        executor.execute { handle(action) }
    }

    private fun handle(action: RegistrationAction) {
        if (mDestroyed) {
            AccountsLog.w(TAG, "$channel/$id destroyed, dropping $action")
            return
        }
        try {
            when (action.action) {
                ERegistrationAction.Create -> createAction(action)
                ERegistrationAction.Register -> registerAction(action)
                ERegistrationAction.Unregister -> unregisterAction(action)
                ERegistrationAction.Delete -> deleteAction(action)
                ERegistrationAction.Destroy -> destroyAction(action)
                ERegistrationAction.StateChange -> stateChangeAction(action)
            }
        } catch (e: RuntimeException) {
            // A failing request must not stop the registration thread: the channel reports it.
            AccountsLog.e(TAG, "$channel/$id failed on $action", e)
            setState(mState, RegistrationChannelError(channel, -1, e.toString()), action.requestContext)
        }
    }

    /**
     * Records the new state and error and tells the observer. Starts the timeout when the state is
     * transitional and stops it otherwise.
     */
    protected fun setState(newState: IRegistrationChannelState, error: IRegistrationChannelError?,
                           requestContext: RegistrationRequestContext) {
        mState = newState
        this.error = error
        cancelTimeout()
        if (newState.state == ERegistrationState.Registering || newState.state == ERegistrationState.Unregistering) {
            mTimeout = executor.schedule({
                mTimeout = null
                if (!mDestroyed) stateChangeTimeout()
            }, stateChangeTimeoutMs, TimeUnit.MILLISECONDS)
        }
        mObserver.onChannelStateChanged(this, newState, error, requestContext)
    }

    private fun cancelTimeout() {
        mTimeout?.cancel(false)
        mTimeout = null
    }

    override fun toString(): String = "$channel/$id: $mState"

    companion object {
        private const val TAG = "AbstractRegistrationChannel"

        /** How long Registering or Unregistering may last before stateChangeTimeout(). */
        @JvmStatic
        var stateChangeTimeoutMs: Long = 60_000L

        /** The registration thread, shared by every channel of every account. */
        @JvmStatic
        val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "registration").apply { isDaemon = true }
        }

        /** Waits until everything queued so far on the registration thread has run. */
        @JvmStatic
        fun awaitQueued() {
            executor.submit {}.get()
        }
    }
}
