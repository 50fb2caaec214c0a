@file:JvmName("UserAtDomain")

package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.accounts.core.Account
import com.counterpath.sdk.XmppAccount

// "user@domain" of an account, the domain without its port: the form rooms, buddy keys and the
// room service map know accounts by. The same values as the userAtDomain properties.

fun getUserAtDomain(account: XmppAccount): String = account.userAtDomain

fun getUserAtDomain(account: Account): String = account.userAtDomain

@JvmName("userAtDomainOf")
fun XmppAccount.getUserAtDomain(): String = userAtDomain
