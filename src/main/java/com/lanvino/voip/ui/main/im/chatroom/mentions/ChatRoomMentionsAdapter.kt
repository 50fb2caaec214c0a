/*
 * Supplies mention suggestions for a chat room, made of the room's member buddies followed by
 * predefined "@" items, as a ListAdapter with its own Filter. A reactive chain merges repository
 * room updates with the currently selected room and maps each room to its member and owner keys.
 * It then picks the matching buddies from the latest buddy list and, on the main thread, stores
 * them and recomputes the visible list. The Filter rebuilds the visible list for typed text and
 * remembers that text, so later room or buddy recomputations apply the same query. setChatRoom
 * drives the chain, and close stops it.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class ChatRoomMentionsAdapter(
    private val context: Context,
    private val settings: Settings,
    private val xmppBuddies: XmppBuddies,
    chatRepo: ChatRepoImpl,
    private val chatRoomApi: ChatRoomApiImpl,
    private val spanForeColor: Int
) : ListAdapter, Filterable {

    /**
     * Rows currently shown, replaced either by the subscription or by publishResults.
     */
    private var mData: List<ChatRoomMentionItem> = emptyList()
    /**
     * Buddies of the selected room, neither sorted nor filtered; sorting happens on every
     * recomputation.
     */
    private var mMembers: List<XmppBuddy> = emptyList()
    private val mDataSetObservable = DataSetObservable()
    private val mFilter = SimpleFilter()
    /**
     * Written by performFiltering and read when the subscription recomputes, so both paths show
     * results for the same query.
     */
    private var mLastFilter: CharSequence? = null
    /**
     * Starts as missing so blockingFirst always returns at once with the current room; serialized
     * because onNext may come from different threads.
     */
    private val chatRoomSubject = BehaviorSubject.createDefault<Optional<ChatRoom>>(Optional.missing()).toSerialized()
    /**
     * Seeded with the buddies present at construction so withLatestFrom has a value for the first
     * room emission.
     */
    private val xmppBuddiesSubject = BehaviorSubject.createDefault<Collection<XmppBuddy>>(xmppBuddies.allBuddies).toSerialized()
    private var subscription: Disposable? = null

    /**
     * Built once on first use, sorted by atText, with a null buddy marking each as an "@" row.
     */
    private val predefinedItems by lazy {
        ChatRoomMentionAtItem.getKnownItems(context)
            .sortedBy { it.atText }
            .map { ChatRoomMentionItem(null, it) }
    }

    /**
     * List updates and removals only refresh the buddy subject; because it feeds withLatestFrom,
     * the new list is used at the next room emission. Presence changes redraw only when that buddy
     * is on screen.
     */
    private val mBuddyCtrlObserver = object : XmppBuddies.IObserver {
        override fun onBuddyListUpdated() = xmppBuddiesSubject.onNext(xmppBuddies.allBuddies)
        override fun onBuddyPresenceChanged(buddy: XmppBuddy?) {
            if (mData.any { it.buddy == buddy }) notifyDataSetChanged()
        }

        override fun onBuddyRemoved(buddy: XmppBuddy?) = xmppBuddiesSubject.onNext(xmppBuddies.allBuddies)
    }

    init {
        // Attached weakly, so the mBuddyCtrlObserver field is what keeps the observer reachable
        // while the adapter lives.
        xmppBuddies.observable.attachWeakObserver(mBuddyCtrlObserver)

        // Room update lists are flattened and kept only when a room's id matches the selected
        // room. They are merged with distinct selections of a new room, reduced to key sets that
        // pass on only when changed, and joined with the newest buddy list.
        subscription = chatRepo.onRoomUpdatedObservable
            .flatMapIterable(RoomListIdentity)
            .filter { chatRoomSubject.blockingFirst().hasValue && chatRoomSubject.blockingFirst().value.id == it.id }
            .mergeWith(chatRoomSubject
                .filter(HasValuePredicate)
                .map(ChatRoomValueMapper)
                .distinctUntilChanged()
            )
            .observeOn(Schedulers.computation())
            .map(MemberKeysMapper)
            .distinctUntilChanged()
            .observeOn(Schedulers.computation())
            .withLatestFrom(
                xmppBuddiesSubject.observeOn(Schedulers.computation()),
                BuddiesByMemberKeys())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Recomputes with the last typed query so a member change does not drop the
                // current filter.
                mMembers = it
                mData = calcDisplayedData(mLastFilter?.toString())
                notifyDataSetChanged()
            }, { CrashInDebug.with(TAG, it) })
    }

    fun setChatRoom(chatRoom: Optional<ChatRoom>) {
        // Compare against the room that was shown before this one
        val previous = chatRoomSubject.blockingFirst()
        chatRoomSubject.onNext(chatRoom)
        // Members are requested only for a present room with a new id; selecting the same room
        // twice asks once, and passing missing requests nothing and leaves the current members in
        // place.
        if(chatRoom.hasValue && (!previous.hasValue || previous.value.id != chatRoom.value.id)) {
            chatRoomApi.requestMembersList(chatRoom.value)
        }
    }

    fun close() {
        // After disposal, room changes no longer update mMembers or mData.
        subscription?.dispose()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when given, which is valid because there is a single view type.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.chat_room_mention_item, parent, false)
        bind(view, getItem(position))
        return view
    }

    private fun bind(view: View, item: ChatRoomMentionItem) {
        val buddyContainer = view.findViewById<View>(R.id.buddy_container)
        val atContainer = view.findViewById<View>(R.id.at_container)

        // A row with a buddy shows the buddy layout; otherwise the row must carry an atItem, which
        // the !! requires.
        item.buddy?.let {
            buddyContainer.visibility = View.VISIBLE
            atContainer.visibility = View.GONE
            bindBuddy(view, it)
        } ?: run {
            buddyContainer.visibility = View.GONE
            atContainer.visibility = View.VISIBLE
            bindAtItem(view, item.atItem!!)
        }
    }

    private fun bindBuddy(view: View, buddy: XmppBuddy) {
        val avatar = view.findViewById<ImageView>(R.id.avatar)
        val nameView = view.findViewById<TextView>(R.id.display_name)
        val presenceImage = view.findViewById<ImageView>(R.id.presence_image)

        // Falls back to the default avatar when the buddy has no bitmap.
        buddy.avatarIcon?.let { avatar.setImageBitmap(it) } ?: avatar.setImageResource(R.drawable.default_avatar)

        nameView.text = buddy.displayName
        presenceImage.setImageResource(buddy.presence.status.iconResourceId)
    }

    private fun bindAtItem(view: View, atItem: ChatRoomMentionAtItem) {
        val textView = view.findViewById<TextView>(R.id.notify_whom_text)
        textView.text = atItem.description

        val atTextView = view.findViewById<TextView>(R.id.at_text)
        atTextView.text = atItem.atText
    }

    override fun isEmpty() = mData.isEmpty()

    override fun getCount() = mData.size

    override fun getItem(position: Int) = mData[position]

    /**
     * Ids are positions, which is why hasStableIds reports false.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun areAllItemsEnabled() = true

    override fun isEnabled(position: Int) = true

    override fun registerDataSetObserver(observer: DataSetObserver?) = mDataSetObservable.registerObserver(observer)

    override fun unregisterDataSetObserver(observer: DataSetObserver?) = mDataSetObservable.unregisterObserver(observer)

    override fun getFilter(): Filter = mFilter

    override fun getViewTypeCount() = 1

    override fun getItemViewType(position: Int) = 0

    override fun hasStableIds() = false

    /**
     * Member rows come first in the contact sort order read from settings on each call, then the
     * predefined items. A null query, or one without a leading "@", yields an empty list.
     */
    private fun calcDisplayedData(filterString: String?): List<ChatRoomMentionItem> {
        return mMembers
            .sortedWith(BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder))))
            .map { ChatRoomMentionItem(it, null) }
            .run { return Companion.filter(this + predefinedItems, filterString) }
    }

    /**
     * Observer callbacks are scheduled as foreground work, so they do not run on the filtering
     * thread.
     */
    private fun notifyDataSetChanged() = ThreadExecutors.scheduleForegroundWork { mDataSetObservable.notifyChanged() }
    private fun notifyDataSetInvalidated() = ThreadExecutors.scheduleForegroundWork { mDataSetObservable.notifyInvalidated() }

    inner class SimpleFilter : Filter() {
        /**
         * On an exception the results keep no values and a count of zero, which publishResults
         * turns into an empty list.
         */
        override fun performFiltering(atSearchString: CharSequence?): FilterResults {
            mLastFilter = atSearchString
            val results = FilterResults()

            try {
                calcDisplayedData(atSearchString?.toString()).let {
                    results.values = it
                    results.count = it.size
                }
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }

            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
            mData = filterResults.values as? List<ChatRoomMentionItem> ?: emptyList()
            notifyDataSetChanged()
        }

        /**
         * For a buddy, the visible text is "@" plus the display name when that name is not blank,
         * and otherwise "@" plus the username from the IM address. The username form is always
         * passed to MentionsSpanner. For an "@" row both values are atText, and anything else
         * gives an empty string.
         */
        override fun convertResultToString(resultValue: Any?): CharSequence {
            return (resultValue as? ChatRoomMentionItem)?.let {
                var displayName = ""
                var atName = ""
                it.buddy?.let { buddy ->
                    displayName = ImpsUtils.getUsernameFromAddress(buddy.imAddress).let { "@$it" }
                    atName = displayName
                    if(!buddy.displayName.isNullOrBlank()) atName = buddy.displayName.let { "@$it" }
                } ?: run {
                    displayName = it.atItem!!.atText
                    atName = displayName
                }

                SpannableStringBuilder().apply {
                    append(atName)
                    MentionsSpanner.setSpans(this, spanForeColor, 0, atName.length, displayName)
                }
            } ?: ""
        }
    }

    companion object {
        private const val TAG = "ChatRoomMentionsAdapter"

        fun filter(list: List<ChatRoomMentionItem>, atSearchString: CharSequence?): List<ChatRoomMentionItem> {
            // For example, "@jo" is matched against every row, while "jo" returns nothing.
            return if (atSearchString != null && atSearchString.startsWith("@")) list.filter { atSearchString.matches(it) } else emptyList()
        }

        /**
         * Case-insensitive prefix test on first name, last name, display name or IM address, such
         * as "jo" against first name "John". If none match and the query has no space,
         * FilterQueryMatcher is tried on the display name.
         */
        private fun XmppBuddy.matches(searchStringWithoutAt: CharSequence) =
            listOf(firstName, lastName, displayName, imAddress)
                .any { it?.startsWith(searchStringWithoutAt, true) == true } || (
                    searchStringWithoutAt.run {
                        contains(' ').not() && FilterQueryMatcher(toString()).isMatch(displayName)
                    }
                )

        private fun ChatRoomMentionAtItem.matches(prefixIncludesAt: CharSequence) =
            atText.startsWith(prefixIncludesAt, true) || description.startsWith(prefixIncludesAt.trim(), true)

        /**
         * Buddies get the query with leading whitespace and the "@" removed, while "@" rows get it
         * as typed.
         */
        private fun CharSequence.matches(item: ChatRoomMentionItem) =
            item.buddy?.matches(this.trimStart().removePrefix("@")) ?: item.atItem!!.matches(this)
    }
}
