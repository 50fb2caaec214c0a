package com.lanvino.common.controller.accounts.core.registration.channels

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccountError

/**
 * A channel error: the channel it came from, the code (the SDK's, or -1 / 1 / 17 for the
 * app's own reasons) and the text to show. Its source is always Registration.
 */
class RegistrationChannelError(
    private val channel: ERegistrationChannel,
    private val code: Int,
    private val message: String
) : IRegistrationChannelError {

    override fun getChannel(): ERegistrationChannel = channel

    override fun getCode(): Int = code

    override fun getSource(): IAccountError.EAccountErrorSource = IAccountError.EAccountErrorSource.Registration

    override fun getMessage(context: Context, accountData: AccountData): String = message

    override fun toString(): String = "$channel error $code: $message"
}
