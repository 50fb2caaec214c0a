/*
 * Builds the favorites tab's list and drives its actions. Favorites, SIP buddies and the contact
 * name formatter are combined into sorted display items. Each result is cached in
 * listDataProcessor, which feeds listData and the visibility flows; the cache only changes while
 * something is subscribed to data. Visibility also depends on READ_CONTACTS, which is re-checked
 * each time permissionsMayHaveChanged fires a signal. Call and remove actions load phone numbers
 * synchronously and report back through presenter events.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import kotlin.reflect.KFunction1

class FavoriteTabPresenter : AbstractPresenter() {

    /**
     * Payloads passed to firePresenterEvent: SHOW_TOAST carries a string,
     * FAVORITE_CALL_OPTION_DIALOG a Bundle holding the favorite under KEY_FAVORITE_ITEM, and
     * SHOW_UNDO_ACTION_FOR_REMOVE the removed FavoriteDataItem.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_TOAST,
        FAVORITE_CALL_OPTION_DIALOG,
        SHOW_UNDO_ACTION_FOR_REMOVE;
    }

    companion object {
        const val KEY_FAVORITE_ITEM = "KEY_FAVORITE_ITEM"

        @Suppress("unused")
        private const val TAG = "FavoriteTabPresenter"
    }

    /**
     * sections is built from the items' display names in the same sorted order, so the two stay
     * index-aligned.
     */
    class ListData(var items: List<Item>, val sections: Sections)

    /**
     * favoriteId is filled with the contact's id, not an id from the favorite record.
     */
    data class Item(
        val favoriteId: String,
        val avatarUri: String?,
        val presenceIcon: Int?,
        val nameForDisplay: CharSequence,
        val presenceText: String?
    ) {

        /**
         * Set only inside the data pipeline's apply block; reading it on an Item built elsewhere
         * throws UninitializedPropertyAccessException.
         */
        lateinit var favorite: FavoriteDataItem
    }

    /**
     * These getters read BriaGraph on every access, so the presenter keeps no reference of its
     * own.
     */
    private val favoritesApi: FavoritesApiImpl
        get() = BriaGraph.favoritesApi

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    /**
     * Seeded with a signal so readContactsFlowable emits a permission check as soon as it is
     * subscribed.
     */
    private val permissionProcessor = BehaviorProcessor.createDefault(GenericSignal)

    private val contactNameFormatter: Observable<ContactNameFormatter>
        get() = BriaGraph.contactNameFormatter

    private val getContactById: KFunction1<String, Contact?>
        get() = BriaGraph::getContactById

    /**
     * Seeded with an empty list so listData returns at once and the visibility flows emit before
     * the first real result arrives.
     */
    private var listDataProcessor: BehaviorProcessor<ListData> = BehaviorProcessor.createDefault(ListData(listOf(), Sections(listOf())))

    fun handleFavoriteOptionDialog(favorite: FavoriteDataItem) {
        // The numbers are loaded synchronously on the calling thread.
        if (favoritesApi.loadPhoneNumbersBlocking(favorite).isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteNoNumbers))
        } else {
            val bundle = Bundle()
            bundle.putParcelable(KEY_FAVORITE_ITEM, favorite)
            firePresenterEvent(Events.FAVORITE_CALL_OPTION_DIALOG, bundle)
        }
    }

    fun directlyCallFavorite(favorite: FavoriteDataItem) {
        val phoneNumbers: List<FavoritesApiImpl.FavoritePhoneNumber> = favoritesApi.loadPhoneNumbersBlocking(favorite)
        if (phoneNumbers.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteNoNumbers))
        } else {
            // An empty or null preferredAddress falls back to the first loaded number. If
            // preferredAddress is "100", that number is dialled even when three numbers exist.
            if (TextUtils.isEmpty(favorite.preferredAddress)) {
                directlyCallFavorite(favorite, phoneNumbers[0].formattedNumber)
            } else {
                directlyCallFavorite(favorite, favorite.preferredAddress!!)
            }
        }
    }

    fun shouldShowOptionCall(favorite: FavoriteDataItem): Boolean {
        val phoneNumbers: List<FavoritesApiImpl.FavoritePhoneNumber> = favoritesApi.loadPhoneNumbersBlocking(favorite)
        // The result is true only when no preferred address is set and more than one number
        // exists. Two numbers with no preference give true; one number gives false.
        return TextUtils.isEmpty(favorite.preferredAddress) && phoneNumbers.size > 1
    }

    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String, rememberChoice: Boolean) {
        favoritesApi.updateFavoriteCallChoice(favorite, number, rememberChoice)
    }

    fun directlyCallFavorite(favorite: FavoriteDataItem, number: String) {
        BIAnalytics.get().reportUIClick("dial-from-Favorites-listing")
        // A false return from call shows the phone controller's last error description as a toast.
        if (!phoneCtrl.call(number, null, favorite.name, CallData.ECallType.Generic)) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.getLastError().getDescription())
        }
    }

    fun deleteActiveItemFromFavorite(favoriteDataItem: FavoriteDataItem) {
        // The event goes out before the removal, so the UI already holds the item for
        // undoFavoriteRemove to re-add.
        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favoriteDataItem)
        favoritesApi.removeFavorite(favoriteDataItem)
    }

    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        favoritesApi.addFavorite(favorite)
    }

    fun clearAllFavorites(): Boolean {
        return favoritesApi.clearAllFavorites()
    }

    val listData: ListData
        get() {
            // This never waits, because the processor always holds at least its default value.
            return listDataProcessor.blockingFirst()
        }

    /**
     * Each combined emission rebuilds the whole list on the computation scheduler, keeping only
     * the latest on backpressure. Favorites whose contact cannot be found are dropped. doOnNext
     * pushes the result into the cache.
     */
    val data: Flowable<ListData>
        get() = Flowables.combineLatest(favoritesApi.getAllFavoritesByCurrentOwnerFlowable(),
                sipBuddies.buddiesFlowable,
                contactNameFormatter.toFlowable(BackpressureStrategy.LATEST))
                .onBackpressureLatest()
                .observeOn(Schedulers.computation())
                .map { (favorites, buddies, contactNameFormatter) ->
                    val contactToFavorite = favorites.mapNotNull { favorite ->
                        getContactById(favorite.contactID.toString())?.let {
                            Pair(favorite, it)
                        }
                    }
                    // Sorting uses plain string comparison of the formatted name. The name is
                    // formatted again below for the item's display text.
                    val sorted = contactToFavorite.sortedBy {
                        contactNameFormatter.formatNameForDisplayAndSignifySortOrder(it.second).toString()
                    }
                    val displayItems: List<Item> = sorted.map {
                        val contact = it.second
                        // This is a linear search per item, and the first buddy with a matching
                        // contactId supplies the presence.
                        val buddy = buddies.firstOrNull { it.contactId == contact.id }
                        val presenceIcon = buddy?.presence?.status?.iconResourceId
                        val name = contactNameFormatter.formatNameForDisplayAndSignifySortOrder(contact)
                        val presence = buddy?.presence?.getPresenceNote(context)
                        return@map Item(contact.id, contact.photoUri, presenceIcon, name, presence).apply {
                            this.favorite = it.first
                        }
                    }
                    // Section labels come from the sorted display names, matching the item order.
                    ListData(displayItems, Sections(displayItems.map { it.nameForDisplay.toString() }))
                }.doOnNext {
                    listDataProcessor.onNext(it)
                }

    val listDataFlowable: Flowable<ListData>
        get() = listDataProcessor.hide()

    /**
     * This is true only when the permission is granted and the list is non-empty.
     */
    val recyclerVisible: Flowable<Boolean>
        get() = Flowables.combineLatest(listDataFlowable, readContactsFlowable)
                .observeOn(Schedulers.computation())
                .map { (listData, readContacts) ->
                    readContacts && listData.items.isNotEmpty()
                }

    /**
     * This is true from 11 items up; 10 gives false. Unlike the other visibility flows, it ignores
     * the permission.
     */
    val alphabetIndexerVisible: Flowable<Boolean>
        get() = listDataProcessor.map { it.items.size > 10 }

    /**
     * This is the complement case of recyclerVisible: permission granted and the list empty.
     */
    val noDataTextVisible: Flowable<Boolean>
        get() = Flowables.combineLatest(listDataProcessor, readContactsFlowable)
                .observeOn(Schedulers.computation())
                .map { (listData, readContacts) ->
                    readContacts && listData.items.isEmpty()
                }

    val missingPermissionContainerVisible: Flowable<Boolean>
        get() = readContactsFlowable.map { !it }

    /**
     * Each call re-runs the READ_CONTACTS check in every subscribed visibility flow.
     */
    fun permissionsMayHaveChanged() {
        permissionProcessor.onNext(GenericSignal)
    }

    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem) = favoritesApi.loadPhoneNumbersBlocking(favorite)


    /**
     * Nothing filters out repeats, so every signal re-emits even when the permission result is
     * unchanged.
     */
    private val readContactsFlowable: Flowable<Boolean>
        get() = permissionProcessor.map {
            permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS)
        }
}
