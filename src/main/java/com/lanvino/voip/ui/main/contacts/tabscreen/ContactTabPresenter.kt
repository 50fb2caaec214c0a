/*
 * Builds the contact list shown in a contacts tab and handles the tab's actions. Once
 * read-contacts permission is granted, a full contact list is loaded and rebuilt whenever the name
 * formatter or contact data changes. That list is then combined with the latest search query to
 * produce ListData. Each new ListData is cached in cachedData before the SETUP_VISIBILITY event is
 * fired. The other methods delete contacts, add, remove and restore favorites, and open IM
 * conversations, all by calling the BriaGraph services and reporting results to the view through
 * presenter events.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

private const val TAG = "ContactTabPresenter"

class ContactTabPresenter : AbstractPresenter() {

    /**
     * Each of these is a getter, so the service is looked up from BriaGraph on every access
     * instead of being captured when the presenter is built.
     */
    private val settings: Settings get() = BriaGraph.settings
    private val sipBuddyAccounts: SipBuddyAccounts get() = BriaGraph.sipBuddyAccounts
    private val getContactById get() = BriaGraph::getContactById
    private val licenseController: LicenseController get() = BriaGraph.licenseController
    private val favoritesApi: FavoritesApiImpl get() = BriaGraph.favoritesApi
    private val contactsApi: ContactsApiImpl get() = BriaGraph.contactsApi
    internal val contentResolver: ContentResolver get() = BriaGraph.contentResolver
    private val contactNameFormatter: Observable<ContactNameFormatter> get() = BriaGraph.contactNameFormatter
    internal val contactsDB: ContactsDB get() = BriaGraph.contactsDB
    internal val branding: Branding get() = BriaGraph.branding
    private val permissionsObservable: PermissionsObservable get() = BriaGraph.permissionsObservable

    /**
     * Holds only the newest delete subscription, so starting another delete disposes the earlier
     * one even if it is still running.
     */
    private var deleteContactDisposable: Disposable? = null

    val adapterState = ContactTabAdapter.State("")

    /**
     * Seeded with an empty string so that data can emit the full list before any search has been
     * entered; toSerialized makes onNext safe to call from any thread.
     */
    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()
    // Shows a loading item until the first list has been calculated
    var cachedData: ListData =  ListData(listOf(ContactTabPresenter.Item.LoadingItem), Sections(emptyList()), QueryFilter(PackedColor(0)), QueryFilter.QueryTokens(emptyList()))

    /**
     * combineLatest emits only after both sources have emitted, and the unfiltered source waits
     * for read-contacts permission. replay(1).refCount() lets all subscribers share one upstream,
     * gives late subscribers the last ListData, and disposes the upstream when the last subscriber
     * leaves.
     */
    val data: Flowable<ListData>
            = Flowables.combineLatest(getUnfilteredItemsFlowable(), searchProcessor.distinctUntilChanged())
            .onBackpressureLatest()
            .observeOn(Schedulers.computation())
            .map { (items, query) ->
                PerfLog.logR("ContactTabPresenter.data") {
                    Log.d(TAG, "Calculating data...")
                    // Matched text is highlighted with the brand tint colour.
                    val queryFilter = QueryFilter(branding.colorBrandTint)
                    val queryTokens = QueryFilter.getQueryTokens(query)
                    // With an empty query the full list keeps its section index; a filtered list
                    // is given empty sections instead.
                    var data = if (query.isEmpty()) {
                            ListData(
                                    items.contactsList,
                                    items.sections,
                                    queryFilter,
                                    queryTokens
                            )
                        } else {
                            val filteredItems = getItemsWithFiltering(
                                    items.contactsList,
                                    items.contactsMap,
                                    query,
                                    queryFilter,
                                    queryTokens,
                                    ::getString,
                                    contentResolver,
                                    contactsDB
                            )
                            ListData(
                                    filteredItems,
                                    Sections(emptyList()),
                                    queryFilter,
                                    queryTokens
                            )
                        }
                    // For example, the query "zz" with no matches, or an empty address book with
                    // no query, gives a list holding the single EmptyItem rather than an empty
                    // list.
                    if (data.items.isEmpty()) {
                        data = ListData(listOf(Item.EmptyItem), Sections(emptyList()), queryFilter, queryTokens)
                    }
                    data
                }
            }
            .doOnNext { Log.d(TAG, "Data ready, items: ${it.items.size}") }
            .doOnNext {
                // cachedData is set before the event fires, so a handler that reads it sees the
                // new list.
                cachedData = it
                firePresenterEvent(Events.SETUP_VISIBILITY)
            }
            .replay(1)
            .refCount()

    /**
     * SHOW_TOAST carries a message string, SHOW_UNDO_ACTION_FOR_REMOVE carries the removed
     * FavoriteDataItem, and SHOW_IM_CONVERSATION carries a Bundle.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_TOAST,
        SHOW_UNDO_ACTION_FOR_REMOVE,
        SETUP_VISIBILITY,
        SHOW_IM_CONVERSATION
    }

    /**
     * Repeating the current query causes no recalculation, because data applies
     * distinctUntilChanged to this stream.
     */
    fun initSearch(queryForSearch: String) {
        searchProcessor.onNext(queryForSearch)
    }

    /**
     * The removal runs only when WRITE_CONTACTS is granted; if it is denied, the empty callback
     * does nothing.
     */
    fun deleteContact(contactId: String) {
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.WRITE_CONTACTS,
                {
                    deleteContactDisposable?.dispose()
                    deleteContactDisposable = contactsApi.removeContact(contactId)
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                Log.i(TAG, "removeItemDisposable complete ")
                            }, { CrashInDebug.with(TAG, it) })
                },
                {},
                143,
                getString(R.string.tPermissionContacts)
        )
    }

    fun removeFromFavorites(item: Item.WithContact) {
        // The favorite is read before it is removed so the undo event can pass it to
        // undoFavoriteRemove. The contact id must parse as an Int, and a FavoriteDataItem must
        // already exist for the cast to succeed.
        val favoriteItem = favoritesApi.getFavoriteItemByCurrentOwner(item.contactId.toInt()) as FavoriteDataItem
        favoritesApi.removeFavorite(item.contactId.toInt())
        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favoriteItem)
    }

    fun isContactFavorite(item: Item.WithContact) = favoritesApi.isContactFavoriteByCurrentOwner(item.contactId.toInt())

    fun addContactToFavorite(item: Item.WithContact) {
        // An unknown contact id makes this method do nothing.
        val contact = getContactById(item.contactId)
        if (contact != null) {

            // The favorite belongs to the current settings owner; a null display name is stored as
            // an empty string.
            BriaGraph.settings.owner.let { o ->
                FavoriteDataItem.builder(contact.intId, o, contact.displayName ?: "")
                        .setImageUri(contact.photoUri)
                        .build()
            }.apply {
                // The success toast appears only when addFavorite reports true.
                if (favoritesApi.addFavorite(this)) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteAddSuccess))
                }
            }

        }
    }

    /**
     * Restores the removed item as it was, with no toast and no check of the result.
     */
    fun undoFavoriteRemove(favoriteDataItem: FavoriteDataItem) {
        favoritesApi.addFavorite(favoriteDataItem)
    }

    fun canSendImActiveItem(item: Item.WithContact): Boolean {
        // The answer is true only when the IMPS feature is licensed, ImPresence is on, the contact
        // exists and its extension is not blank.
        if (licenseController.checkFeature(EFeature.IMPS) && settings.getBool(ESetting.ImPresence)) {
            val contact = getContactById(item.contactId)
            if (contact != null) {
                return !contact.extension.isNullOrBlank()
            }
        }
        return false
    }

    fun sendIm(item: Item.WithContact) {
        // The method stops without any event if the contact is missing, its domain does not parse
        // as a Server, or no registered account matches that server.
        val contact = getContactById(item.contactId) ?: return
        Server.tryCreateFromString(contact.domain)?.run {
            sipBuddyAccounts.findRegisteredAccountForServer(this).value?.also { account ->
                Bundle().apply {
                    // The single buddy key combines the Sip account type, the account's
                    // user-at-domain and the contact's extension with domain.
                    putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, ImpsUtils.getUserAtDomainForAccount(account), contact.extensionWithDomain)))
                    putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
                }
                        .also {
                            firePresenterEvent(Events.SHOW_IM_CONVERSATION, it)
                        }
            }
        }
    }

    fun getPermissionsLayoutVisible(): Flowable<Boolean> = permissionsObservable.readContacts.map { !it }

    fun getRecyclerVisible(): Flowable<Boolean> = permissionsObservable.readContacts.map { it }

    /**
     * Maps every readContacts emission to a signal, whether it is a grant or a denial.
     */
    fun getReadContactsPermissionChange(): Flowable<GenericSignal> = permissionsObservable.readContacts.map { GenericSignal }

    /**
     * False values are dropped, so losing permission stops further list updates but does not clear
     * the last list.
     */
    private fun getContactsContentResolver() = permissionsObservable.readContacts
            .filter(Predicate { it })
            .map { contentResolver }

    /**
     * startWith(Uri.EMPTY) lets combineLatest emit without waiting for a first contacts change.
     * The Uri itself is ignored, because the map destructures only the resolver and the formatter;
     * each change simply triggers a reload.
     */
    private fun getUnfilteredItemsFlowable() = Flowables.combineLatest(
            getContactsContentResolver(),
            contactNameFormatter.toFlowable(BackpressureStrategy.LATEST),
            contactsApi.observable.toFlowable(BackpressureStrategy.LATEST)
                    .startWith(Uri.EMPTY)
    )
            .observeOn(Schedulers.computation())
            .map { (contentResolver, formatter) ->
                getUnfilteredContacts(
                        contentResolver,
                        formatter,
                        settings
                )
            }
            .onBackpressureLatest()

    /**
     * items is a var, while the other fields stay fixed for a given calculation.
     */
    class ListData(
            var items: List<Item>,
            val sections: Sections,
            val queryFilter: QueryFilter,
            val queryTokens: QueryFilter.QueryTokens)

    /**
     * Rows in the list: contact rows, plus the loading and empty placeholders.
     */
    sealed class Item {
        sealed class WithContact: Item() {
            abstract val contactId: String

            data class Unfiltered (
                    override val contactId: String,
                    val avatarUri: String?,
                    var nameForDisplay: CharSequence,
                    var nameForSorting: String
            ): WithContact()


            /**
             * A search result wraps its Unfiltered row with the match prefix and matched text, and
             * it takes its contactId from that row.
             */
            data class Filtered (
                    val unfiltered: Unfiltered,
                    val prefix: String?,
                    val matchedData: CharSequence?
            ): WithContact() {
                override val contactId
                    get() = unfiltered.contactId
            }
        }

        // Shared singletons used as placeholder rows: LoadingItem before the first list is ready,
        // EmptyItem when a list has nothing to show.
        object LoadingItem : Item()
        object EmptyItem : Item()
    }
}
