/*
 * Shows a conference's participants in three lists: active, invited, and those who have left. It
 * turns taps and menu choices into presenter calls. onCreate builds one adapter per list from what
 * the presenter supplies, and the presenter pushes events between onResume's subscribe and
 * onPause's unsubscribe. onPresenterEvent refreshes the adapters, either whole or row by row, and
 * then updateVisibilities hides any list that is empty. The presenter's moderator status and
 * bridge-mute lock decide which menu items stay, and a buddy picker dialog returns its choice
 * through onNewMessageObject as an invitation.
 */
package com.lanvino.voip.ui.call.vccs

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen

import java.util.ArrayList

/**
 * onCreate reads the injected views right after super.onCreate, so they must already be bound by
 * the time it returns.
 */
@Layout(R.layout.vccs_participant_list_screen)
@Menu(R.menu.participant_list_menu)
class VccsParticipantListScreen : AbstractScreen<VccsParticipantListPresenter>(), VccsParticipantListAdapter.OnParticipantActionClickListener {

    /**
     * Shown instead of the active list whenever that list has no rows.
     */
    @InjectView(R.id.vccs_participants_empty)
    private lateinit var mEmptyListText: TextView

    @InjectView(R.id.vccs_participants_recycler_active)
    private lateinit var mParticipantListActive: RecyclerView

    @InjectView(R.id.vccs_participants_invited)
    private lateinit var mParticipantsInvitedLabel: TextView

    @InjectView(R.id.vccs_participants_recycler_invited)
    private lateinit var mParticipantListInvited: RecyclerView

    /**
     * This label and the recycler below are visible only while the presenter's list of departed
     * participants is non-empty.
     */
    @InjectView(R.id.vccs_participants_left)
    private lateinit var participantsThatHaveLeftLabel: TextView

    @InjectView(R.id.vccs_participants_recycler_left)
    private lateinit var participantsThatHaveLeftRecycler: RecyclerView

    /**
     * Unlike the other two adapters, this one is built from a list rather than a data provider, so
     * a full refresh has to hand it a fresh list through setItems.
     */
    private lateinit var participantsThatHaveLeftAdapter: VccsParticipantListParticipantsThatHaveLeftAdapter
    /**
     * Assigned in onCreate, and every use dereferences it with !!, so presenter events and
     * onDestroy must not arrive before onCreate.
     */
    private var mActiveListAdapter: VccsParticipantListAdapter? = null
    /**
     * Built without the moderator and hide-private-chat flags that the active adapter receives.
     */
    private var mInvitedListAdapter: VccsParticipantListAdapter? = null

