/*
 * Builds a ContactNameFormatter from a pair of name arrangement and sort order, as an RxJava
 * Function so it can map a stream of such pairs.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import io.reactivex.functions.Function

object ContactNameFormatterFactory : Function<Pair<ContactNamesArrangement, ContactsSortBy>, ContactNameFormatter> {
    override fun apply(pair: Pair<ContactNamesArrangement, ContactsSortBy>) =
            ContactNameFormatter(pair.first, pair.second)
}
