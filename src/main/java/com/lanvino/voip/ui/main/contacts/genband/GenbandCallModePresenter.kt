/*
 * Builds the list of call modes offered for one outgoing call and places the call through the
 * phone controller. setConfiguration copies the callee's names and call flags from a bundle.
 * initCallModeList then filters the four modes by global settings and by settings on the first
 * account. call passes the stored values plus the chosen mode to call7Params. setConfiguration
 * should run before initCallModeList, because whether the circuit-switch entry appears depends on
 * friendName.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class GenbandCallModePresenter : AbstractPresenter() {
    enum class CallModeType {
        VOIP, CS, SSD, CTC
    }

    var items = listOf<Item>()
    private var friendName: String? = null
    private var friendNickName: String? = null
    private var friendDisplayName: String? = null
    private var offerVideo = false
    private var forGrab = false
    private var prefixCall = false

    /**
     * Read from the first account in the list, the same one that currentAccount returns.
     */
    internal val mobileDn: String
        get() {
            return accounts.accounts[0].getStr(EAccountSetting.GenbandMobileDn)
        }

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    internal val currentAccount: Account
        get() = accounts.accounts[0]

    /**
     * Entries keep the fixed order VOIP, CS, SSD, CTC, and the list is empty when no mode is
     * enabled. For example, friendName 5551234 with the circuit-switch flag on adds CS, while a
     * name containing letters never does.
     */
    fun initCallModeList() {
        val list = ArrayList<Item>()
        if (settings.getBool(ESetting.AllowVoipCalls) &&
                currentAccount.getBool(EAccountSetting.GenbandAccEnableCMVoIP)) {
            list.add(Item(CallModeType.VOIP, getString(R.string.tUseVoip)))
        }
        if (friendName != null && TextUtils.isDigitsOnly(friendName) &&
                currentAccount.getBool(EAccountSetting.GenbandAccEnableCMCS)) {
            list.add(Item(CallModeType.CS, getString(R.string.tUseCircuitSwitch)))
        }
        if (currentAccount.getBool(EAccountSetting.GenbandAccEnableSingleStageDialing)) {
            list.add(Item(CallModeType.SSD, getString(R.string.tUseSingleStageDialing)))
        }
        if (currentAccount.getBool(EAccountSetting.GenbandAccEnableClickToCall)) {
            list.add(Item(CallModeType.CTC, getString(R.string.tUseClickToCall)))
        }

        items = list
    }

    /**
     * Bundle getString gives null and getBoolean gives false for a missing key, so any absent
     * value leaves that name null or that flag off.
     */
    fun setConfiguration(savedInstanceState: Bundle) {
        // no validation, since all is optional
        friendName = savedInstanceState.getString("FRIEND_NAME")
        friendNickName = savedInstanceState.getString("FRIEND_NICK_NAME")
        friendDisplayName = savedInstanceState.getString("FRIEND_DISPLAY_NAME")
        offerVideo = savedInstanceState.getBoolean("OFFER_VIDEO")
        forGrab = savedInstanceState.getBoolean("FOR_GRAB")
        prefixCall = savedInstanceState.getBoolean("PREFIX_CALL")
    }

    fun call(callMode: Int) {
        phoneCtrl.call7Params(friendName, friendNickName, friendDisplayName, offerVideo, forGrab, prefixCall, callMode)
    }

    class Item(val callModeType: CallModeType, val text: String)
}
