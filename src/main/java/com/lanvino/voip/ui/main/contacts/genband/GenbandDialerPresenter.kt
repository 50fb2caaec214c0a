/*
 * Dialer presenter that reports voicemail status from the primary account's calling mode for the
 * current network type. It also stores each non-empty dialed number in the phone controller so
 * getLastCalled returns it. It lets the screen push a number into the dial field through an event.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.voip.ui.main.dialer.DialerPresenter

class GenbandDialerPresenter : DialerPresenter() {

	/**
	 * Read from BriaGraph on each access rather than cached.
	 */
	private val accounts: IAccounts
		get() = BriaGraph.accounts

	private val phoneCtrl: PhoneController
		get() = BriaGraph.phoneCtrl

	private var mNetworkModule: NetworkModule? = null

	public override fun onCreate() {
		super.onCreate()

		// Set here and dereferenced with !! in getVMStatus, so that method must not run before
		// onCreate.
		mNetworkModule = BriaGraph.networkModule
	}

	override fun getVMStatus(): EVMStatus {
		val account = accounts.getPrimaryAccount()
		if (account != null) {
			val connectionType = mNetworkModule!!.connectionType
			// WIFI reads the Wi-Fi calling-mode setting; every other connection type reads the
			// mobile-data setting.
			val nVmMode = account.getInt(if (connectionType == INetworkObserver.ENetworkType.WIFI)
				EAccountSetting.GenbandAccWifiCallingMode
			else
				EAccountSetting.GenbandMobileDataCallingMode)
			//voice
			if (nVmMode == 0) {
				// A mode of 0 gives VoiceMail; any other mode, or no primary account, falls back
				// to the base status.
				return EVMStatus.VoiceMail
			}
		}
		return super.getVMStatus()
	}

	override fun dial(numberToDial: String) {
		super.dial(numberToDial)
		// Empty input leaves the previously saved number in place.
		if (!TextUtils.isEmpty(numberToDial)) {
			phoneCtrl.setSavedDialerNumber(numberToDial)
		}
	}

	override fun getLastCalled(): String {
		// A saved "1234" is returned as is, while a null or empty saved number defers to the base
		// class.
		return if (!TextUtils.isEmpty(phoneCtrl.getSavedDialerNumber())) {
			phoneCtrl.getSavedDialerNumber()!!
		} else super.getLastCalled()
	}

	fun fireToRefreshNumberToDial(number: String) {
		firePresenterEvent(
				DialerPresenter.Events.REFRESH_NUMBER_TO_DIAL, number)
	}

	/**
	 * An empty override, so this presenter does nothing when the base class calls it.
	 */
	protected override fun fireToUnknowError() {
		// do nothing
	}
}
