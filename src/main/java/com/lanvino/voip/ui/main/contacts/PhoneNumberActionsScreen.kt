/*
 * Hosts the list of actions for one phone number, with an account row that can be changed through
 * an account picker. The bundle received at creation is parsed into account id, phone number,
 * contact name and contact type, and handed to PhoneNumberActionsPresenter, which supplies the
 * items and account details. The screen listens to the presenter only between onStart and onStop.
 * Presenter events refresh the list or navigate to the dialer or a conversation, closing the
 * dialog afterwards. A chosen account is written back into the stored bundle, and the whole
 * configuration is then reapplied.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.PhoneNumberActionsPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

@Layout(R.layout.phone_number_action)
class PhoneNumberActionsScreen : AbstractScreen<PhoneNumberActionsPresenter>() {
    @InjectView(R.id.phone_number_action_account_container)
    private lateinit var accountContainer: ViewGroup
    @InjectView(R.id.phone_number_action_account_name)
    @Clickable
    private lateinit var accountName: TextView
    @InjectView(R.id.phone_number_action_account_change)
    @Clickable
    private lateinit var accountChange: ImageView
    @InjectView(R.id.phone_number_action_list)
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PhoneNumberActionsAdapter
    private val branding: Branding
        get() = BriaGraph.branding
    private val coloring: Coloring
        get() = BriaGraph.coloring

    /**
     * Every navigation or info event also dismisses the hosting dialog. SHOW_INFO expects a
     * non-null String payload, and the navigation events pass their optional Bundle on to the next
     * screen.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val events = event.type as Events
        Log.i(TAG, "Presenter Event: " + events.name)
        when (events) {
            Events.REFRESH_SCREEN -> refreshUi()
            Events.SHOW_DIALER -> {
                coordinator.flow(event.data as Bundle?).goTo(EScreenList.DIALER)
                dismissScreenHolderDialog()
            }
            Events.SHOW_INFO -> {
                toastLong((event.data as String?)!!)
                dismissScreenHolderDialog()
            }
            Events.DISMISS_DIALOG -> dismissScreenHolderDialog()
            Events.GO_TO_CHAT -> {
                coordinator.flow(event.data as Bundle?).goTo(EScreenList.CONVERSATION)
                dismissScreenHolderDialog()
            }
            else -> {
            }
        }
    }

    override fun getPresenterClass(): Class<PhoneNumberActionsPresenter> {
        return PhoneNumberActionsPresenter::class.java
    }

    /**
     * Configuration reaches the presenter before the adapter reads presenter.items, so the first
     * items already reflect the passed bundle.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        applyScreenConfig(state)

        adapter = PhoneNumberActionsAdapter(::onItemClick, branding, coloring)
        adapter.setItems(presenter.items)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    private var mConfig: Bundle? = null
    private fun onItemClick(item: PhoneNumberActionsPresenter.Item) {
        BIAnalytics.get().reportUIClick("Dial-from-Contact-details")
        presenter.onActionSelected(item)
    }
    /**
     * A null bundle leaves the presenter unconfigured and mConfig unchanged. Missing keys yield -1
     * for the account and null for the rest, and a parcelable that is not a PhoneNumber also
     * becomes null. The bundle is kept so that later account changes can be merged into it and
     * reapplied.
     */
    protected fun applyScreenConfig(config: Bundle?) {
        if (config != null) {
            val accId = config.getInt(KEY_SELECTED_ACCOUNT, -1)
            val phoneNumber = config.getParcelable<Parcelable>(KEY_PHONE_NUMBER) as? PhoneNumber
            val type = config.getSerializable(KEY_CONTACT_TYPE) as Contact.Type?
            val name = config.getString(KEY_CONTACT_NAME, null)
            presenter.setConfiguration(accId, phoneNumber, name, type)
            mConfig = config
        }
    }

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        // Presenter events reach this screen only while it is started; onStop unsubscribes.
        presenter.subscribe(this)
    }

    override fun onStop(dontSave: Boolean) {
        super.onStop(dontSave)
        presenter.unsubscribe()
    }

    /**
     * Releases the presenter when the screen is destroyed.
     */
    override fun onDestroy(dontSave: Boolean) {
        super.onDestroy(dontSave)
        destroyPresenter()
    }

    override fun getTitle(): String {
        return getString(R.string.tEmptyString)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Only the account-change icon opens the picker. It preselects the configured account, or
        // -1 when none is set, and lists only active SIP accounts.
        if (v.id == R.id.phone_number_action_account_change) {
            val accountSelectConfig = Bundle(2)
            accountSelectConfig.putInt("ACCOUNT_ID", if (mConfig != null) mConfig!!.getInt(KEY_SELECTED_ACCOUNT, -1) else -1)
            accountSelectConfig.putSerializable("ACCOUNT_FILTER", AccountSelectScreen.FilterType.FILTER_SIP_ACTIVE)
            showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, accountSelectConfig)
        }
    }

    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        // Picker results update the stored bundle and rerun applyScreenConfig; if no configuration
        // was ever applied, the result is dropped.
        if (message is AccountSelectScreen.Result) {
            if (mConfig != null) {
                mConfig!!.putInt(KEY_SELECTED_ACCOUNT, message.account.id)
                applyScreenConfig(mConfig)
            }
        } else {
            super.onNewMessageObject(message, sender)
        }
    }

    /**
     * Pulls the current items, picker visibility and active account name from the presenter.
     */
    private fun refreshUi() {
        adapter.setItems(presenter.items)
        accountChange.setVisible(presenter.isAccountPickerVisible())
        accountName.text = presenter.getActiveAccountName()
    }

    companion object {
        const val KEY_SELECTED_ACCOUNT = "KEY_SELECTED_ACCOUNT"
        const val KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER"
        const val KEY_CONTACT_TYPE = "KEY_CONTACT_TYPE"
        const val KEY_CONTACT_NAME = "KEY_CONTACT_NAME"
        private const val TAG = "PhoneNumberActionsScreen"
    }
}