    /**
     * Events whose type is not the presenter's Events enum are dropped without logging.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type !is VccsParticipantListPresenter.Events)
            return

        val e = event.type as VccsParticipantListPresenter.Events
        debug("Presenter event logged: $e")

        when (e) {
            VccsParticipantListPresenter.Events.PARTICIPANTS_UPDATED -> {
                // This is a full refresh: both provider-backed adapters re-read their providers,
                // the departed list is replaced, and visibilities are recomputed, since any list
                // may have become empty or non-empty.
                mActiveListAdapter!!.notifyDataChanged()
                mInvitedListAdapter!!.notifyDataChanged()
                participantsThatHaveLeftAdapter.setItems(presenter.getParticipantsThatHaveLeft())
                updateVisibilities()
            }
            VccsParticipantListPresenter.Events.PARTICIPANTS_VOICE_LEVEL_CHANGED -> {
                // The payload is a set of row positions in the active list, and only those rows
                // are redrawn. For example, {0, 3} redraws rows 0 and 3. A null payload throws at
                // !!.
                val data = (event.data as Set<Number>?)!!

                for (el in data) {
                    mActiveListAdapter!!.notifyDataChanged(el.toInt())
                }
            }
            VccsParticipantListPresenter.Events.INVITE_SUCCESS -> toastLong(R.string.tCollab_Error_InviteViaChatSuccess)
            VccsParticipantListPresenter.Events.INVITE_FAIL -> toastLong(R.string.tCollab_Error_InviteViaChatFailure)
            VccsParticipantListPresenter.Events.NETWORK_RECORDING_CHANGED -> {
                // Redraws only the listed active rows, the same way as the voice-level case.
                val data = (event.data as Set<Number>?)!!

                for (el in data) {
                    mActiveListAdapter!!.notifyDataChanged(el.toInt())
                }
            }
            // Unlike PARTICIPANTS_UPDATED, the departed adapter is only notified here; it keeps
            // its current items.
            VccsParticipantListPresenter.Events.CONFERENCE_FINISHED -> {
                mActiveListAdapter!!.notifyDataChanged()
                mInvitedListAdapter!!.notifyDataChanged()
                participantsThatHaveLeftAdapter.notifyDataSetChanged()
                updateVisibilities()
            }
            else -> {
                Log.w(TAG, "onPresenterEvent: Unknown event! $e")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One matcher is shared by the active and invited adapters.
        val participantMatcher = presenter.participantMatcher

        // Setup the screen

        // --- Active list renderer ----------------------------------------------------------------/

        val activeParticipantListRenderer = presenter.getActiveListDataProvider()

        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // The moderator and private-chat flags are read once, at creation; nothing in this class
        // pushes later changes to the adapter.
        mActiveListAdapter = VccsParticipantListAdapter(R.layout.vccs_participant_list_item, activeParticipantListRenderer, participantMatcher).apply {
            setCurrentUserModerator(presenter.isCurrentUserModerator())
            setHidePrivateChat(presenter.hidePrivateChat())
        }

        mParticipantListActive.adapter = mActiveListAdapter
        mParticipantListActive.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        mParticipantListActive.layoutManager = linearLayoutManager

        // The screen registers itself as the listener, so taps on rows land in the on...Click
        // methods below.
        mActiveListAdapter!!.setOnPrivateChatClickListener(this)

        // --- Invited list renderer ---------------------------------------------------------------/

        val invitedParticipantListRenderer = presenter.getInvitedListDataProvider()

        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        mInvitedListAdapter = VccsParticipantListAdapter(R.layout.vccs_participant_list_item, invitedParticipantListRenderer, participantMatcher)

        mInvitedListAdapter!!.setOnPrivateChatClickListener(this)

        mParticipantListInvited.layoutManager = layoutManager
        mParticipantListInvited.adapter = mInvitedListAdapter

        // --- list renderer for Participants That Have Left ---------------------------------------------------------------/

        val linearLayoutManagerThatHaveLeft = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Receives the presenter's list as it stands now; later changes reach it through setItems
        // or notifyDataSetChanged in onPresenterEvent.
        participantsThatHaveLeftAdapter = VccsParticipantListParticipantsThatHaveLeftAdapter(presenter.getParticipantsThatHaveLeft())
        participantsThatHaveLeftRecycler.layoutManager = linearLayoutManagerThatHaveLeft
        participantsThatHaveLeftRecycler.adapter = participantsThatHaveLeftAdapter
    }

    /**
     * Sets the initial visibility before any presenter event has arrived.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        // Show or hide the lists depending on their contents
        updateVisibilities()
    }

    override fun onResume() {
        super.onResume()

        // Pairs with unsubscribe in onPause.
        presenter.subscribe(this)
    }

    override fun onPause(inFinishing: Boolean) {
        super.onPause(inFinishing)

        presenter.unsubscribe()
    }

    /**
     * The active list and the empty text are mutually exclusive. With 0 active items the text is
     * VISIBLE and the list GONE; with 2 items the reverse. The invited label and list toggle
     * together, as do the departed label and list.
     */
    private fun updateVisibilities() {
        val hasActiveParticipants = presenter.getActiveListDataProvider().itemsCount > 0
        val hasInvitedParticipants = presenter.getInvitedListDataProvider().itemsCount > 0

        mEmptyListText.visibility = if (hasActiveParticipants) View.GONE else View.VISIBLE
        mParticipantListActive.visibility = if (hasActiveParticipants) View.VISIBLE else View.GONE

        mParticipantsInvitedLabel.visibility = if (hasInvitedParticipants) View.VISIBLE else View.GONE
        mParticipantListInvited.visibility = if (hasInvitedParticipants) View.VISIBLE else View.GONE

        participantsThatHaveLeftLabel.setVisible(presenter.getParticipantsThatHaveLeft().size > 0)
        participantsThatHaveLeftRecycler.setVisible(presenter.getParticipantsThatHaveLeft().size > 0)
    }

    /**
     * Opens a one-to-one chat in MainActivity. The tapped jid is mapped to a buddy key, and a null
     * or empty key stops here with a toast.
     */
    override fun onPrivateChatClick(view: View, jid: String, index: Int) {
        debug("Requested a private chat with $jid at item index $index")

        val intent = Intent(activity, MainActivity::class.java)
        val participants = ArrayList<String>()

        val buddyKey = presenter.getBuddyKeyForJid(jid)

        if (TextUtils.isEmpty(buddyKey)) {
            toastLong(R.string.tNoActiveXmppAccounts)
            return
        }

        // The single key is wrapped in a list because the BUDDY_IDS extra carries a list of
        // participants.
        participants.add(buddyKey)
        intent.action = "com.lanvino.voip.action.START_CHAT"
        intent.putExtra("CONVERSATION_TYPE", ChatType.XMPP.typeId) // Always XMPP
        intent.putExtra("BUDDY_IDS", participants)

        // The hosting dialog is closed before the chat activity is started.
        dismissScreenHolderDialog()

        activity.startActivity(intent)
    }

