package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

/**
 * The XMPP buddy name formatter for the current name settings: a new one whenever the name
 * arrangement or the sort order changes, the last one replayed to late subscribers.
 */
class XmppBuddyNameFormatterHolder(
    contactNamesArrangement: Observable<ContactNamesArrangement>,
    contactsSortBy: Observable<ContactsSortBy>
) {
    val formatter: Observable<XmppBuddyNameFormatter> =
        Observables.combineLatest(contactNamesArrangement.distinctUntilChanged(), contactsSortBy.distinctUntilChanged())
            .map { (arrangement, sortBy) -> XmppBuddyNameFormatter(arrangement, sortBy) }
            .replay(1).refCount()

    /** Blocks until both settings are known. */
    val current: XmppBuddyNameFormatter get() = formatter.blockingFirst()
}
