/*
 * Binds conference participant rows to view holders and shows different controls for moderators
 * and for regular participants. onUpdateNeeded reads each row from the data provider and asks the
 * ParticipantMatcher for a resolved display name and photo. If no match is cached yet, it asks the
 * matcher to load one. The match later arrives through onParticipantMatched, which refreshes the
 * initials and rebinds the list. Row state lives in two places: an initials cache keyed by adapter
 * position and a set of expanded rows keyed by the item's hash code. Every click is forwarded to
 * the single OnParticipantActionClickListener, and only while one is set.
 */
package com.lanvino.voip.ui.call.vccs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.BlinkImageView
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.counterpath.sdk.pb.VccsConference

/**
 * A null matcher makes the init block throw. A null provider is allowed, and in that case
 * onUpdateNeeded only logs and returns.
 */
class VccsParticipantListAdapter(
    layoutId: Int,
    provider: ISimpleDataProvider<ParticipantListItemData?>?,
    matcher: ParticipantMatcher?
) : AbstractRecyclerAdapter<ParticipantListItemData?, VccsParticipantListAdapter.ParticipantViewHolder>(layoutId),
    OnParticipantMatchedListener {
    /**
     * Each callback runs only from a click listener attached in onUpdateNeeded, and only when a
     * listener has been set.
     */
    interface OnParticipantActionClickListener {
        fun onPresenterIconClick(view: View, participant: ParticipantListItemData?)
        fun onAssignVideoFloorClick(view: View, participant: ParticipantListItemData?)
        /**
         * id is the row's data.id, not the hash code used for the expanded state.
         */
        fun onRemoveParticipantClick(view: View, id: Int)
        /**
         * newState is the button's isActive value read when the click listener runs.
         */
        fun onMuteToggleClick(view: TwoStateImageView, id: Int, newState: Boolean)
        /**
         * index is the adapter position captured when the row was last bound.
         */
        fun onPrivateChatClick(view: View, jid: String, index: Int)
    }

    /**
     * Looks up every child view once per inflated layout, so the layout passed as layoutId must
     * contain all of these ids.
     */
    inner class ParticipantViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.vccs_part_item_name)
        val label: TextView = itemView.findViewById(R.id.vccs_part_item_label)
        val initials: TextView = itemView.findViewById(R.id.vccs_part_item_initials)
        val avatar: ImageView = itemView.findViewById(R.id.vccs_part_item_avatar)
        val privateChat: ImageView = itemView.findViewById(R.id.vccs_part_item_private_im)
        val presenter: ImageView = itemView.findViewById(R.id.vccs_part_item_icon_presenter)
        val voiceActivity: ImageView = itemView.findViewById(R.id.vccs_part_item_voice_activity)
        val arrowMore: ImageView = itemView.findViewById(R.id.vccs_part_item_arrow_more)
        val hostOptionsPanel: ViewGroup = itemView.findViewById(R.id.vccs_part_item_options_more)
        val muteState: TwoStateImageView = itemView.findViewById(R.id.vccs_part_item_mute_state)
        val recordingView: ViewGroup = itemView.findViewById(R.id.vccs_part_item_recording)
        val recording: BlinkImageView = itemView.findViewById(R.id.vccs_part_item_recording_image)
        val networkRecording: ImageView = itemView.findViewById(R.id.vccs_part_item_recording_icon_outer)
        val hostPresenter: ImageView = itemView.findViewById(R.id.vccs_part_item_options_more_participant)
        val hostIm: ImageView = itemView.findViewById(R.id.vccs_part_item_options_more_im)
        val hostVideoFloor: ImageView = itemView.findViewById(R.id.vccs_part_item_options_more_video)
        val hostRemoveParticipant: ImageView =
            itemView.findViewById(R.id.vccs_part_item_options_more_remove)
    }

    /**
     * Assigned in the init block, which also registers this adapter as the matcher's listener.
     */
    private val mMatcher: ParticipantMatcher?
    private val mInitialsCache = SparseArray<String>()
    /**
     * Hash codes of rows whose host options panel is expanded, so the expanded state survives view
     * recycling and position changes.
     */
    private val mOpenedItems = HashSet<Int>()
    private var mIsCurrentUserModerator = false
    /**
     * Affects only the non-moderator private chat icon and triggers no refresh, so a change shows
     * at the next bind.
     */
    private var mHidePrivateChat = false
    private var mItemActionListener: OnParticipantActionClickListener? = null
    fun setCurrentUserModerator(isModerator: Boolean) {
        mIsCurrentUserModerator = isModerator
        // Options are different for moderator and participant,
        // so the already shown items are refreshed
        if (mViewHolders.size() != 0) {
            // mViewHolders belongs to the base adapter; if it is empty, there are no rows on
            // screen to redraw.
            notifyDataChanged()
        }
    }

    fun setHidePrivateChat(hidden: Boolean) {
        mHidePrivateChat = hidden
    }

    /**
     * The listener receives every row action, not only private chat clicks.
     */
    fun setOnPrivateChatClickListener(listener: OnParticipantActionClickListener?) {
        mItemActionListener = listener
    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ParticipantViewHolder {
        return ParticipantViewHolder(inflatedView)
    }

    /**
     * Runs once for each newly created holder, so the styling here persists across every later
     * bind of that holder.
     */
    override fun onNewViewHolderReady(viewHolder: ParticipantViewHolder, viewType: Int) {
        Log.d(TAG, "Recoloring the item view")
        // content must be non-null and attached to a ViewGroup parent, otherwise the !! or the
        // cast throws.
        val itemView = viewHolder.content
        // Set up the background for the item
        itemView!!.setBackground(null)
        (itemView.parent as ViewGroup).setBackgroundColor(Color.TRANSPARENT)
        val coloring: Coloring = BriaGraph.coloring
        // Set up the icons colors for the item
        viewHolder.avatar.setImageDrawable(coloring.colorDrawable(viewHolder.avatar.drawable, 0xffcccccc.toInt()))
        viewHolder.voiceActivity.setImageDrawable(
            coloring.colorDrawable(
                viewHolder.voiceActivity.drawable,
                0xffcccccc.toInt()
            )
        )
        // Set up the alpha for label
        viewHolder.label.alpha = 0.6f
        // The brand color is decoded from settings; two separate drawables are created so the two
        // views do not share one drawable's state.
        val color: Int = Coloring.decodeColor(
            (BriaGraph.settings as ISettingsReader<ESetting>).getStr(ESetting.ColorBrandDefault)
        )
        val bgDrawablePrivateChat: Drawable? = Coloring.createBackgroundDrawable(Color.TRANSPARENT, color)
        viewHolder.privateChat.background = bgDrawablePrivateChat
        val bgDrawableArrowMore: Drawable? = Coloring.createBackgroundDrawable(Color.TRANSPARENT, color)
        viewHolder.arrowMore.background = bgDrawableArrowMore
    }

    /**
     * Rebinds every part of the row on each call, because recycled holders keep whatever the
     * previous row set.
     */
    override fun onUpdateNeeded(viewHolder: ParticipantViewHolder, position: Int) {
        val provider: ISimpleDataProvider<ParticipantListItemData?>? = dataProvider
        if (provider == null) {
            Log.w(TAG, "Cannot update the participant list, provider is null")
            return
        }
        Log.d(TAG, "Updating the item view")
        val data: ParticipantListItemData? = provider.getItemAt(position)
        // The hash code keys mOpenedItems; the 0 for null is never used, because a null item
        // throws just below.
        val participantId: Int = if (data != null) data.hashCode() else 0
        val info: MatcherKey = MatcherKey()
        if (data == null) {
            throw NullPointerException()
        }
        info.xmppJid = data.xmppJid
        info.sipNumber = data.sipNumber
        info.id = data.id
        // The matcher is looked up by JID, SIP number and id. When nothing is cached, a load is
        // requested, and the result later arrives in onParticipantMatched.
        val match: ParticipantMatch? = mMatcher!!.getMatchedInfo(info)
        if (match == null) {
            // Request the participant info
            mMatcher.loadParticipantInfo(info, data.name)
        }
        // Shows the provider's own name until a match supplies a display name.
        viewHolder.name.text = (match?.displayName ?: data.name)
        val photo: Bitmap? = match?.photo
        if (photo == null) {
            // Use default photo and initials
            viewHolder.avatar.setImageDrawable(null)
            viewHolder.avatar.setImageResource(R.drawable.circle)
            // For example, "Ada Lovelace" gives "AL", which is cached at this position until the
            // next notifyDataChanged.
            var initials: String? = mInitialsCache.get(position)
            if (initials == null) {
                initials = getInitials(match?.displayName ?: data.name)
                mInitialsCache.put(position, initials)
            }
            viewHolder.initials.text = initials
            viewHolder.initials.visibility = View.VISIBLE
        } else {
            // Display matched user photo
            getGlideSafe(viewHolder.avatar)
                .load(photo)
                .circleCrop()
                .into(viewHolder.avatar)
            viewHolder.initials.visibility = View.GONE
        }

        // Set up visibility of private chat icon
        val currentUser: VccsConference.ParticipantStatus? = ParticipantManager.getSelf()
        // Moderators get the IM button inside the options panel instead. Otherwise the icon needs
        // a match, a non-empty JID and a JID different from the local user's.
        if (mIsCurrentUserModerator || mHidePrivateChat) {
            viewHolder.privateChat.visibility = View.GONE
        } else {
            if (match != null
                && !TextUtils.isEmpty(data.xmppJid)
                && (currentUser == null || currentUser.getXmppUsername() != data.xmppJid)
            ) {
                viewHolder.privateChat.visibility = View.VISIBLE
                // The lambda captures this bind's data and position; the next bind replaces it.
                viewHolder.privateChat.setOnClickListener { view: View ->
                    if (mItemActionListener != null) {
                        mItemActionListener!!.onPrivateChatClick(view, data.xmppJid!!, position)
                    }
                }
            } else {
                viewHolder.privateChat.visibility = View.GONE
                viewHolder.privateChat.setOnClickListener(null)
            }
        }

        // Set up mute button
        if (mIsCurrentUserModerator) {
            // The mute toggle is shown only for call-capable participants, with its state taken
            // from data.isMuted.
            viewHolder.muteState.visibility = if (data.isCallCapable) View.VISIBLE else View.GONE
            viewHolder.muteState.setActive(data.isMuted)
            viewHolder.muteState.setOnClickListener { view: View ->
                if (mItemActionListener != null) {
                    val button: TwoStateImageView = view as TwoStateImageView
                    mItemActionListener!!.onMuteToggleClick(button, data.id, button.isActive)
                }
            }
        } else {
            viewHolder.muteState.visibility = View.GONE
        }

        // Set up "more" button
        if (mIsCurrentUserModerator) {
            viewHolder.arrowMore.visibility = View.VISIBLE
            // The expanded state is restored from mOpenedItems with an immediate rotation, because
            // a recycled holder may show another row's panel.
            if (mOpenedItems.contains(participantId)) {
                viewHolder.hostOptionsPanel.visibility = View.VISIBLE
                viewHolder.arrowMore.rotation = ARROW_ROTATION_MAX
            } else {
                viewHolder.hostOptionsPanel.visibility = View.GONE
                viewHolder.arrowMore.rotation = 0f
            }
            // Toggles based on the panel's current visibility and records the change in
            // mOpenedItems so the next bind restores it. The arrow is animated here rather than
            // set directly.
            viewHolder.arrowMore.setOnClickListener { more: View? ->
                if (viewHolder.hostOptionsPanel.visibility == View.VISIBLE) {
                    // Close
                    mOpenedItems.remove(participantId)
                    viewHolder.hostOptionsPanel.visibility = View.GONE
                    viewHolder.arrowMore.animate().rotation(0f)
                } else {
                    // Open
                    mOpenedItems.add(participantId)
                    viewHolder.hostOptionsPanel.visibility = View.VISIBLE
                    viewHolder.arrowMore.animate().rotation(ARROW_ROTATION_MAX)
                }
            }
        } else {
            viewHolder.hostOptionsPanel.visibility = View.GONE
        }

        // Set up host options buttons
        if (mIsCurrentUserModerator) {
            // Designate Presenter button
            viewHolder.hostPresenter.visibility = if (data.isPresenterCapable) View.VISIBLE else View.GONE
            // The filled icon marks a designated presenter, and the hollow icon means the
            // participant is not designated.
            if (data.isDesignated) {
                viewHolder.hostPresenter.setImageResource(R.drawable.vccs_presenterfilled)
            } else {
                viewHolder.hostPresenter.setImageResource(R.drawable.vccs_presenter_hollow)
            }
            viewHolder.hostPresenter.setOnClickListener { view: View ->
                if (mItemActionListener != null) {
                    mItemActionListener!!.onPresenterIconClick(view, data)
                }
            }

            // Assign video floor button
            if (data.isVideoCapable) {
                viewHolder.hostVideoFloor.visibility = View.VISIBLE
                // The strip icon appears when the participant holds the video floor, and the
                // assign icon otherwise.
                if (data.hasVideoFloor) {
                    viewHolder.hostVideoFloor.setImageResource(R.drawable.vccs_stripfloor)
                } else {
                    viewHolder.hostVideoFloor.setImageResource(R.drawable.vccs_assignfloor)
                }
                viewHolder.hostVideoFloor.setOnClickListener { view: View ->
                    if (mItemActionListener != null) {
                        mItemActionListener!!.onAssignVideoFloorClick(view, data)
                    }
                }
            } else {
                viewHolder.hostVideoFloor.visibility = View.GONE
                viewHolder.hostVideoFloor.setOnClickListener(null)
            }

            // Remove participant button
            viewHolder.hostRemoveParticipant.visibility = View.VISIBLE
            viewHolder.hostRemoveParticipant.setOnClickListener { view: View ->
                if (mItemActionListener != null) {
                    Log.d(
                        TAG, "Kicking participant: " + data.id + " " + data.name +
                                " " + data.xmppJid
                    )
                    mItemActionListener!!.onRemoveParticipantClick(view, data.id)
                }
            }

            // Private chat button
            if (!TextUtils.isEmpty(data.xmppJid)
                && (currentUser == null || currentUser.getXmppUsername() != data.xmppJid)
            ) {
                // Same conditions as the row's private chat icon, except that no match is
                // required.
                viewHolder.hostIm.visibility = View.VISIBLE
                viewHolder.hostIm.setOnClickListener { view: View ->
                    if (mItemActionListener != null) {
                        mItemActionListener!!.onPrivateChatClick(view, data.xmppJid!!, position)
                    }
                }
            } else {
                viewHolder.hostIm.visibility = View.GONE
                viewHolder.hostIm.setOnClickListener(null)
            }
        } else {
            // Regular participants see none of the host buttons.
            viewHolder.hostPresenter.visibility = View.GONE
            viewHolder.hostVideoFloor.visibility = View.GONE
            viewHolder.hostRemoveParticipant.visibility = View.GONE
            viewHolder.hostIm.visibility = View.GONE
        }

        // Set up presentation icon
        if (data.isDesignated || data.isPresenting) {
            // Full opacity means the participant is actively presenting; FADED_ALPHA (0.4) means
            // they are only designated.
            viewHolder.presenter.visibility = View.VISIBLE
            if (data.isPresenting) {
                viewHolder.presenter.alpha = 1.0f
            } else {
                viewHolder.presenter.alpha = FADED_ALPHA
            }
        } else {
            viewHolder.presenter.visibility = View.GONE
        }

        // Set up label
        if (data.label == null) {
            // A null label hides the view; an empty string still shows it.
            viewHolder.label.visibility = View.GONE
        } else {
            viewHolder.label.text = data.label
            viewHolder.label.visibility = View.VISIBLE
        }

        // Set up recording icon
        if (data.isRecording || data.isNetworkRecoding) {
            // Any recording state shows the blinking icon. The extra network recording icon
            // appears only when the participant is a moderator and network recording is active.
            viewHolder.recordingView.visibility = View.VISIBLE
            viewHolder.recording.visibility = View.VISIBLE
            viewHolder.networkRecording.visibility =
                if (data.isModerator && data.isNetworkRecoding) View.VISIBLE else View.GONE
            viewHolder.recording.startBlinking()
        } else {
            viewHolder.recordingView.visibility = View.GONE
            viewHolder.recording.visibility = View.GONE
            viewHolder.networkRecording.visibility = View.GONE
        }

        // Set up voice activity icon
        if (!data.hasVoiceLevelInfo) {
            viewHolder.voiceActivity.visibility = View.GONE
        } else {
            val resId: Int = getVoiceActivityDrawable(data)
            viewHolder.voiceActivity.setImageResource(resId)
            viewHolder.voiceActivity.visibility = View.VISIBLE
        }
    }

    /**
     * Muted takes precedence over talking. A talking participant is mapped by energy level: 0
     * falls through to inactive, 1–3 gives low, 4–7 gives medium, 8–9 gives high, and anything
     * else, such as 12 or a negative value, gives overload. A silent participant always gets
     * inactive.
     */
    private fun getVoiceActivityDrawable(data: ParticipantListItemData): Int {
        if (data.isMuted) {
            return R.drawable.ic_voice_activity_muteoverlay
        }
        if (data.isTalking) {
            when (data.energyLevel) {
                0 -> {
                }

                1, 2, 3 -> return R.drawable.ic_voice_activity_low
                4, 5, 6, 7 -> return R.drawable.ic_voice_activity_medium
                8, 9 -> return R.drawable.ic_voice_activity_high
                else -> return R.drawable.ic_voice_activity_overload
            }
        }
        return R.drawable.ic_voice_activity_inactive
    }

    /**
     * Clears the position-keyed initials before the base refresh, so every visible row recomputes
     * its initials for whatever now sits at its position.
     */
    override fun notifyDataChanged() {
        mInitialsCache.clear()
        super.notifyDataChanged()
    }

    /**
     * Detaching the matcher listener means later matches no longer refresh this list.
     */
    fun clearCache() {
        mInitialsCache.clear()
        mMatcher?.setListener(null)
    }

    /**
     * A null or blank name gives "X". Otherwise the name is split on single whitespace characters
     * and only the first two parts are read. For example, "Ada Lovelace Byron" gives "AL". Empty
     * parts add no letter but still use up one of the two slots.
     */
    private fun getInitials(name: String?): String {
        if (name != null) {
            // The trim removes every character up to and including the space, so control
            // characters count as blank too.
            if (name.trim { it <= ' ' }.isEmpty()) return "X"
            val parts: Array<String> = name.split("\\s".toRegex()).toTypedArray()
            val initials: StringBuilder = StringBuilder(2)
            if (ClientConfig.get().isDebugMode) {
                Log.d(TAG, "Parsing name " + parts.contentToString())
            }
            // Only the first two parts of the name are used,
            // so longer names still give at most two initials
            val size: Int = Math.min(parts.size, 2)
            for (i in 0 until size) {
                val part: String = parts[i]
                if (!TextUtils.isEmpty(part)) {
                    initials.append(part.get(0))
                }
            }
            return initials.toString()
        }
        return "X"
    }

    /**
     * Scans the rows in order and stops at the first row that matches, then rebinds the whole
     * list.
     */
    override fun onParticipantMatched(matched: ParticipantMatch) {
        if (ClientConfig.get().isDebugMode) {
            Log.d(TAG, "Matched: $matched")
        }
        var foundPosition: Int = -1
        val provider: ISimpleDataProvider<ParticipantListItemData?>? = dataProvider
        if (provider != null && provider.itemsCount > 0) {
            for (i in 0 until provider.itemsCount) {
                val data: ParticipantListItemData? = provider.getItemAt(i)
                if (data == null) {
                    throw NullPointerException()
                }
                // A null SIP number or JID on the row never counts as a match, even if the matched
                // key is also null.
                val sipsMatch: Boolean =
                    data.sipNumber != null && data.sipNumber == matched.key.sipNumber
                val xmppsMatch: Boolean =
                    data.xmppJid != null && data.xmppJid == matched.key.xmppJid
                // Compares the row's own name with the resolved display name, so a different
                // participant with the same name can be the first hit.
                val namesMatch: Boolean = data.name == matched.displayName

                // Here is some sanity check
                if (ClientConfig.get().isDebugMode) {
                    // A debug-only log for a row found by name alone, since that hit may belong to
                    // someone else.
                    if (namesMatch && !sipsMatch && !xmppsMatch) {
                        Log.w(TAG, "Warning! This participant's name is matching, but SIP and XMPP are not!")
                        Log.w(
                            TAG, ("Matched name: " + data.name +
                                    ", SIP: " + data.sipNumber +
                                    ", XMPP: " + data.xmppJid)
                        )
                    }
                }
                if (sipsMatch || xmppsMatch || namesMatch) {
                    foundPosition = i
                    break
                }
            }
        }
        // -1 means no row matched, so no initials are cached.
        if (foundPosition != -1) {
            if (ClientConfig.get().isDebugMode) {
                Log.d(TAG, "Updating initials with new display name for " + matched.displayName)
            }
            // Update cached initials
            val initials: String = getInitials(matched.displayName)
            mInitialsCache.put(foundPosition, initials)
        } else {
            if (ClientConfig.get().isDebugMode) {
                Log.d(TAG, "Participant not found! " + matched.displayName)
            }
        }
        if (provider != null) {
            // The whole list is refreshed whether or not a row was found.
            notifyDataChanged()
        }
    }

    companion object {
        /**
         * The log tag differs from the class name.
         */
        private const val TAG: String = "ParticipantListAdapter"
        private const val FADED_ALPHA: Float = 0.4f
        private const val ARROW_ROTATION_MAX: Float = 180.0f
    }

    /**
     * Sets the provider first. The matcher is then stored and given this adapter as its listener;
     * a null matcher throws at the !!.
     */
    init {
        setDataProvider(provider)
        mMatcher = matcher
        matcher!!.setListener(this)
    }
}
