package com.lanvino.common.controller.accounts.core

import android.content.Context

/** An error of an account action (create, enable, delete, ...), as opposed to a channel error. */
class AccountError(private val source: IAccountError.EAccountErrorSource, private val message: String) : IAccountError {
    override fun getSource(): IAccountError.EAccountErrorSource = source

    override fun getMessage(context: Context, accountData: AccountData): String = message

    override fun toString(): String = "$source: $message"
}