    override fun onMuteToggleClick(view: TwoStateImageView, id: Int, newState: Boolean) {
        // newState is passed through unchanged as the mute flag for participant id.
        presenter.muteParticipant(newState, id)
        val state = if (newState) "ON" else "OFF"
        Log.d(TAG, "onMuteToggleClick:Mute clicked on ID = $id, now is: $state")
    }

    override fun onPresenterIconClick(view: View, participant: ParticipantListItemData?) {
        // Acts as a toggle. If the participant is already the designated presenter, the role goes
        // to the host's id; otherwise it goes to this participant. A null participant throws.
        val id = participant!!.id
        presenter.setScreenSharePresenter(if (participant.isDesignated) presenter.getHostParticipantId() else id)
    }

    override fun onAssignVideoFloorClick(view: View, participant: ParticipantListItemData?) {
        // Acts as a toggle. If the participant already holds the video floor, -1 is passed instead
        // of an id; otherwise the participant's id is passed.
        presenter.setVideoFloor(if (participant!!.hasVideoFloor) -1 else participant.id)
    }

    override fun onRemoveParticipantClick(view: View, id: Int) {
        presenter.kickParticipant(id)
    }

    override fun onDestroy(inFinishing: Boolean) {
        super.onDestroy(inFinishing)
        // Only the active adapter's cache is cleared and its listener detached.
        mActiveListAdapter!!.clearCache()
        mActiveListAdapter!!.setOnPrivateChatClickListener(null)
    }

    /**
     * Non-moderators lose all five moderation items. Moderators keep exactly one of lock or
     * unlock, chosen by isLockBridgeMute: when unlocked only the lock item shows, and when locked
     * only unlock shows.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)

        if (!presenter.isCurrentUserModerator()) {
            menu.removeItem(R.id.mi_add_participant)
            menu.removeItem(R.id.mi_unmute_all_participants)
            menu.removeItem(R.id.mi_mute_all_participants)
            menu.removeItem(R.id.mi_unlock_bridge_mute)
            menu.removeItem(R.id.mi_lock_bridge_mute)
        } else {
            if (!presenter.isLockBridgeMute()) {
                menu.removeItem(R.id.mi_unlock_bridge_mute)
            } else {
                menu.removeItem(R.id.mi_lock_bridge_mute)
            }
        }
    }

    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {

        // The picker's result is cast to its Result type, and the chosen buddies are passed on as
        // invitations. Messages from other senders go to the base class.
        if (sender == ECallScreenList.BUDDY_PICKER) {
            val result = message as ChatRoomMembersPickerScreen.Result
            presenter.invitePeople(result.buddies)
        } else {
            super.onNewMessageObject(message, sender)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.mi_add_participant -> {
                // The picker's selection comes back through onNewMessageObject with BUDDY_PICKER
                // as the sender.
                showScreenForResult(ECallScreenList.BUDDY_PICKER)
                return true
            }

            R.id.mi_mute_all_participants -> {
                // Each state-changing item calls invalidateMenu after the presenter call, so the
                // menu is redrawn against the new mute and lock state.
                presenter.toggleMuteAllParticipant(true)
                invalidateMenu()
                return true
            }

            R.id.mi_unmute_all_participants -> {
                presenter.toggleMuteAllParticipant(false)
                invalidateMenu()
                return true
            }

            R.id.mi_lock_bridge_mute -> {
                presenter.toggleLockBridgeMute(true)
                invalidateMenu()
                return true
            }

            R.id.mi_unlock_bridge_mute -> {
                presenter.toggleLockBridgeMute(false)
                invalidateMenu()
                return true
            }

            else -> {
                return super.onMenuItemClick(menuItem)
            }
        }
    }

    /**
     * On tablets the picker opens as a popup anchored under the toolbar's conversation_list_new
     * view, tinted with the toolbar color; toolbar!! throws if there is no toolbar. Otherwise it
     * opens full screen on white.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        return if (whichScreen == ECallScreenList.BUDDY_PICKER) {
            if (isInTabletMode()) {
                val color = Coloring.decodeColor(presenter.getToolbarColor())
                ScreenHolderDialog.builder(activity)
                        .screen(ECallScreenList.BUDDY_PICKER)
                        .anchorView(toolbar!!.findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(color)
                        .backgroundColor(color)
                        .bundle(data)
                        .build()
            } else {
                ScreenHolderDialog.builder(activity)
                        .screen(whichScreen)
                        .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                        .bundle(data)
                        .backgroundColor(Color.WHITE)
                        .build()
            }
        } else {
            super.createDialogForResult(whichScreen, data)
        }
    }

    override fun getPresenterClass(): Class<out VccsParticipantListPresenter> {
        return VccsParticipantListPresenter::class.java
    }

    override fun getTitle(): String {
        return getString(R.string.tCollab_ParticipantsTitle)
    }

    companion object {
        /**
         * Log tag for the Log.w and Log.d calls in this class.
         */
        private val TAG = "VccsParticipantListScreen"
    }
}
