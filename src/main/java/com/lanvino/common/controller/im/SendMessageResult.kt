/*
 * Lists the outcomes of a send attempt, maps each one to a user-facing string, and says through
 * isAbleToSent whether sending may go ahead.
 */
package com.lanvino.common.controller.im

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.util.Utils

enum class SendMessageResult {
    SUCCEEDED,
    ERROR_ACCOUNT_IS_NOT_ACTIVE,
    ERROR_NO_ACCOUNT_FOR_IM,
    ERROR_IMPS_FOR_ACCOUNT_DISABLED,
    ERROR_IMPS_DISABLED,
    ERROR_NO_ACCOUNT_FOR_SMS,
    ERROR_OTHER,
    ERROR_WIFI_ONLY;

    fun getErrorMessage(context: Context): String = when (this) {
        SUCCEEDED -> context.getString(R.string.tMessageSent)
        ERROR_ACCOUNT_IS_NOT_ACTIVE -> context.getString(R.string.tNoAccountActive)
        ERROR_NO_ACCOUNT_FOR_IM -> context.getString(R.string.tNoBuddiesToastAccountsIM)
        // For the SMS and account-disabled errors, a brand check in Utils.Brands together with a
        // non-Wi-Fi connection swaps in the not-connected-to-Wi-Fi text; otherwise the usual text
        // is shown.
        ERROR_NO_ACCOUNT_FOR_SMS -> if (
            Utils.Brands.isLuckyMobileBrand(context)
            && BriaGraph.networkModule.getConnectionType() != INetworkObserver.ENetworkType.WIFI) {
            context.getString(R.string.tNotConnectedToWiFi)
        } else context.getString(R.string.tNoBuddiesToastAccountsSMS)
        ERROR_IMPS_FOR_ACCOUNT_DISABLED -> if (
            Utils.Brands.isLuckyMobileBrand(context)
            && BriaGraph.networkModule.getConnectionType() != INetworkObserver.ENetworkType.WIFI) {
            context.getString(R.string.tNotConnectedToWiFi)
        } else context.getString(R.string.tSMSandIMDisabled)
        ERROR_IMPS_DISABLED -> context.getString(R.string.tIMDisabled)
        ERROR_WIFI_ONLY -> context.getString(R.string.tNotConnectedToWiFi)
        ERROR_OTHER -> context.getString(R.string.tSomethingWrongTryAgain)
    }

    /**
     * True for SUCCEEDED and also for ERROR_NO_ACCOUNT_FOR_IM. ChatApi returns the latter for an
     * IM conversation or chat room whose account is enabled but not Registered. Every other result
     * blocks sending.
     */
    val isAbleToSent: Boolean
        get() = this == SUCCEEDED || this == ERROR_NO_ACCOUNT_FOR_IM
}
