/*
 * Extends the dialer screen to warn the user and hold back dialing when registration is limited to
 * Wi-Fi and there is no Wi-Fi connection. The same two presenter checks, isWifiOnlyRegistration
 * and noWiFiConnectivity(), decide every branch. On start and on each account refresh they replace
 * the status text, they stop the recycler from being set up, and they turn taps on Int-tagged
 * views into the warning dialog. createDialog builds that dialog when it is asked for by its id.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

@StayUnderKeyboard
@Layout(R.layout.dialer_layout)
class LuckyMobileDialerScreen : DialerScreen<LuckyMobileDialerPresenter>() {

    override fun getPresenterClass(): Class<LuckyMobileDialerPresenter> = LuckyMobileDialerPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        // event.type must be a DialerPresenter.Events, or the cast fails before any branch runs.
        when (event.type as DialerPresenter.Events) {
            DialerPresenter.Events.REFRESH_ACCOUNT_INFO -> {
                // The Wi-Fi text is set after this call, so it is the status that shows if
                // updateAccountInfo also writes the status view.
                updateAccountInfo()
                // Wi-Fi only registration without Wi-Fi: tell the user to check the connection
                if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
                    mAccountStatus!!.text = getString(R.string.tCheckYourWiFi)
                    // The refresh path calls checkWiFiWarning only when the status changed
                    // significantly, so repeated refreshes with the same status don't call it
                    // again.
                    if (presenter.isAccountStatusSignificantChanged) {
                        checkWiFiWarning()
                    }
                }
            }
            else -> {
            }
        }

        // The base handler runs for every event, after this screen's handling.
        super.onPresenterEvent(event)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        // On start, checkWiFiWarning is called whenever Wi-Fi is missing, with no
        // significant-change condition.
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            mAccountStatus!!.text = getString(R.string.tCheckYourWiFi)
            checkWiFiWarning()
        }
    }

    override fun initializeRecycler() {
        // Under Wi-Fi-only registration with no Wi-Fi, the base recycler setup is skipped
        // entirely.
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            return
        }
        super.initializeRecycler()
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // Only the Wi-Fi warning id is built here; every other id goes to the base class.
        if (which == DIALOG_WIFI_WARNING) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.tNotConnectedToWiFi))
                    .setMessage(LocalString.getBrandedString(activity, getString(R.string.tWiFiWarning)))
                    .setCancelable(true)
                    .setPositiveButton(R.string.tOk) { dialog, _ -> dialog.dismiss() }

            return builder.create()
        }
        return super.createDialog(which, data)
    }

    override fun onClick(v: View) {
        // Only views tagged with an Int are intercepted; any other view always reaches the base
        // handler.
        if (v.tag is Int) {
            if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
                showDialog(DIALOG_WIFI_WARNING)
                return
            }
        }
        super.onClick(v)
    }

    companion object {
        private var DIALOG_WIFI_WARNING = 13631492
    }
}
