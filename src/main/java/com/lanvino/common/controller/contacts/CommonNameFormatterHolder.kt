/*
 * Exposes the contact display-order and sort-order settings as enums, each as both a stream and a
 * current snapshot. It also combines the two streams into a stream of CommonNameFormatter
 * instances. The streams and snapshots read the same two settings, with the streams going through
 * lazily created setting observables.
 */
package com.lanvino.common.controller.contacts

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.IntSettingRxObservable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

class CommonNameFormatterHolder(private val settings: Settings) {

    /**
     * The setting observable is built on first access, so nothing is created until a stream is
     * requested.
     */
    private val contactDisplayOrderSetting by lazy {
        IntSettingRxObservable(settings, ESetting.ContactDisplayOrder)
    }

    private val contactSortOrderSetting by lazy {
        IntSettingRxObservable(settings, ESetting.ContactSortOrder)
    }

    val contactNamesArrangement: Observable<ContactNamesArrangement>
        get() = contactDisplayOrderSetting.observable
                .map { ContactNamesArrangement.fromRawIntValue(it) }

    val contactNamesArrangementCurrent: ContactNamesArrangement
        get() {
            // Reads the setting directly on every access, without subscribing.
            val valueFromSettings = settings.getInt(ESetting.ContactDisplayOrder)
            return ContactNamesArrangement.fromRawIntValue(valueFromSettings)
        }

    val contactsSortBy : Observable<ContactsSortBy>
        get() = contactSortOrderSetting.observable
                .map { ContactsSortBy.fromRawIntValue(it) }

    val contactsSortByCurrent : ContactsSortBy
        get() {
            val valueFromSettings = settings.getInt(ESetting.ContactSortOrder)
            return ContactsSortBy.fromRawIntValue(valueFromSettings)
        }

    /**
     * combineLatest emits only once both settings have produced a value. After that, it builds a
     * new formatter whenever either setting changes.
     */
    val commonNameFormatter: Observable<CommonNameFormatter>
        get() = Observables
                .combineLatest(contactNamesArrangement, contactsSortBy)
                .map { (contactNamesArrangement, contactsSortBy) ->
                    CommonNameFormatter(contactNamesArrangement, contactsSortBy)
                }
}
