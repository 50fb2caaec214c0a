package com.lanvino.common.controller.accounts.core.utils

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.Log

/**
 * Log of the account layer: the same levels as Log, every line tagged "Accounts/<tag>" so the
 * account history can be picked out of a log dump.
 */
object AccountsLog {
    private const val PREFIX = "Accounts/"

    @JvmStatic fun d(tag: String, msg: String) = Log.d(PREFIX + tag, msg)

    @JvmStatic fun w(tag: String, msg: String) = Log.w(PREFIX + tag, msg)

    @JvmStatic fun e(tag: String, msg: String) = Log.e(PREFIX + tag, msg)

    @JvmStatic fun e(tag: String, msg: String, t: Throwable?) = Log.e(PREFIX + tag, msg, t)

    /**
     * A readable summary of an account for debug screens and logs. The password is never part of
     * it; only whether one is set.
     */
    @JvmStatic
    fun getAccountInfo(account: Account, context: Context): String = buildString {
        append("Account ").append(account.id).append(" (").append(account.identifier).append(")\n")
        append("App: ").append(context.packageName).append('\n')
        append("Type: ").append(account.type).append('\n')
        append("Name: ").append(account.getStr(EAccountSetting.AccountName)).append('\n')
        append("User: ").append(account.getUserAtDomain()).append('\n')
        append("Password: ").append(if (account.getStr(EAccountSetting.Password).isEmpty()) "not set" else "set").append('\n')
        append("Enabled: ").append(account.isEnabled).append('\n')
        append("State: ").append(account.state).append('\n')
        for (error in account.allErrors) {
            append("Error: ").append(error.source).append(' ').append(error.getMessage(context, account.data)).append('\n')
        }
    }
}
