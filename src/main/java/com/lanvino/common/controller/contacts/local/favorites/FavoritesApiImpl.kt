/*
 * Keeps a database of favorite contacts in step with the device contacts and offers owner-scoped
 * reads and edits. Construction subscribes to the contacts API's change stream and opens the
 * database. Each change event reloads the current owner's favorites, refreshes their names, photo
 * URIs and preferred numbers from the matching contact, then writes the updates and deletes
 * favorites whose contact lookup returned null. Reads include rows with an empty owner as well as
 * the current owner's rows, and the flowable read switches to a new query whenever the owner
 * setting emits. Every database call uses the database opened in init, and destroy disposes the
 * subscription and closes that database, so any call made after destroy reaches a closed database.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * getContactById receives the favorite's contactID as a string and returns null when no contact
 * matches, which the resync treats as a deleted contact.
 */
class FavoritesApiImpl(private val context: Context,
                       private val mContactsApi: ContactsApiImpl,
                       private val settings: Settings,
                       private val rxSettingsOwner: RxSettingsOwner,
                       private val getContactById:(id: String) -> Contact?) {
    /**
     * Assigned once by initialize during init, and read with !! by every database call.
     */
    private var mDatabase: FavoritesDatabase? = null
    private val mContactsObserverDisposable: Disposable

    /**
     * throttleFirst passes the first change and drops any others for one second, so a burst of
     * contact edits causes a single resync on the computation scheduler. An error is only printed,
     * and in RxJava an error ends the stream, so no later changes are observed.
     */
    init {
        //Listening for Contacts changes
        mContactsObserverDisposable = mContactsApi.observable
                .subscribeOn(Schedulers.io())
                .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(Consumer<Uri> { updateFavoriteBase() }, Consumer<Throwable> { it.printStackTrace() })

        initialize()
    }

    private fun initialize() {
        mDatabase = FavoritesDatabase.create(context)
    }

    /**
     * Items are edited in place and collected into sets, so an item that changes both its name and
     * its photo is written once. The updates are written before the removals.
     */
    private fun updateFavoriteBase() {
        val updated = LinkedHashSet<FavoriteDataItem>()
        val removed = LinkedHashSet<FavoriteDataItem>()
        for (i  in getAllFavoritesByCurrentOwner().indices) {
            val item = getAllFavoritesByCurrentOwner()[i]
            var contact : Contact? = null
            try {
                contact = getContactById(item.contactID.toString())
            }
            catch (ex: Exception) {
                // A failed lookup leaves that favorite as it is until the next contacts change.
                CrashInDebug.with(TAG, ex)
                continue
            }

            //Contact may be null if it was removed
            if (contact == null) {
                removed.add(item)
            }
            else {
                //Updating name
                val name = if (TextUtils.isEmpty(contact.displayName)) "" else contact.displayName
                if (!TextUtils.equals(item.name, name)) {
                    item.name = name!!
                    updated.add(item)
                }

                //Updating uri
                if (!TextUtils.equals(item.imageUri, contact.photoUri)) {
                    item.imageUri = contact.photoUri
                    updated.add(item)
                }

                //Clearing invalid preferred address
                if (item.preferredAction != FavoriteDataItem.ACTION_TYPE_NONE) {
                    var exist = false
                    for (pn in contact.allPhoneNumbers) {
                        val number = BriaGraph.phoneNumberUtils.getFormattedNumber(pn.number, false)
                        if (TextUtils.equals(item.preferredAddress, number)) {
                            exist = true
                            break
                        }
                    }
                    if (!exist) {
                        item.preferredAction = FavoriteDataItem.ACTION_TYPE_NONE
                        item.preferredAddress = null
                        updated.add(item)
                    }
                }
            }
        }

        //Update changed favorites
        updateFavorites(updated.toTypedArray())


        //Remove obsolete favorites
        removeFavorites(removed.toTypedArray())
    }


    //region Favorites

    //region Querying
    fun getAllFavoritesByCurrentOwner(): List<FavoriteDataItem> {
        return mDatabase!!.dao.getAllFavoritesByOwnerAndEmptyOwner(settings.owner) //To receive favorites added with old versions of the app with no owners assigned
    }

    fun getFavoriteItemByCurrentOwner(contactID: Int): FavoriteDataItem? {
        return mDatabase!!.dao.getFavoriteItemByCurrentOwner(contactID, settings.owner)
    }

    fun getAllFavoritesByCurrentOwnerFlowable(): Flowable<List<FavoriteDataItem>> {
        // switchMap drops the previous owner's query when the owner changes, and LATEST keeps only
        // the newest owner when the consumer is slow.
        return rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST).switchMap {
            owner -> mDatabase!!.dao.getAllFavoritesByOwnerAndEmptyOwnerFlowable(owner) //To receive favorites added with old versions of the app with no owners assigned
        }
    }
    //endregion

    //region Add
    fun addFavorite(favorite: FavoriteDataItem): Boolean {
        return mDatabase!!.dao.insert(favorite) >= 0
    }

    fun addFavorites(favorites: List<FavoriteDataItem>) : Boolean {
        // An empty list reports false, just as a failed insert does.
        if (favorites.isEmpty()) return false
        val result = mDatabase!!.dao.insert(favorites.toList())
        // True only if there is one row id for each input item and none of the ids is negative.
        return result.size == favorites.size && result.all { it >= 0 }
    }
    //endregion

    //region Update
    fun updateFavorite(favorite: FavoriteDataItem): Boolean {
        // Update matches on the primary key, so a count of 1 means that a stored row existed.
        return mDatabase!!.dao.update(favorite) == 1
    }

    fun updateFavorites(favorites: Array<FavoriteDataItem>) : Boolean {
        if (favorites.isEmpty()) return false
        return mDatabase!!.dao.update(favorites.toList()) == favorites.size
    }
    //endregion

    //region Remove
    fun removeFavorite(favorite: FavoriteDataItem): Boolean {
        return mDatabase!!.dao.delete(favorite) == 1
    }

    fun removeFavorite(contactId: Int): Boolean {
        val favoriteItem = getFavoriteItemByCurrentOwner(contactId)
        // Returns false when no favorite for that contact belongs to the current owner or has an
        // empty owner.
        return favoriteItem != null && removeFavorite(favoriteItem)
    }

    fun removeFavorites(favorites: Array<FavoriteDataItem>) : Boolean {
        if (favorites.isEmpty()) return false
        return mDatabase!!.dao.delete(favorites.toList()) == favorites.size
    }

    fun clearAllFavorites(): Boolean {
        // Deletes the ownerless rows as well as the owner's rows, and returns true whatever delete
        // returns.
        mDatabase!!.dao.delete(getAllFavoritesByCurrentOwner())
        return true
    }
    //endregion
    //endregion

    //region Misc
    fun isContactFavoriteByCurrentOwner(contactId: Int): Boolean {
        return getFavoriteItemByCurrentOwner(contactId) != null
    }

    fun destroy() {
        // Disposing first stops resync events before the database closes.
        mContactsObserverDisposable.dispose()

        try {
            mDatabase!!.close()
        } catch (e: IOException) {
            Log.w(TAG, "", e)
        }
    }
    //endregion

    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): List<FavoritePhoneNumber> {
        try {
            // A missing contact gives an empty list, and blank numbers are left out.
            val contact = getContactById(favorite.contactID.toString()) ?: return ArrayList()

            return contact.allPhoneNumbers.filter { !it.number.isNullOrBlank() }.map { callablePN ->
                var phoneNumber: String = callablePN.number
                phoneNumber = BriaGraph.phoneNumberUtils.getFormattedNumber(phoneNumber, false)
                val showedLabel = callablePN.getCombinedNumberLabel(context)
                FavoritePhoneNumber(showedLabel, phoneNumber)
            }.run { ArrayList(this) }
        } catch (ex: Exception) {
            // Any failure during lookup or formatting gives an empty list.
            CrashInDebug.with(TAG, ex)
            return ArrayList()
        }
    }

    /**
     * Pairs the display label with the formatted number, which is the form saved as a preferred
     * address.
     */
    class FavoritePhoneNumber(val label: String, val formattedNumber: String)

    //region Favorites' Preferred Action/Address
    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean) {
        /**
         * A call action remembers the chosen number; no preferred action clears the address.
         */
        if (rememberChoice) {
            favorite.preferredAction = FavoriteDataItem.ACTION_TYPE_CALL
            favorite.preferredAddress = number
        } else {
            favorite.preferredAction = FavoriteDataItem.ACTION_TYPE_NONE
            favorite.preferredAddress = null
        }

        /**
         * The change is saved at once, and updateFavorite's result is ignored.
         */
        updateFavorite(favorite)
    }
    //endregion

    companion object {
        private const val TAG = "FavoritesApiImpl"
    }
}
