/*
 * Shows a list of call modes for a contact and places a call in the mode the user picks. On
 * creation it sends the friend name from the bundle to the dialer screen, passes the bundle to the
 * presenter, builds the presenter's list, then binds that list to a RecyclerView through an
 * adapter that reports clicks to onItemClick. A click maps the item's type to a PhoneController
 * mode, calls through the presenter, closes the holding dialog and sends an empty number to the
 * dialer.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.genband_call_mode_action)
class GenbandCallModeScreen: AbstractScreen<GenbandCallModePresenter>() {
    @InjectView(R.id.call_mode_action_list) private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GenbandCallModeAdapter

    private val branding: Branding
        get() = BriaGraph.branding

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // With a null bundle no name reaches the dialer and the presenter is not given a
        // configuration.
        bundle?.apply {
            sendMessageToRefreshNumberToDial(getString("FRIEND_NAME"))
            presenter.setConfiguration(bundle)
        }
        // The list is set up before the adapter receives presenter.items.
        presenter.initCallModeList()
        adapter = GenbandCallModeAdapter(presenter.items, ::onItemClick, branding)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    override fun getPresenterClass(): Class<out GenbandCallModePresenter>
        = GenbandCallModePresenter::class.java

    private fun onItemClick(item: GenbandCallModePresenter.Item){
        when(item.callModeType) {
            GenbandCallModePresenter.CallModeType.VOIP -> presenter.call(PhoneController.CALL_MODE_VOIP)
            GenbandCallModePresenter.CallModeType.CS -> presenter.call(PhoneController.CALL_MODE_CS)
            // Only this mode shows a long wait toast, and it appears before the call is placed.
            GenbandCallModePresenter.CallModeType.SSD -> {
                toastLong(getString(R.string.tCallInProgressWait))
                presenter.call(PhoneController.CALL_MODE_SSD)
            }
            GenbandCallModePresenter.CallModeType.CTC -> presenter.call(PhoneController.CALL_MODE_CTC)
        }
        // Every mode reaches this step after its call.
        dismissScreenHolderDialog()
        sendMessageToRefreshNumberToDial("")
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    /**
     * Wraps the number in a new bundle and sends it to the dialer screen. A null number is put in
     * as it is.
     */
    private fun sendMessageToRefreshNumberToDial(number: String?) {
        val m = Bundle()
        m.putString("", number)
        sendMessage(m, EScreenList.DIALER)
    }
}
