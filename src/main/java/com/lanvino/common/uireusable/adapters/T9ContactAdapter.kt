/*
 * Binds smart-dial search results to contact rows in a RecyclerView, showing photo, presence icon
 * and display name. While a search query is active it also shows a note line made of a type label
 * and the number, with the matched characters highlighted. onUpdateNeeded drives each row, calling
 * fillAdditionalQueryInfo, which writes the note through populateAdditionalNoteField. Based on the
 * match type it then highlights either the name or the number in the note, shifting the number
 * highlight by the prefix length the note step returned. A row background override and its
 * contrast text color are shared state set from outside, and multi-window mode switches the view
 * type and drops the label.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.drawable.ColorDrawable
import android.provider.ContactsContract
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.contacts.local.provider.ContactQueries.T9Query
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uireusable.dataprovider.T9DataProvider
import com.lanvino.common.uireusable.dataprovider.T9DataProviderFun
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.t9.SmartDialMatchPosition
import com.lanvino.common.util.t9.SmartDialNameMatcher
import com.lanvino.common.util.t9.T9ListItem

class T9ContactAdapter(recyclerView: RecyclerView) : AbstractContactAdapter<T9ListItem>(recyclerView, null) {
    private val TAG = "T9ContactAdapter"
    private val ADDITIONAL_NOTE_COLUMN = ": "

    /**
     * 0 means no override, because every check below treats 0 as unset, so a fully transparent
     * background cannot be forced this way.
     */
    private var mViewHolderBackgroundColor = 0
    /**
     * Text color for the name and note lines, first derived from the ColorPhoneNumberBackground
     * setting and then recomputed from any override background.
     */
    private var mContrastColor: Int
    private var mMultiWindowMode = false

    init {
        mContrastColor = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorPhoneNumberBackground)))
    }

    override fun onNewViewHolderReady(viewHolder: ContactViewHolder, viewType: Int) {
        super.onNewViewHolderReady(viewHolder, viewType)
        // Applying the override when the holder is created means onUpdateNeeded only has to repair
        // recycled rows whose background drifted.
        if (mViewHolderBackgroundColor != 0) {
            viewHolder.getContent().setBackgroundColor(mViewHolderBackgroundColor)
        }
        // The secondary name line is never filled by this adapter, so it is cleared once here.
        viewHolder.itemName2.setText("")

        // setting textview to show just single text line instead of 2+ ie. for very long description
        viewHolder.itemAdditionalNote.setSingleLine()
    }

    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {
        // Without a data provider there is nothing to bind, and the row keeps its previous
        // content.
        if (advancedDataProvider == null) {
            return
        }
        try {
            val drawable = viewHolder.getContent().background
            // The cast assumes the content background is a ColorDrawable, so another drawable type
            // or a null background throws and lands in the catch instead of crashing binding.
            if (mViewHolderBackgroundColor != 0 && (drawable as ColorDrawable).color != mViewHolderBackgroundColor) {
                viewHolder.getContent().setBackgroundColor(mViewHolderBackgroundColor)
            }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, "onUpdateNeeded(): Background color of ViewHolder missing, somehow.", e)
        }

        // get current contact
        val currentContact = advancedDataProvider!!.getItemAt(position)
        // An in-memory bitmap is used directly; otherwise Glide loads imageUri and shows the
        // default avatar while it loads.
        val imageBitmap = currentContact.imageBitmap
        if (imageBitmap != null) {
            viewHolder.itemPhoto.setImageBitmap(imageBitmap)
        } else {
            GlideApp.with(viewHolder.itemPhoto.context).load(currentContact.imageUri)
                .placeholder(R.drawable.default_avatar).into(viewHolder.itemPhoto)
        }
        if (currentContact.presenceStatus != null) {
            viewHolder.itemAdditionalIcon.setImageResource(currentContact.presenceStatus!!.iconResourceId)
        } else {
            // Cleared explicitly so a recycled row does not keep the previous contact's presence
            // icon.
            viewHolder.itemAdditionalIcon.setImageDrawable(null)
        }
        viewHolder.itemName1.text = currentContact.displayName
        viewHolder.itemName1.setTextColor(mContrastColor)
        viewHolder.itemAdditionalNote.setTextColor(mContrastColor)
        val q = advancedDataProvider!!.searchQuery
        // The note line appears only while searching; with an empty query it is hidden and no
        // highlighting runs.
        if (q.isNotEmpty()) {
            fillAdditionalQueryInfo(viewHolder, currentContact)
        } else {
            viewHolder.itemAdditionalNote.visibility = View.GONE
        }
    }

    /**
     * No refresh is triggered, so rows already bound keep their old colors until they are rebound.
     */
    fun setViewHolderBackgroundColor(@ColorInt value: Int) {
        mViewHolderBackgroundColor = value
        mContrastColor = Coloring.getContrastColor(value)
    }


    fun setMultiWindowMode(enabled: Boolean) {
        // Notifying only on a real change avoids rebinding every row when the mode is set again to
        // its current value.
        if (mMultiWindowMode != enabled) {
            mMultiWindowMode = enabled
            notifyDataChanged()
        }
    }

    /**
     * Every position gets the same type, and RecyclerView never reuses a holder across types, so
     * rows created in one mode are not recycled into the other.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mMultiWindowMode) {
            1
        } else {
            0
        }
    }

    private fun fillAdditionalQueryInfo(
        viewHolder: ContactViewHolder,
        item: T9ListItem
    ) {
        // The returned length lets the number highlight skip past the "Label: " part of the note.
        val prefixLength: Int = populateAdditionalNoteField(viewHolder, item)
        val matchType: Int = item.matchType
        // Any other match type leaves both the name and the note unhighlighted.
        if (matchType == T9Query.MATCH_TYPE_BY_NAME) {
            colorT9Match(viewHolder, item)
        } else if (matchType == T9Query.MATCH_TYPE_BY_NUMBER || matchType == T9Query.MATCH_TYPE_BY_SOFTPHONE) {
            colorNumberMatch(viewHolder, item, prefixLength)
        }
    }

    private fun populateAdditionalNoteField(
        viewHolder: ContactViewHolder,
        t9ListItem: T9ListItem
    ): Int {
        // Needed because an earlier bind with an empty query may have hidden the note.
        if (viewHolder.itemAdditionalNote.visibility != View.VISIBLE) {
            viewHolder.itemAdditionalNote.visibility = View.VISIBLE
        }
        var labelText = ""
        // In multi-window mode the label stays empty, so the note is just the number and the
        // prefix length is 0.
        if (!mMultiWindowMode) {
            val matchType: Int = t9ListItem.matchType
            if (matchType == T9Query.MATCH_TYPE_BY_NAME || matchType == T9Query.MATCH_TYPE_BY_NUMBER) {
                when {
                    // softphone number
                    t9ListItem.numberType == -1 -> labelText =
                        viewHolder.itemAdditionalNote.context.getString(R.string.tPhoneTypeSoftphone)
                    // SIP address
                    t9ListItem.numberType == -2 -> labelText =
                        viewHolder.itemAdditionalNote.context.getString(R.string.tSipAddressLabel)
                    else -> {
                        // For a custom type the label is the subtypeLabel of the first stored
                        // phone whose number equals this one exactly; a null label, no match or a
                        // lookup failure leaves it empty for the fallback below.
                        if (t9ListItem.numberType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            try {
                                val contact = BriaGraph.getContactById(t9ListItem.contactId)
                                val phones = contact?.phones ?: emptyList()
                                val subtypeLabels = mutableListOf<String?>()
                                phones.filter {
                                    t9ListItem.number == it.number
                                }.forEach {
                                    subtypeLabels.add(it.subtypeLabel)
                                }
                                labelText = subtypeLabels.firstOrNull() ?: ""
                            } catch (e: Exception) {
                                CrashInDebug.with(TAG, e)
                            }
                        }
                        // Negative types other than -1 and -2 are decoded as vCard types, and any
                        // colon is stripped so it does not double the ": " separator.
                        if (t9ListItem.numberType < 0) {
                            labelText = T9DataProviderFun.decodeVCardNumberType(t9ListItem.numberType).getName(viewHolder.itemAdditionalNote.context)
                                .replace(":", "")
                        }
                        if (labelText.isEmpty()) {
                            // Fallback to the platform's standard label for the number type when
                            // nothing above produced text.
                            labelText =
                                ContactsContract.CommonDataKinds.Phone.getTypeLabel(viewHolder.itemAdditionalNote.context.resources, t9ListItem.numberType, "")
                                    as String
                        }
                    }
                }
            } else if (matchType == T9Query.MATCH_TYPE_BY_SOFTPHONE) {
                labelText = viewHolder.itemAdditionalNote.context.getString(R.string.tPhoneTypeSoftphone)
            } else if (ClientConfig.get().isDebugMode) {
                throw RuntimeException("Invalid T9 number match state.")
            }
        }
        // Example: label "Mobile" and number "5551234" give "Mobile: 5551234" and a returned
        // prefix of 6 + 2 = 8; an empty label gives the bare number and 0.
        var noteText = labelText
        if (labelText.isEmpty()) {
            noteText = t9ListItem.number
        } else {
            noteText += ADDITIONAL_NOTE_COLUMN + t9ListItem.number
        }
        viewHolder.itemAdditionalNote.text = noteText
        return if (!labelText.isEmpty()) labelText.length + ADDITIONAL_NOTE_COLUMN.length else 0
    }

    @SuppressWarnings("ConstantConditions")
    private fun colorT9Match(
        viewHolder: ContactViewHolder, t9ListItem: T9ListItem
    ) {
        // Reads back the display name onUpdateNeeded set just before, so spans are laid over the
        // same text.
        var nameString = viewHolder.itemName1.text.toString()
        val t9DataProvider = advancedDataProvider as T9DataProvider?
        if (t9DataProvider != null) {
            if (t9DataProvider.smartDialNameMatcher != null) {
                val smartDialNameMatcher: SmartDialNameMatcher = t9DataProvider.smartDialNameMatcher!!
                // Name matches are looked up by contact id alone; with no entry the loop is
                // skipped and the plain name is reassigned.
                val matchPositions = smartDialNameMatcher.smartDialMatchPositions[t9ListItem.contactId]
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(nameString)
                val size: Int = if (matchPositions != null) matchPositions.size else 0
                // The first match reuses the shared span, and later ones get new spans because
                // setting the same span object again would only move it rather than add a second
                // highlight.
                for (i in 0 until size) {
                    val matchPos: SmartDialMatchPosition? = matchPositions?.get(i)
                    if (i > 0) {
                        mSpannableStringBuilderBuffer.setSpan(
                            ForegroundColorSpan(mHighlightColor),
                            matchPos!!.start,
                            matchPos.end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } else {
                        //Must be the 1st match
                        mSpannableStringBuilderBuffer.setSpan(
                            mForegroundColorSpan,
                            matchPos!!.start,
                            matchPos.end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                viewHolder.itemName1.text = mSpannableStringBuilderBuffer
            }
        }
    }

    private fun colorNumberMatch(
        viewHolder: ContactViewHolder, t9ListItem: T9ListItem, additionalNotePrefixLength: Int
    ) {

        val t9DataProvider = advancedDataProvider as T9DataProvider?
        if (t9DataProvider != null) {
            if (t9DataProvider.smartDialNameMatcher != null) {
                val smartDialNameMatcher: SmartDialNameMatcher = t9DataProvider.smartDialNameMatcher!!
                val matchPositions =
                    smartDialNameMatcher.smartDialMatchPositions["${t9ListItem.contactId}_${t9ListItem.number}"]
                if (matchPositions != null && matchPositions[0] != null) {
                    val pos: SmartDialMatchPosition = matchPositions[0]
                    // Example: with prefix 8 and a match at 0..3 in the number, the span covers
                    // 8..11 of "Mobile: 5551234", which is "555".
                    val start = pos.start + additionalNotePrefixLength
                    val end = pos.end + additionalNotePrefixLength
                    mSpannableStringBuilderBuffer.clear()
                    // The shared buffer is cleared and refilled from the note text just written,
                    // dropping spans left from the previous row.
                    mSpannableStringBuilderBuffer.append(viewHolder.itemAdditionalNote.text.toString())
                    mSpannableStringBuilderBuffer.setSpan(
                        mForegroundColorSpan,
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    viewHolder.itemAdditionalNote.text = mSpannableStringBuilderBuffer
                }
            }
        }
    }
}
