package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.IAccountError
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the registration channels of one account and sums their states up into the account's
 * ERegistrationState: the state of the account's main channel when it has one, otherwise
 * Registering while any channel is on its way, Registered when all are, RegistrationFailed when
 * any failed, Unregistering/Unregistered otherwise.
 */
abstract class AbstractRegistrationManager(private val mListener: IListener) : IRegistrationChannelObserver {

    /**
     * Names one channel of one account. Callers read the channel both as a property and in the
     * getter form ([getChannel]); the property's own getter is named channel() on the JVM so that
     * the two do not clash.
     */
    data class RegistrationChannelId(@get:JvmName("channel") val channel: ERegistrationChannel, val id: String) {
        fun getChannel(): ERegistrationChannel = channel
    }

    interface IListener {
        fun onChannelStateChanged(channelId: RegistrationChannelId, state: IRegistrationChannelState,
                                  error: IRegistrationChannelError?, requestContext: RegistrationRequestContext)

        fun onStateChanged(state: ERegistrationState, requestContext: RegistrationRequestContext)
    }

    private val mChannels = CopyOnWriteArrayList<AbstractRegistrationChannel>()

    @Volatile
    private var mLastState = ERegistrationState.Unregistered

    /** Builds this account's channels; each must report to the given observer. */
    protected abstract fun createChannels(observer: IRegistrationChannelObserver): List<AbstractRegistrationChannel>

    /** The channel whose state is the account's state, or null to sum all channels up. */
    protected abstract val mainChannel: ERegistrationChannel?

    val state: ERegistrationState
        get() = mLastState

    val channels: List<AbstractRegistrationChannel>
        get() = mChannels

    fun create(requestContext: RegistrationRequestContext) {
        if (mChannels.isNotEmpty()) return
        mChannels.addAll(createChannels(this))
        mChannels.forEach { it.create(requestContext) }
    }

    fun register(requestContext: RegistrationRequestContext) = mChannels.forEach { it.register(requestContext) }

    fun unregister(requestContext: RegistrationRequestContext) = mChannels.forEach { it.unregister(requestContext) }

    /** Unregisters, deletes and destroys every channel, then forgets them. */
    fun delete(requestContext: RegistrationRequestContext) {
        val channels = ArrayList(mChannels)
        mChannels.clear()
        channels.forEach {
            it.unregister(requestContext)
            it.delete(requestContext)
            it.destroy(requestContext)
        }
    }

    fun channelExists(channel: ERegistrationChannel): Boolean = mChannels.any { it.channel == channel }

    fun getChannel(channel: ERegistrationChannel): AbstractRegistrationChannel? = mChannels.firstOrNull { it.channel == channel }

    fun getChannelData(channel: ERegistrationChannel): MutableMap<ERegistrationChannelData, Any?> =
        getChannel(channel)?.getData() ?: HashMap()

    /** The errors of every channel that has one, in channel order. */
    val allErrors: List<IAccountError>
        get() = mChannels.mapNotNull { it.error }

    override fun onChannelStateChanged(channel: AbstractRegistrationChannel, state: IRegistrationChannelState,
                                       error: IRegistrationChannelError?, requestContext: RegistrationRequestContext) {
        if (!mChannels.contains(channel)) return
        mListener.onChannelStateChanged(RegistrationChannelId(channel.channel, channel.id), state, error, requestContext)
        val newState = computeState()
        if (newState != mLastState) {
            mLastState = newState
            mListener.onStateChanged(newState, requestContext)
        }
    }

    private fun computeState(): ERegistrationState {
        val main = mainChannel?.let { getChannel(it) }
        if (main != null) return main.state.state
        val states = mChannels.map { it.state.state }
        return when {
            states.isEmpty() -> ERegistrationState.Unregistered
            states.any { it == ERegistrationState.Registering } -> ERegistrationState.Registering
            states.all { it == ERegistrationState.Registered } -> ERegistrationState.Registered
            states.any { it == ERegistrationState.RegistrationFailed } -> ERegistrationState.RegistrationFailed
            states.any { it == ERegistrationState.Unregistering } -> ERegistrationState.Unregistering
            else -> ERegistrationState.Unregistered
        }
    }
}
