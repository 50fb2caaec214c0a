/*
 * Implements RxJava's Function, so a map step can turn a ContactNameFormatter into a new
 * SipBuddyNameFormatter that wraps it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.ContactNameFormatter

import io.reactivex.functions.Function

object SipBuddyNameFormatterFactory : Function<ContactNameFormatter, SipBuddyNameFormatter> {
    override fun apply(t: ContactNameFormatter): SipBuddyNameFormatter {
        return SipBuddyNameFormatter(t)
    }
}
