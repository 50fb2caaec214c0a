/*
 * A member picker for a chat room lists buddies in a recycler, filtered by a spinner (all or
 * online only) and by search text typed into a chips view, and shows each selected buddy as a
 * chip. The selection lives in presenter.adapterState.selectedBuddies, which list clicks and chip
 * deletions both change before telling the adapter which key to redraw through
 * selectionStateChangedFor. On first creation onCreate seeds the presenter from the launch bundle;
 * after a saved state it skips that and only restores the scroll position. The IME done action or
 * the done menu item publishes a Result and dismisses the screen, unless nothing is selected.
 */
package com.lanvino.voip.ui.shared.pickers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.google.android.material.snackbar.Snackbar
import com.seraphim.chips.Chip
import com.seraphim.chips.ChipsListener
import com.seraphim.chips.ChipsView

@Layout(R.layout.chat_room_members_picker_screen)
@Menu(R.menu.picker_screen_menu)
class ChatRoomMembersPickerScreen : AbstractScreen<ChatRoomMembersPickerPresenter>() {

    /**
     * Built on first use, when the first chip entry needs a display name.
     */
    private val xmppBuddyNameFormatter by lazy { BriaGraph.createXmppBuddyNameFormatter() }

    @InjectView(R.id.chat_room_members_picker_screen_spinner)
    private lateinit var spinner: AppCompatSpinner

