/*
 * A RecyclerView adapter that renders presenter ListData as contact rows, an empty row or a
 * loading row, picked by item type, and serves as a SectionIndexer over the list's sections. It
 * starts from cached data. Once onStart is called, it replaces that data with each dataFlowable
 * emission and refreshes rows when SipBuddies reports presence or buddy-list changes, passing each
 * subscription the given CompositeDisposable. Contact rows show a Glide-loaded avatar, a presence
 * icon, the name and a note, with query matches colored for filtered items. On tablets, the shared
 * State holds the selected contact id, which clicks update and binding reads to color the row
 * background.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class ContactTabAdapter(
    cachedData: ContactTabPresenter.ListData,
    private val dataFlowable: Flowable<ContactTabPresenter.ListData>,
    private val branding: Branding,
    private val sipBuddies: SipBuddies,
    private val onContactClicked: (ContactTabPresenter.Item.WithContact) -> Unit,
    private val onContactLongClicked: (View, ContactTabPresenter.Item.WithContact) -> Unit,
    private val state: State,

) : RecyclerView.Adapter<ContactTabAdapter.ViewHolder>(), SectionIndexer {

    companion object {
        /**
         * Buddy-list updates are debounced with this window, so a burst triggers a single full
         * refresh only after 500 ms without new updates.
         */
        private const val DEBOUNCE_TIME_MS = 500L
    }

    /**
     * The current list, replaced whole by each dataFlowable emission and read by getItemCount,
     * binding, view types and section lookups.
     */
    private var data: ContactTabPresenter.ListData = cachedData

    fun onStart(startStopDisposables: CompositeDisposable) {
        sipBuddies.buddyPresenceChangedFlowable.subscribeOnStart(startStopDisposables) { updatedBuddy ->
            with(data.items.filterIsInstance<ContactTabPresenter.Item.WithContact>()
                .indexOfFirst { it.contactId == updatedBuddy.contactId }) {
                // indexOfFirst gives -1 when no contact item has the updated buddy's contactId,
                // and the presence change is then ignored.
                if (this >= 0) {
                    notifyItemChanged(this)
                }
            }
        }

        // A buddy-list change can affect the presence shown on any row, so every row is redrawn
        // rather than a single position.
        sipBuddies.buddyListUpdatedFlowable.debounce(DEBOUNCE_TIME_MS, TimeUnit.MILLISECONDS, Schedulers.computation()).subscribeOnStart(startStopDisposables) {
            notifyDataSetChanged()
        }

        dataFlowable
            .subscribeOnStart(startStopDisposables) {
                // The new list is stored before notifying, so the counts and binds triggered by
                // the notification read it.
                this.data = it
                notifyDataSetChanged()
            }
    }

    override fun getItemCount() = data.items.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = data.items[position]
        // Only contact rows need per-position binding, because empty and loading rows are fully
        // set up when their holders are created.
        when (item) {
            is ContactTabPresenter.Item.WithContact -> bind(item, viewHolder as ViewHolder.WithContact)
            ContactTabPresenter.Item.EmptyItem -> {}
            ContactTabPresenter.Item.LoadingItem -> {}
        }
    }

    private fun bind(item: ContactTabPresenter.Item.WithContact, viewHolder: ViewHolder.WithContact) {
        // The click listeners are attached once per holder in createWithContact and read this
        // field at click time, so a reused holder acts on the item it currently shows.
        viewHolder.item = item

        // A Filtered item wraps an Unfiltered one, so the contact id, avatar, display name and
        // presence always come from the unfiltered item. The avatar skips Glide's memory and disk
        // caches, so each bind reloads it from avatarUri.
        val unfilteredItem = when (item) {
            is ContactTabPresenter.Item.WithContact.Unfiltered -> item
            is ContactTabPresenter.Item.WithContact.Filtered -> item.unfiltered
        }

        // On phones this branch is skipped and the background is never changed here.
        if (AndroidUtils.Screen.isTablet(viewHolder.itemView.context)) {
            if (state.selectedContactId == unfilteredItem.contactId) {
                viewHolder.itemView.setBackgroundColor(branding.selectionColor.value)
            } else {
                viewHolder.itemView.setBackgroundColor(Color.WHITE)
            }
        }

        // Avatar
        viewHolder.avatar.getGlideSafe()
            .load(unfilteredItem.avatarUri)
            .placeholder(R.drawable.default_avatar)
            .fallback(R.drawable.default_avatar)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(viewHolder.avatar)

        // Presence
        val sipBuddy = sipBuddies.getSipBuddyByContactId(unfilteredItem.contactId)
        // Contacts without a SIP buddy get no presence icon. When a buddy exists, the content
        // description comes from the same status as the icon.
        if (sipBuddy.hasValue) {
            viewHolder.presenceIcon.setVisible(true)
            viewHolder.presenceIcon.setImageResource(sipBuddy.value.presence.status.iconResourceId)
            viewHolder.presenceIcon.contentDescription = viewHolder.presenceIcon.context.getString(sipBuddy.value.presence.status.stringResource)
        } else {
            viewHolder.presenceIcon.setVisible(false)
        }

        // Name
        viewHolder.name.text = when (item) {
            is ContactTabPresenter.Item.WithContact.Unfiltered -> item.nameForDisplay
            is ContactTabPresenter.Item.WithContact.Filtered -> SpannableString(item.unfiltered.nameForDisplay)
                .let { data.queryFilter.colorizeMatches(it, data.queryTokens) }
        }

        // Additional note (presence or matched)
        when (item) {
            is ContactTabPresenter.Item.WithContact.Unfiltered -> {
                // Unfiltered rows show the buddy's note, and the view is hidden when there is no
                // buddy or the note is null or empty.
                val note = sipBuddy.asNullable()?.getNote(viewHolder.additionalNote.context)
                viewHolder.additionalNote.text = note
                viewHolder.additionalNote.setVisible(!note.isNullOrEmpty())
            }
            is ContactTabPresenter.Item.WithContact.Filtered ->
                if (item.matchedData.isNullOrEmpty()) {
                    viewHolder.additionalNote.setVisible(false)
                } else {
                    viewHolder.additionalNote.setVisible(true)
                    // The note reads as the item's prefix, then ": ", then matchedData with the
                    // query tokens colored.
                    val note: CharSequence = SpannableStringBuilder().apply {
                        append(item.prefix)
                        append(": ")
                        append(
                            data.queryFilter.colorizeMatches(item.matchedData, data.queryTokens)
                        )
                    }
                    viewHolder.additionalNote.text = note
                }
        }

    }

    /**
     * The three SectionIndexer methods delegate to data.sections, so fast scrolling always follows
     * the current list.
     */
    override fun getSections() = data.sections.sections

    override fun getPositionForSection(sectionIndex: Int) = data.sections.getPositionForSection(sectionIndex)

    override fun getSectionForPosition(position: Int) = data.sections.getSectionForPosition(position)

    /**
     * Layout ids double as view types, which lets onCreateViewHolder inflate the view type
     * directly and choose the matching holder.
     */
    override fun getItemViewType(position: Int) = when (data.items[position]) {
        is ContactTabPresenter.Item.WithContact -> R.layout.contact_tab_item
        ContactTabPresenter.Item.EmptyItem -> R.layout.recycler_no_data_item
        ContactTabPresenter.Item.LoadingItem -> R.layout.recycler_loading_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, viewType)
        return when (viewType) {
            R.layout.contact_tab_item -> createWithContact(view)
            R.layout.recycler_loading_item -> createLoading(view)
            R.layout.recycler_no_data_item -> createEmpty(view)
            else -> createEmpty(view) // fallback
        }
    }

    /**
     * Because the listeners live on the holder, binding only has to set item.
     */
    private fun createWithContact(view: View) = ViewHolder.WithContact(view).also { contact ->
        view.onLongClick { onContactLongClicked(it, contact.item) }
        view.onClick {
            onContactClicked(contact.item)
            if (AndroidUtils.Screen.isTablet(view.context)) {
                // On tablets the selection is recorded in the shared State and every row is
                // redrawn, so the old row drops the highlight and the new one gains it.
                state.selectedContactId = contact.item.contactId
                notifyDataSetChanged()
            }
        }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
    }

    private fun createEmpty(view: View) = ViewHolder.Empty(view).also {
        // The empty message is set once here, since binding does nothing for empty items.
        it.text.apply { setText(R.string.tContactsEmpty) }
    }

    private fun createLoading(view: View) = ViewHolder.Loading(view).also {
        branding.colorProgressBar(it.progress, ESetting.ColorBrandTint)
    }

    /**
     * A mutable holder supplied by the caller and written by this adapter on tablet clicks, so the
     * selection is visible outside the adapter.
     */
    class State(var selectedContactId: String)

    sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class WithContact(itemView: View) : ViewHolder(itemView) {
            /**
             * lateinit: assigned in bind before the row is shown and read by the click listeners.
             */
            lateinit var item: ContactTabPresenter.Item.WithContact
            var presenceIcon: ImageView = itemView.findViewById(R.id.contact_tab_item_presence)
            var avatar: ImageView = itemView.findViewById(R.id.contact_tab_item_avatar)
            var name: TextView = itemView.findViewById(R.id.contact_tab_item_name)
            var additionalNote: TextView = itemView.findViewById(R.id.contact_tab_item_presence_note)
        }

        class Empty(itemView: View) : ViewHolder(itemView) {
            var text: TextView = itemView.findViewById(R.id.recycler_no_data_item_text)
        }

        class Loading(itemView: View) : ViewHolder(itemView) {
            var progress: ProgressBar = itemView.findViewById(R.id.recycler_loading_item_progress)
        }

    }
}
