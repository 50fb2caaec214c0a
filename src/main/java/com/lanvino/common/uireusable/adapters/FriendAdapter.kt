/*
 * Binds contact rows in a RecyclerView list, and serves the alphabet sections used for fast
 * scrolling. For each row, onUpdateNeeded sets the selection look and avatar, orders and bolds the
 * name parts from the display-order and sort-order settings, then either highlights the search
 * query or starts a background presence lookup. Two shared span objects are cleared and refilled
 * for each highlight: colorContactNameForQuery uses them for the names, and
 * fillAdditionalQueryInfo and colorAdditionalInfo use them for the matched field.
 * setPresenceMatcher must be called before presence icons can appear, and each holder keeps its
 * own presence subscription so that a rebind can cancel it.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.presence.IPresenceMatcherAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.t9.ContactDataItem
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Tag under which presence lookup errors are passed to CrashInDebug.
 */
private const val TAG = "GenericPersonAdapter"

class FriendAdapter(private val recyclerView: RecyclerView) :
        AbstractContactAdapter<IPersonListItem>(recyclerView, null), SectionIndexer, IPresenceMatcherAdapter {

    /**
     * While null, onUpdateNeeded starts no presence lookup. A matcher set later affects only rows
     * bound after it is set.
     */
    private var iPresenceMatcher: IPresenceMatcher? = null

    /**
     * Every visual property is set or reset on each call, because holders are recycled and would
     * otherwise keep state from an earlier row.
     */
    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {
        val searchQuery = advancedDataProvider?.searchQuery
        val item = dataProvider!!.getItemAt(position)
        val firstName = item.firstName
        val lastName = item.lastName
        val displayName = item.displayName

        if (isSelected(position)) {
            if (selectionMode === AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.getContent().setBackgroundColor(brandColor)
                setAvatarToItemPhoto(item, viewHolder)
            } else {
                // Clearing the Glide request cancels a pending avatar load, so it cannot later
                // overwrite the check mark.
                GlideApp.with(recyclerView.context).clear(viewHolder.itemPhoto)
                viewHolder.itemPhoto.setImageDrawable(mCheckMark)
            }
        } else {
            if (selectionMode === AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                // Resets the brand colour a recycled holder may still carry from a selected row.
                viewHolder.getContent().setBackgroundColor(Color.WHITE)
            }
            setAvatarToItemPhoto(item, viewHolder)
        }
        viewHolder.itemAdditionalNote.visibility = View.GONE
        // Drops any bold style left over from a previous bind before the bold rules below are
        // applied.
        viewHolder.itemName1.typeface = Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL)
        viewHolder.itemName2.typeface = Typeface.create(viewHolder.itemName2.typeface, Typeface.NORMAL)

        val nameDisplayOrderRaw = BriaGraph.settings.getInt(ESetting.ContactDisplayOrder)
        val nameDisplayOrder = ContactNamesArrangement.fromRawIntValue(nameDisplayOrderRaw)
        // In this order the last name goes in itemName1. Whichever view holds the field matching
        // the sort order is made bold.
        if (nameDisplayOrder == ContactNamesArrangement.LastNameThenFirstName) {
            if (TextUtils.isEmpty(lastName)) {
                viewHolder.itemName1.text = firstName
                viewHolder.itemName2.text = ""
                viewHolder.itemName1.setTypeface(Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL))
            } else {
                viewHolder.itemName1.text = lastName
                viewHolder.itemName2.text = firstName

                val sortByRaw = BriaGraph.settings.getInt(ESetting.ContactSortOrder)
                val sortBy = ContactsSortBy.fromRawIntValue(sortByRaw)
                if (sortBy === ContactsSortBy.FirstName) {
                    viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
                } else {
                    viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                }
            }
        } else {
            // First-then-last order with trimmed parts. A single present part takes itemName1, and
            // displayName is the fallback only when both parts are empty.
            if (!TextUtils.isEmpty(lastName) || !TextUtils.isEmpty(firstName)) {
                if (TextUtils.isEmpty(firstName)) {
                    viewHolder.itemName1.text = lastName.trim { it <= ' ' }
                    viewHolder.itemName2.text = ""
                } else if (TextUtils.isEmpty(lastName)) {
                    viewHolder.itemName1.text = firstName.trim { it <= ' ' }
                    viewHolder.itemName2.text = ""
                } else {
                    viewHolder.itemName1.text = firstName.trim { it <= ' ' }
                    viewHolder.itemName2.text = lastName.trim { it <= ' ' }
                }
            } else {
                viewHolder.itemName1.text = displayName
                viewHolder.itemName2.text = ""
            }

            val sortByRaw = BriaGraph.settings.getInt(ESetting.ContactSortOrder)
            val sortBy = ContactsSortBy.fromRawIntValue(sortByRaw)

            // Sorting by first name bolds itemName1, but reverts it to normal when there is no
            // last name. Otherwise itemName2 is bolded, which is empty when only one part exists.
            if (sortBy === ContactsSortBy.FirstName) {
                viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                if (TextUtils.isEmpty(lastName)) {
                    viewHolder.itemName1.setTypeface(Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL))
                }
            } else {
                viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
            }
        }

        // Runs after the names are set, because the highlighting reads the current text back from
        // the views.
        if (!TextUtils.isEmpty(searchQuery)) {
            colorContactNameForQuery(searchQuery!!, viewHolder.itemName1, viewHolder.itemName2)
        }

        // Search results show the matched field instead of presence. The pending presence
        // subscription is disposed so it cannot write into this holder.
        if (item is IQueryPersonItem && !TextUtils.isEmpty(searchQuery)) {
            viewHolder.presenceIconDisposable?.dispose()
            viewHolder.itemAdditionalIcon.visibility = View.GONE
            fillAdditionalQueryInfo(searchQuery!!, viewHolder, item)
        } else {
            // Centred layout is the default. The presence callback moves the names to the bottom
            // only when it shows a note.
            viewHolder.itemName1.gravity = Gravity.CENTER
            viewHolder.itemName2.gravity = Gravity.CENTER
            viewHolder.itemAdditionalNote.visibility = View.GONE
            viewHolder.itemAdditionalIcon.visibility = View.GONE

            viewHolder.presenceIconDisposable?.dispose()

            if (iPresenceMatcher != null) {
                // The lookup runs on the computation scheduler and its result is applied on the
                // main thread. The disposable is stored on the holder so that a rebind cancels it.
                viewHolder.presenceIconDisposable = Single.fromCallable { iPresenceMatcher!!.getPresenceResources(item.uniqueIdentifier) }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ (resource, presenceNote) ->

                            try {
                                if (resource != null) {
                                    viewHolder.itemAdditionalIcon.visibility = View.VISIBLE
                                    GlideApp.with(recyclerView.context).load(resource).into(viewHolder.itemAdditionalIcon)
                                } else {
                                    viewHolder.itemAdditionalIcon.visibility = View.GONE
                                }
                            } catch (e: IllegalArgumentException) {
                                e.printStackTrace()
                            }

                            if (!TextUtils.isEmpty(presenceNote)) {
                                viewHolder.itemAdditionalNote.text = presenceNote
                                viewHolder.itemName1.gravity = Gravity.BOTTOM
                                viewHolder.itemName2.gravity = Gravity.BOTTOM
                                viewHolder.itemAdditionalNote.visibility = View.VISIBLE
                            }
                        }, {
                            CrashInDebug.with(TAG, it)
                        })
            }
        }
    }

    /**
     * Requires item to be a ContactDataItem, or the cast throws. The query is located
     * case-insensitively. An empty queryData yields index 0, and a query not found in queryData
     * (index -1) or an empty queryDataType shows nothing, leaving the note hidden.
     */
    private fun fillAdditionalQueryInfo(searchQuery: String, holder: ContactViewHolder, item: IPersonListItem) {
        val contactDataItem = item as ContactDataItem
        val index = if (contactDataItem.queryData.isEmpty()) 0 else contactDataItem.queryData.toLowerCase().indexOf(searchQuery.toLowerCase())

        if (index >= 0 && contactDataItem.queryDataType.isNotEmpty()) {
            colorAdditionalInfo(searchQuery, holder, item, index, contactDataItem.queryDataType)
        }
    }

    /**
     * Builds "<type>: <data>" and colours the query inside the data part. Example: type "Phone",
     * data "5551234", query "123" and index 3 give the prefix "Phone: " of length 7, and a span
     * from 10 to 13.
     */
    private fun colorAdditionalInfo(searchQuery: String, holder: ContactViewHolder, item: IPersonListItem, index: Int, noteName: String) {
        val noteName = noteName + ": "
        with(mSpannableStringBuilderBuffer) {
            clear()
            append(noteName)
            val queryStartIndex = index + noteName.length
            val queryEndIndex = queryStartIndex + searchQuery.length
            val contact = item as ContactDataItem
            append(contact.queryData)
            // Keeps the span inside the text. With empty data, index 0 puts the end past the
            // length, so no span is set.
            if (queryStartIndex >= 0 && length >= queryEndIndex) {
                setSpan(mForegroundColorSpan, queryStartIndex, queryEndIndex, 0)
            }
        }
        holder.itemAdditionalNote.text = mSpannableStringBuilderBuffer
        holder.itemAdditionalNote.visibility = View.VISIBLE
    }

    /**
     * Example: for "jo sm", "jo" must start the first name. If it does, only "sm" is searched in
     * the last name. If it does not, the whole "jo sm" is searched there. A query without a space,
     * such as "john", is used whole for both views.
     */
    private fun colorContactNameForQuery(fullQuery: String, firstNameView: TextView, secondNameView: TextView) {
        var fullQuery = fullQuery
        // a base search query on which current contact was found
        val queryFirstName:String
        val queryLastName: String
        // A space at index 0 does not count as a split, so the whole query is used.
        val queryFirstNameStartIndex = fullQuery.indexOf(" ")
        // first name part: text before the first space, or the whole query
        queryFirstName = if (queryFirstNameStartIndex > 0) {
            fullQuery.substring(0, queryFirstNameStartIndex)
        } else {
            fullQuery
        }
        // last name part: text after the first space, or the whole query
        queryLastName = if (queryFirstNameStartIndex > 0) {
            fullQuery.substring(queryFirstName.length + 1)
        } else {
            fullQuery
        }
        if (queryFirstName.isNotEmpty()) {
            // color first name
            val firstName = firstNameView.text.toString()
            val queryStartIndex = firstName.toLowerCase().indexOf(queryFirstName.toLowerCase())
            if (queryStartIndex == 0) {
                with(mSpannableStringBuilderBuffer) {
                    clear()
                    append(firstName)
                    setSpan(mForegroundColorSpan, queryStartIndex, queryStartIndex + queryFirstName.length, 0)
                }
                firstNameView.text = mSpannableStringBuilderBuffer
                fullQuery = queryLastName
            }
        } else {
            fullQuery = queryLastName
        }
        // when the first name did not match, the whole query is matched against the last name
        if (fullQuery.isNotEmpty()) {
            // color last name
            val lastName = secondNameView.text.toString()
            val queryStartIndex = lastName.toLowerCase().indexOf(fullQuery.toLowerCase())
            // A last-name match must start the text or follow a space. For example, "dy" matches
            // "Van Dyke" at 4, but not in the middle of a word.
            if (queryStartIndex == 0 || queryStartIndex > 0 && lastName[queryStartIndex - 1] == ' ') {
                with(mSpannableStringBuilderBuffer) {
                    clear()
                    append(lastName)
                    setSpan(mForegroundColorSpan, queryStartIndex, queryStartIndex + fullQuery.length, 0)
                }
                secondNameView.text = mSpannableStringBuilderBuffer
            }
        }
    }

    /**
     * An avatar URI is loaded while bypassing Glide's memory and disk caches, so it is read again
     * on each bind. Otherwise the item's preloaded bitmap is used. Both paths show default_avatar
     * until the load finishes.
     */
    private fun setAvatarToItemPhoto(item: IPersonListItem, holder: ContactViewHolder) {
        try {
            if (item.avatarUri != null) {
                GlideApp.with(recyclerView.context)
                        .load(item.avatarUri)
                        .placeholder(R.drawable.default_avatar)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder.itemPhoto)
            } else {
                GlideApp.with(recyclerView.context)
                        .load(item.getPreloadedBitmap(recyclerView.context))
                        .placeholder(R.drawable.default_avatar)
                        .into(holder.itemPhoto)
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun setPresenceMatcher(iPresenceMatcher: IPresenceMatcher?) {
        this.iPresenceMatcher = iPresenceMatcher
    }

    /**
     * Reads alphabetStrings on the io scheduler and blocks the calling thread until it arrives. It
     * returns null when there is no provider or no strings.
     */
    override fun getSections(): Array<String>? {
        return if (dataProvider != null && (dataProvider as IContactActionDataProvider<*>).alphabetStrings != null) {
            Observable.fromCallable { (dataProvider as IContactActionDataProvider<*>).alphabetStrings }
                    .subscribeOn(Schedulers.io())
                    .blockingSingle()
        } else null
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    /**
     * Looks up the adapter position stored for the section index, or returns 0 when the provider
     * or its positions are null.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return if (dataProvider != null && (dataProvider as IContactActionDataProvider<*>).alphabetPositions != null) {
            (dataProvider as IContactActionDataProvider<*>).alphabetPositions[sectionIndex] as Int
        } else 0
    }
}
