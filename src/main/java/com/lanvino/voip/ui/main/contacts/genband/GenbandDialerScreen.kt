/*
 * Dialer screen bound to GenbandDialerPresenter. It relays a number sent from the call-mode screen
 * to the presenter, which fires the event that refreshes the number to dial.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
class GenbandDialerScreen : DialerScreen<GenbandDialerPresenter>() {

    override fun getPresenterClass(): Class<GenbandDialerPresenter> {

        return GenbandDialerPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onNewMessage(msg: Bundle, sender: IScreenEnum) {
        super.onNewMessage(msg, sender)
        // Only messages from GENBAND_CALL_MODE_SCREEN that carry this key are relayed, and a null
        // or non-String value under the key makes the cast throw.
        if (sender === EScreenList.GENBAND_CALL_MODE_SCREEN && msg.containsKey("")) {
            presenter.fireToRefreshNumberToDial(msg.get("") as String)
        }
    }
}
