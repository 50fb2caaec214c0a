package com.lanvino.common.uiframework.presenters

/**
 * Receives the events of the presenter it subscribed to, on the main thread.
 */
interface IPresenterObserver {

    fun onPresenterEvent2(event: PresenterEvent)
}
