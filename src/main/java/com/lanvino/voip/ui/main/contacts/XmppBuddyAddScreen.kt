/*
 * Lets the user type an XMPP address and an optional name, and hands them to the presenter when
 * Add is clicked. The presenter fires events back only while the screen is started: an error shows
 * a long toast, and success shows a short toast and leaves the screen.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** The address and name of an XMPP buddy to add; Add puts it on the account's roster, then goes back. */
@Layout(R.layout.xmpp_buddy_add)
class XmppBuddyAddScreen : AbstractScreen<XmppBuddyAddPresenter>() {

    @InjectView(R.id.xmpp_buddy_add_address)
    private lateinit var mAddress: EditText

    @InjectView(R.id.xmpp_buddy_add_name)
    private lateinit var mBuddyName: EditText

    @Clickable
    @InjectView(R.id.xmpp_buddy_add_button)
    private lateinit var mAddButton: View

    override fun getPresenterClass(): Class<XmppBuddyAddPresenter> = XmppBuddyAddPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAddBuddy)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // readBundle also stores the account identifier the buddy is added to, and a null bundle
        // gives an empty address.
        mAddress.setText(presenter.readBundle(savedInstanceState))
    }

    override fun onNewConfig(newArgs: Bundle?) {
        super.onNewConfig(newArgs)
        // New arguments replace the account and the address; the name field keeps its text.
        mAddress.setText(presenter.readBundle(newArgs))
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Results of an add reach onPresenterEvent only between this call and the unsubscribe in
        // onStop.
        presenter.subscribe(this)
    }

    override fun onStop(isFinishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(isFinishing)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (view.id == R.id.xmpp_buddy_add_button) {
            presenter.addBuddy(mAddress.text.toString(), mBuddyName.text.toString())
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            XmppBuddyAddPresenter.Events.SHOW_TOAST -> toastLong(event.data as String)
            // Only success closes the screen; the data is the buddy's display name.
            XmppBuddyAddPresenter.Events.BUDDY_ADDED -> {
                toastShort(getString(R.string.tXmppBuddyAdded, event.data as String))
                coordinator.flow().goUp()
            }
        }
    }
}
