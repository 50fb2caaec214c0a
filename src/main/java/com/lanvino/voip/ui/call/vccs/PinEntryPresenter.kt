package com.lanvino.voip.ui.call.vccs

import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * The PIN entry of a conference that asks for its PIN: a PIN is given to the conference service
 * (an empty one is not), whose answer comes back as accepted or rejected; giving up leaves the
 * conference.
 */
class PinEntryPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** OK with no PIN: nothing was sent. */
        PIN_EMPTY,
        /** The conference refused the PIN; the data is the message for the user. */
        PIN_REJECTED,
        /** The conference let the user in. */
        PIN_ACCEPTED
    }

    private val collaboration: CollaborationController
        get() = BriaGraph.collaborationController

    private val mCollabObserver = object : CollabObserverAdapter() {
        override fun onPinSubscriptionSuccess(pin: String?) = firePresenterEvent(Events.PIN_ACCEPTED)

        override fun onPinSubscriptionFailed(errorMsg: String?) = firePresenterEvent(Events.PIN_REJECTED, errorMsg)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        collaboration.observable.attachWeakObserver(mCollabObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        collaboration.observable.detachObserver(mCollabObserver)
    }

    fun send(pin: String) {
        if (pin.isBlank()) firePresenterEvent(Events.PIN_EMPTY) else collaboration.sendPinAuthentication(pin.trim())
    }

    /** The user would rather not join: the conference is left. */
    fun giveUp() {
        collaboration.leaveConference()
    }
}