    @InjectView(R.id.chat_room_members_picker_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    @InjectView(R.id.chat_room_members_picker_screen_chips_view)
    private lateinit var chipsView: ChipsView<ChipEntry>

    private lateinit var adapter: ChatRoomMembersPickerAdapter

    /**
     * Attached only after the initial chips are added, and detached while onBuddyClicked edits the
     * chips itself, so its callbacks react only to user edits.
     */
    private val chipsListener = object : ChipsListener<ChipEntry> {
        override fun onTextChanged(text: CharSequence) {
            presenter.setSearchQuery(text.toString())
        }

        override fun onChipAdded(chip: Chip<ChipEntry>) {}

        // A null chip or a chip without an entry is ignored; otherwise the key leaves the shared
        // selection and only that row is refreshed.
        override fun onChipDeleted(chip: Chip<ChipEntry>?) {
            chip?.entry?.let { entry ->
                presenter.adapterState.selectedBuddies.remove(entry.xmppBuddy.key)
                adapter.selectionStateChangedFor(entry.xmppBuddy.key)
            }
        }

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitData()
            }
            // Returns false whether or not it submitted, so the action is never reported as
            // consumed.
            return false
        }
    }

    private val branding : Branding
        get() = BriaGraph.branding

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The bundle must be non-null. SCREEN_STATE is only written by onSaveState, so the
        // presenter is seeded just once and a recreated screen keeps the presenter's existing
        // state.
        if (!bundle!!.containsKey(SCREEN_STATE)) {
            presenter.setOnlineStatusFilter(BuddyAvailability.All)

            // A missing list becomes an empty set of members.
            val buddies: ArrayList<String> = bundle.getStringArrayList(CHAT_ROOM_MEMBERS) ?: arrayListOf()
            presenter.setChatRoomsMembers(buddies.toSet())

            val initialBuddies = bundle.getStringArrayList(INITIALLY_SELECTED_BUDDIES) ?: arrayListOf()
            presenter.setSelectedBuddies(initialBuddies)

            presenter.setSearchQuery("")
        }

        SpinnerUtils.populateSpinner(spinner, arrayOf(getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies)))

        // Positions must match the order of the two labels passed to populateSpinner above: All is
        // 0 and Online is 1.
        val filterTypeIdx = when (presenter.getBuddyAvailability()) {
            BuddyAvailability.All -> 0
            BuddyAvailability.Online -> 1
        }
        // Selecting only when the index is in range and differs avoids setting a position the
        // spinner already shows.
        if (filterTypeIdx in 0 until spinner.adapter.count && filterTypeIdx != spinner.selectedItemPosition) {
            spinner.setSelection(filterTypeIdx)
        }

        SpinnerUtils.setSpinnerListener(spinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Any position other than 0 or 1 falls back to All.
                val onlineStatusFilterType = when (position) {
                    0 -> BuddyAvailability.All
                    1 -> BuddyAvailability.Online
                    else -> BuddyAvailability.All
                }

                presenter.setOnlineStatusFilter(onlineStatusFilterType)
            }
        })

        MultiStateViewHelper.setBriaTheme(recycler)
        with(chipsView) {
            setMode(ChipsView.Mode.ONLY_SUGGESTIONS)
            setHint(R.string.tSearch)
            setText(presenter.getSearchQuery())
            // Chips are rebuilt from the presenter's selection before the listener is set, so
            // these additions trigger no callbacks.
            presenter.selectedBuddies.forEach { buddyKey -> addChip(createChipEntry(buddyKey)) }
            setChipsListener(chipsListener)
        }
        recycler.layoutManager = PatchedLinearLayoutManager(activity)

        adapter = ChatRoomMembersPickerAdapter(presenter.adapterState, presenter.dataFlowable, this::onBuddyClicked, this.branding)
        recycler.adapter = adapter
        // On first creation there is no saved recycler state, so a null value is passed.
        recycler.layoutManager?.onRestoreInstanceState(bundle.getParcelable(RECYCLER_STATE))
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The adapter's subscriptions and the indexer visibility updates share the start/stop
        // disposables, so both stop with the screen.
        adapter.onStart(mStartStopDisposables)
        presenter.isIndexerVisible().subscribeOnStart(mStartStopDisposables) { recycler.alphabetIndexerVisibility = it }
    }

    private fun onBuddyClicked(baseItem: ChatRoomMembersPickerPresenter.Item.Buddy) {
        // When offline, a snackbar is shown and the selection is left unchanged.
        if (!presenter.isNetworkAvailable()) {
            Snackbar.make(layout, R.string.tNoInternetConnection, Snackbar.LENGTH_SHORT).show()
            return
        }

        val entry = createChipEntry(baseItem.buddy)
        // With the listener detached, removing a chip here cannot run onChipDeleted and remove the
        // key a second time. The listener is reattached after the adapter is notified.
        chipsView.setChipsListener(null)
        val selectedBuddies = presenter.adapterState.selectedBuddies

        // Acts as a toggle: an unselected buddy is added as a chip and the search text and query
        // are cleared; a selected one is removed.
        if (!selectedBuddies.contains(baseItem.buddyKey)) {
            selectedBuddies.add(baseItem.buddyKey)
            chipsView.addChip(entry)
            chipsView.text = ""
            presenter.setSearchQuery("")
        } else {
            selectedBuddies.remove(baseItem.buddyKey)
            // A new entry still finds the existing chip, because ChipEntry is a data class whose
            // equality uses only the key.
            chipsView.removeChipBy(entry)
        }

        adapter.selectionStateChangedFor(baseItem.buddyKey)
        chipsView.setChipsListener(chipsListener)
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // Marks that the presenter state has already been initialized
        stateBundle.putString(SCREEN_STATE, "x")
        // Only the scroll position is saved here; the selection and filters stay in the presenter.
        stateBundle.putParcelable(RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    override fun getPresenterClass(): Class<out ChatRoomMembersPickerPresenter> =
            ChatRoomMembersPickerPresenter::class.java

    override fun getTitle(): String {
        return activity.getString(R.string.tAddMembers)
    }

    override fun onPresenterEvent(e: PresenterEvent) {
        // No presenter event is handled yet; every type falls into the empty branch.
        when (e.type as ChatRoomMembersPickerPresenter.Event) {
            else -> {}
        }
    }

    /**
     * Fills both lateinit fields, which ChipEntry needs before the chips view asks for its name or
     * bitmap.
     */
    private fun createChipEntry(xmppBuddy: XmppBuddy): ChipEntry {
        return ChipEntry(xmppBuddy.key).also {
            it.xmppBuddy = xmppBuddy
            it.buddyDisplayName = xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean = when(menuItem.itemId) {
        R.id.picker_screen_menu_item_done -> {
            submitData()
            true
        }
        else -> super.onMenuItemClick(menuItem)
    }


    /**
     * An empty selection shows a snackbar and keeps the screen open.
     */
    private fun submitData() {
        if (presenter.adapterState.selectedBuddies.isEmpty()) {
            Snackbar.make(layout, R.string.tPleaseSelectAContact, Snackbar.LENGTH_SHORT).show()
            return
        }

        // Reads the selected buddies as XmppBuddy objects from the presenter, not the raw keys in
        // adapterState.
        val buddies = presenter.selectedBuddies

        publishResultObject(Result(buddies))
        dismissScreenHolderDialog()
    }


    class Result(val buddies: List<XmppBuddy>)

    /**
     * Two entries with the same key are equal even if their buddy or name differ; that equality is
     * what lets removeChipBy find a chip.
     */
    data class ChipEntry(val key: XmppChatParticipantKey) : com.seraphim.chips.ChipEntry {
        lateinit var xmppBuddy: XmppBuddy
        lateinit var buddyDisplayName : String
        override fun getDisplayName(): String {
            return buddyDisplayName
        }

        override fun getPreloadedBitmap(context: Context?): Bitmap? {
            return xmppBuddy.avatarIcon
        }

        override fun getAvatarUri(): Uri? = null
    }

    companion object {
        /**
         * Bundle keys a caller uses to pass the existing members and the preselected buddies as
         * string lists.
         */
        const val INITIALLY_SELECTED_BUDDIES = "INITIALLY_SELECTED_BUDDIES"
        const val CHAT_ROOM_MEMBERS = "CHAT_ROOM_MEMBERS"

        /**
         * Only the presence of this key matters; onSaveState stores an arbitrary value under it.
         */
        private const val SCREEN_STATE = "ChatRoomMembersPickerScreenSCREEN_STATE"
        private const val RECYCLER_STATE = "ChatRoomMembersPickerScreenRECYCLER_STATE"
    }
}
