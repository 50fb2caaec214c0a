/*
 * Binds contact rows for a RecyclerView list on top of AbstractContactAdapter, and publishes taps
 * and long taps as ClickDescriptor events through two serialized Rx subjects. Each bind in
 * onUpdateNeeded picks the avatar or a check mark by selection state, fills and bolds the two name
 * views from the display-order and sort-order settings, then highlights the search query in the
 * names and, for query results, in an extra note line. Every view holder the adapter creates is
 * kept in itemViewHolder so that one tap can repaint all rows at once. On tablets the tapped item
 * is remembered and stays highlighted across rebinds, while on phones the highlight lasts only
 * while the finger is down. The highlighting helpers share one spannable buffer and one color span
 * from the base class, so each helper clears the buffer before building its text.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.t9.ContactDataItem
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.io.Serializable
import java.util.ArrayList

class RemoteTabAdapter(val recyclerView: RecyclerView) : AbstractContactAdapter<IPersonListItem>(recyclerView, null) {

    private val TAG = "RemoteTabAdapter"

    /**
     * Emits one ClickDescriptor per tap on a row's content root, on phones and tablets alike;
     * toSerialized lets onNext be called from several threads without overlapping, and subscribers
     * see only events sent after they subscribe.
     */
    val clickObservable: Subject<ClickDescriptor> =
        PublishSubject.create<ClickDescriptor>().toSerialized()

    /**
     * Emits one ClickDescriptor per long press; the long-click listener returns true, so Android
     * does not fire a tap after the long press.
     */
    val longClickObservable: Subject<ClickDescriptor> =
        PublishSubject.create<ClickDescriptor>().toSerialized()

    /**
     * Gets each holder the adapter creates and loses none in this class; both the tablet tap
     * handler and the phone touch handler walk this list to paint one row with brandColor and
     * every other row transparent.
     */
    var itemViewHolder = ArrayList<ContactViewHolder>()
    /**
     * Set only by a tablet tap; while it is non-null, each bind compares uniqueIdentifier against
     * it so the chosen row keeps its highlight after scrolling recycles holders.
     */
    private var selectedIPersonListItem: IPersonListItem? = null

    /**
     * Records the holder before it is ever bound, so the repaint loops also reach rows that are
     * not bound at the moment.
     */
    override fun onNewViewHolderReady(viewHolder: ContactViewHolder, viewType: Int) {
        super.onNewViewHolderReady(viewHolder, viewType)

        itemViewHolder.add(viewHolder)
    }

    /**
     * Binds one row in four stages: photo and selection state, name text and weight, query
     * highlighting, and then the click and touch listeners. Every stage resets what it may have
     * changed on a recycled holder, so no styling from a previous row carries over.
     */
    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {
        val searchQuery: String? = advancedDataProvider?.getSearchQuery()
        val iPersonListItem = dataProvider!!.getItemAt(position)
        val firstName = iPersonListItem.firstName
        val lastName = iPersonListItem.lastName
        val displayName = iPersonListItem.displayName

        // item photo
        if(isSelected(position)) {
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content!!.setBackgroundColor(brandColor)
                setAvatarToItemPhoto(iPersonListItem, viewHolder)
            } else {
                // Clears any pending Glide load into this ImageView first; otherwise an avatar
                // request from an earlier bind could finish later and replace the check mark.
                GlideApp.with(recyclerView.context!!).clear(viewHolder.itemPhoto!!)
                viewHolder.itemPhoto!!.setImageDrawable(mCheckMark)
            }
        } else {
            // A recycled holder may have been a selected row, so Single mode puts the white
            // background back before the avatar is loaded.
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content!!.setBackgroundColor(Color.WHITE)
            }
            setAvatarToItemPhoto(iPersonListItem, viewHolder)
        }

        val additionalNote = viewHolder.itemAdditionalNote
        // The note and both name weights go back to normal here because the branches below only
        // switch to bold or show the note, and a recycled holder keeps its old styling.
        additionalNote!!.visibility = View.GONE
        viewHolder.itemName1!!.typeface = Typeface.create(viewHolder.itemName1!!.typeface, Typeface.NORMAL)
        viewHolder.itemName2!!.typeface = Typeface.create(viewHolder.itemName2!!.typeface, Typeface.NORMAL)
        // Last-then-first order puts the last name in itemName1. The bold goes to whichever view
        // holds the sort key: sorting by first name bolds itemName2, otherwise itemName1 is
        // bolded. With no last name the first name stands alone in itemName1 and stays normal
        // weight.
        if (ContactNamesArrangement.fromRawIntValue(
                BriaGraph.settings!!.getInt(ESetting.ContactDisplayOrder)
            ) == ContactNamesArrangement.LastNameThenFirstName
        ) {
            if (TextUtils.isEmpty(lastName)) {
                viewHolder.itemName1!!.text = firstName
                viewHolder.itemName2!!.text = ""
                viewHolder.itemName1!!.typeface =
                    Typeface.create(viewHolder.itemName1!!.typeface, Typeface.NORMAL)
            } else {
                viewHolder.itemName1!!.text = lastName
                viewHolder.itemName2!!.text = firstName
                if (ContactsSortBy.fromRawIntValue(
                        BriaGraph.settings!!.getInt(ESetting.ContactSortOrder)
                    ) == ContactsSortBy.FirstName
                ) {
                    viewHolder.itemName2!!.setTypeface(viewHolder.itemName2!!.typeface, Typeface.BOLD)
                } else {
                    viewHolder.itemName1!!.setTypeface(viewHolder.itemName1!!.typeface, Typeface.BOLD)
                }
            }
        } else { // FirstNameThenLastName
            // Falls back to displayName only when both parts are empty. Otherwise each present
            // part is trimmed of every char up to a space, including control chars, so first " Ann
            // " with an empty last name shows "Ann" alone in itemName1.
            if (TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
                viewHolder.itemName1!!.text = displayName
                viewHolder.itemName2!!.text = ""
            } else {
                if (TextUtils.isEmpty(firstName)) {
                    viewHolder.itemName1!!.text = lastName.trim { it <= ' ' }
                    viewHolder.itemName2!!.text = ""
                } else if (TextUtils.isEmpty(lastName)) {
                    viewHolder.itemName1!!.text = firstName.trim { it <= ' ' }
                    viewHolder.itemName2!!.text = ""
                } else {
                    viewHolder.itemName1!!.text = firstName.trim { it <= ' ' }
                    viewHolder.itemName2!!.text = lastName.trim { it <= ' ' }
                }
            }
            // Sorting by first name bolds itemName1 but puts normal weight back when there is no
            // last name, so a lone name is never bold. Sorting by last name bolds itemName2, which
            // shows nothing when itemName2 is empty.
            if (ContactsSortBy.fromRawIntValue(
                    BriaGraph.settings!!.getInt(ESetting.ContactSortOrder)
                ) == ContactsSortBy.FirstName
            ) {
                viewHolder.itemName1!!.setTypeface(viewHolder.itemName1!!.typeface, Typeface.BOLD)
                if (TextUtils.isEmpty(lastName)) {
                    viewHolder.itemName1!!.typeface =
                        Typeface.create(viewHolder.itemName1!!.typeface, Typeface.NORMAL)
                }
            } else {
                viewHolder.itemName2!!.setTypeface(viewHolder.itemName2!!.typeface, Typeface.BOLD)
            }
        }

        if (!TextUtils.isEmpty(searchQuery)) {
            colorContactNameForQuery(
                searchQuery!!,
                viewHolder.itemName1!!,
                viewHolder.itemName2!!
            )
        }
        // fillAdditionalQueryInfo is reached only for query items during a search. Every other row
        // gets centered names, hides the note and icon, and disposes any presence-icon
        // subscription left from the holder's previous bind.
        if (iPersonListItem is IQueryPersonItem && !TextUtils.isEmpty(searchQuery)) {
            fillAdditionalQueryInfo(searchQuery!!, viewHolder, iPersonListItem)
        } else {
            viewHolder.itemName1!!.gravity = Gravity.CENTER
            viewHolder.itemName2!!.gravity = Gravity.CENTER
            viewHolder.itemAdditionalNote!!.visibility = View.GONE
            viewHolder.itemAdditionalIcon!!.visibility = View.GONE
            if (viewHolder.presenceIconDisposable != null) {
                viewHolder.presenceIconDisposable?.dispose()
            }
        }

        // When no item has been chosen yet, the background is left untouched here.
        selectedIPersonListItem?.let {
            if(iPersonListItem.uniqueIdentifier == it.uniqueIdentifier) {
                viewHolder.personListContentRoot?.setBackgroundColor(brandColor)
            } else {
                viewHolder.personListContentRoot?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // The listener captures this bind's item and holder, and each rebind replaces it, so a tap
        // always reports the item now shown. On tablets the selection is stored and every tracked
        // row is repainted before the event is emitted.
        viewHolder.personListContentRoot?.setOnClickListener { v ->

            if(AndroidUtils.Screen.isTablet(v.context)) {
                selectedIPersonListItem = iPersonListItem

                for(holder in itemViewHolder) {
                    if(holder == viewHolder) {
                        holder.personListContentRoot?.setBackgroundColor(brandColor)
                    } else {
                        holder.personListContentRoot?.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            }

            clickObservable.onNext(
                ClickDescriptor(
                    viewHolder.personListContentRoot,
                    iPersonListItem
                )
            )
        }

        viewHolder.personListContentRoot?.setOnLongClickListener { v ->
            longClickObservable.onNext(ClickDescriptor(viewHolder.personListContentRoot, iPersonListItem))
            true
        }

        // set selected color
        if (!AndroidUtils.Screen.isTablet(viewHolder.personListContentRoot!!.context)) {
            viewHolder.personListContentRoot?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        for (holder in itemViewHolder) {
                            if (holder == viewHolder) {
                                holder.personListContentRoot?.setBackgroundColor(brandColor)
                            } else {
                                holder.personListContentRoot?.setBackgroundColor(Color.TRANSPARENT)
                            }
                        }
                    }

                    if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        v?.setBackgroundColor(Color.TRANSPARENT)
                    }
                    return false
                }
            })
        }

    }

    /**
     * Finds the query inside queryData, ignoring case; for example query "12" in "555-1234" gives
     * index 4. An empty queryData gives 0, and no match gives -1, in which case the note stays
     * hidden from onUpdateNeeded. Nothing is shown either when queryDataType is empty.
     */
    private fun fillAdditionalQueryInfo(
        searchQuery: String,
        viewHolder: ContactViewHolder,
        contact: IPersonListItem
    ) {
        contact as ContactDataItem

        val index = if (contact.queryData.isEmpty()) {
                0
            } else {
                contact.queryData
                    .toLowerCase()
                    .indexOf(searchQuery.toLowerCase())
            }

        if (index >= 0 && contact.queryDataType.isNotEmpty()) {
            colorAdditionalInfo(
                searchQuery,
                viewHolder,
                contact,
                index,
                contact.queryDataType
            )
        }
    }

    /**
     * Builds "type: data" in the shared buffer and shifts the match index by the prefix length.
     * For example, type "Phone" makes the 7-char prefix "Phone: ", so index 4 with query "12"
     * colors chars 11 to 13.
     */
    private fun colorAdditionalInfo(
        searchQuery: String,
        viewHolder: ContactViewHolder,
        contact: IPersonListItem,
        index: Int,
        query_data_type: String
    ) {
        val additionalInfo = "$query_data_type: "
        mSpannableStringBuilderBuffer.clear()
        mSpannableStringBuilderBuffer.append(additionalInfo)

        contact as ContactDataItem
        mSpannableStringBuilderBuffer.append(contact.queryData)

        val queryStart = index + additionalInfo.length
        // The bounds check skips the span when the query would run past the text, as with an empty
        // queryData where the index of 0 only points at the end of the prefix; the note is still
        // shown.
        if (queryStart >= 0 && mSpannableStringBuilderBuffer.length >= queryStart + searchQuery.length) {
            mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, queryStart,
                queryStart + searchQuery.length, 0)
        }

        viewHolder.itemAdditionalNote!!.text = mSpannableStringBuilderBuffer
        viewHolder.itemAdditionalNote!!.visibility = View.VISIBLE
    }

    /**
     * Method to track where search query is located inside of a contact's name
     * and change its color.
     *
     * Since a contact has first name and last name, a search query such as "john miller" could mean
     * a lot of things: first name = "john" and last name = "miller" or first name = "john miller"... etc
     * Therefore the query is split at its first space: the first part is matched against the first name
     * view, and the rest (or the entire query, if the first part didn't match) against the second name view.
     * For example, "john miller" will be split into "john" and "miller".
     */
    private fun colorContactNameForQuery(searchQuery: String, firstNameView: TextView, secondNameView: TextView) {
        // Holds the part of the query still to be matched against the second view; it stays the
        // whole query unless query1 matched at the start of the first view.
        var searchQuery = searchQuery

        var query1: String
        var query2: String

        // separate query parts by space character if query contains any
        val indexOfSpace = searchQuery.indexOf(" ")
        // Only a space after the first char splits the query; a leading space or no space leaves
        // query1 and query2 both equal to the whole query. For example, "jo mi" gives "jo" and
        // "mi".
        query1 = if (indexOfSpace > 0) {
            searchQuery.substring(0, indexOfSpace)
        } else {
            searchQuery
        }

        query2 = if (indexOfSpace > 0) {
            searchQuery.substring(query1.length + 1)
        } else {
            searchQuery
        }

        // color query in PL.firstNameView if any
        if (query1.isNotEmpty()) {
            val fromIndex = firstNameView.text.toString()
                .toLowerCase()
                .indexOf(query1.toLowerCase())

            // Only a match at the very start of the first view counts. With the unsplit query
            // "jo", "John" is colored and then "jo" is tried again in the second view, so "Jones"
            // there is colored as well.
            if (0 == fromIndex) {
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(firstNameView.text.toString())
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, fromIndex,
                    fromIndex + query1.length, 0)

                firstNameView.text = mSpannableStringBuilderBuffer

                searchQuery = query2
            }
        } else {
            searchQuery = query2
        }

        // color query string in PL.secondNameView if any
        if (searchQuery.isNotEmpty()) {
            val fromIndex = secondNameView.text.toString()
                .toLowerCase()
                .indexOf(searchQuery.toLowerCase())

            // In the second view a match counts at the start of the text or just after a space, so
            // a word inside a multi-word name can match, but only the first occurrence is checked.
            if (0 == fromIndex
                || fromIndex > 0 && secondNameView.text[fromIndex - 1] == ' '
            ) {
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(secondNameView.text.toString())
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, fromIndex,
                    fromIndex + searchQuery.length, 0)

                secondNameView.text = mSpannableStringBuilderBuffer
            }
        }
    }

    /**
     * A URI avatar skips both the memory cache and the disk cache, so each bind loads the image
     * anew. Without a URI, the item's preloaded bitmap is loaded instead; both paths show
     * default_avatar until the image arrives.
     */
    private fun setAvatarToItemPhoto(
        iPersonListItem: IPersonListItem,
        viewHolder: ContactViewHolder
    ) {
        try {
            if (iPersonListItem.avatarUri != null) {
                GlideApp.with(recyclerView.context!!)
                    .load(iPersonListItem.avatarUri)
                    .placeholder(R.drawable.default_avatar)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(viewHolder.itemPhoto!!)
            } else {
                GlideApp.with(recyclerView.context!!)
                    .load(iPersonListItem.getPreloadedBitmap(recyclerView.context!!))
                    .placeholder(R.drawable.default_avatar)
                    .into(viewHolder.itemPhoto!!)
            }
        } catch (e: IllegalArgumentException) {
            // Glide throws IllegalArgumentException when with() gets the context of a destroyed
            // activity; here it is only logged and the photo is left as it was.
            e.printStackTrace()
        }
    }

    /**
     * Carries the row's content root and the item bound to it when the event fired; both may be
     * null.
     */
    class ClickDescriptor(val view: View?, val item: IPersonListItem?) : Serializable
}
