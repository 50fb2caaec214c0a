/*
 * Drives the push-to-talk part of the contact list: a default-channel tile, a row of pinned
 * channels, a two-column grid of all channels, and notices for mute, missing overlay permission
 * and having no channels. onCreate must run first, because it binds every lateinit view and
 * attaches both adapters. onStart then combines the push-to-talk, channel and mute streams and
 * sets visibility on the main thread. All those subscriptions, including the ones the connection
 * status and the adapters make, go into the caller's CompositeDisposable, so disposing it on stop
 * ends every update. Taps on the tile and its menu go to pttChannels or to the callbacks passed
 * in.
 */
package com.lanvino.voip.ui.main.contacts

import android.graphics.Rect
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.showManageOverlayPermissionActivity
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttConnectionStatus
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.DRAW_OVERLAYS_CONTACT_LIST_PTT
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The constructor only stores the callbacks and services; no view is touched until onCreate
 * receives the container.
 */
class ContactListPtt(
    private val activity: AbstractActivity,
    private val showPopupMenu: (PopupMenu) -> Unit,
    private val openUIForChannel: (PttChannel) -> Unit,
    private val toast: (String) -> Unit,
    private val permissionChecker: PermissionChecker,
    private val pushToTalk: PushToTalk,
    private val pttService: PttService,
    private val pttChannels: PttChannels,
    private val pttMute : PttMute
) {

    /**
     * Only the all-channels adapter gets showPopupMenu, so its items can show a menu; the pinned
     * adapter gets just the open and toast callbacks.
     */
    private val allChannelsAdapter = PttAllChannelsAdapter(
        showPopupMenu,
        openUIForChannel,
        toast,
        pttChannels
    )
    private val pinChannelsAdapter = PttPinnedChannelsAdapter(
        openUIForChannel,
        toast,
        pttChannels
    )
    /**
     * The connection indicator follows the same lifecycle as this class: onCreate hands it its
     * image view and onStart hands it the shared disposables.
     */
    private val pttConnectionStatus = PttConnectionStatus(pttService)

    /**
     * These views are assigned only in onCreate; reading one earlier, for example by calling
     * onStart first, throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerPinnedChannels: RecyclerView
    private lateinit var recyclerAllChannels: RecyclerView
    private lateinit var noChannelsAreAvailable: View
    private lateinit var pttIsMuted: View
    private lateinit var pinnedChannelLabel: TextView
    private lateinit var btnMissingPermission: View
    private lateinit var defaultChannel: View
    private lateinit var defaultChannelId: TextView
    private lateinit var defaultChannelLabel: TextView
    private lateinit var defaultChannelDefined: View
    private lateinit var tapToSetDefaultChannelNote: TextView

    fun onCreate(pttContainer: View) {
        pttConnectionStatus.onCreate(pttContainer.findViewById(R.id.ptt_connection_status_image))

        btnMissingPermission = pttContainer.findViewById(R.id.ptt_channels_missing_permission)
        // Opens the system screen for granting draw-over-apps permission, tagged with this list's
        // own request code.
        btnMissingPermission.onClick {
            activity.showManageOverlayPermissionActivity(DRAW_OVERLAYS_CONTACT_LIST_PTT)
        }
        pttIsMuted = pttContainer.findViewById(R.id.ptt_is_muted)
        noChannelsAreAvailable = pttContainer.findViewById(R.id.ptt_channels_no_channels_available)
        defaultChannel = pttContainer.findViewById(R.id.ptt_channels_default_channel)
        // The tile view is looked up inside the default-channel container, and the channel name
        // and disabled label are looked up inside the tile.
        defaultChannelDefined = defaultChannel.findViewById(R.id.ptt_default_channel_defined)
        defaultChannelDefined.setOnClickListener {
            handleDefaultChannelClicked()
        }
        defaultChannelDefined.setOnLongClickListener {
            handleDefaultChannelLongClicked()
        }
        defaultChannelId = defaultChannelDefined.findViewById(R.id.ptt_channel_id)
        defaultChannelLabel = defaultChannelDefined.findViewById(R.id.ptt_channel_label)
        tapToSetDefaultChannelNote = defaultChannel.findViewById(R.id.ptt_tap_to_set_default)
        recyclerPinnedChannels = pttContainer.findViewById(R.id.ptt_channels_pinned_channels)
        recyclerAllChannels = pttContainer.findViewById(R.id.ptt_channels_all_channels)
        pinnedChannelLabel = pttContainer.findViewById(R.id.ptt_channels_pinned_label)
        recyclerPinnedChannels.adapter = pinChannelsAdapter
        recyclerAllChannels.adapter = allChannelsAdapter
        // 16 dp becomes the gap between grid cells; the decoration is told there are 2 columns, so
        // its offsets assume a two-column layout.
        val horizontalSpace = AndroidUtils.convertDpsToPixels(pttContainer.context, 16).toInt()
        recyclerAllChannels.addItemDecoration(
            GridSpacingItemDecoration(2, horizontalSpace)
        )
        // Sets a first value from the permission alone; once onStart runs, the polled stream also
        // takes pttCallHeadsAllowed into account.
        btnMissingPermission.setVisible(!permissionChecker.specialPermissions.canDrawOverlays())
    }


    private fun handleDefaultChannelClicked() {
        // The tile is made visible only while defaultChannelObservable holds a value, and the
        // non-null assertion depends on that.
        val defaultChannel: PttChannel = pttChannels.getDefaultChannel()!!
        // A disabled channel only gets a toast and a debug log; openUIForChannel is not called.
        if (defaultChannel.disabled) {
            toast(activity.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Tapped on disabled channel.")
            return
        }
        openUIForChannel(defaultChannel)
    }

    /**
     * Returns true so the long press is consumed and the ordinary click handler does not also
     * fire.
     */
    private fun handleDefaultChannelLongClicked(): Boolean {
        val popup =
            PopupMenu(defaultChannelDefined.context, defaultChannelDefined)
        popup.inflate(R.menu.ptt_default_channel_menu)
        val menu = popup.menu
        // The channel is read once, when the menu opens; the menu actions act on that instance
        // even if the default changes while the menu is open.
        val channel: PttChannel = pttChannels.getDefaultChannel()!!
        val miEnable = menu.findItem(R.id.ptt_enable_channel)
        val miDisable = menu.findItem(R.id.ptt_disable_channel)
        // Only one of enable and disable is shown, chosen by the current state; both call the same
        // toggle, so the visible item always flips the state the right way.
        miEnable.setVisible(channel.disabled)
        miDisable.setVisible(!channel.disabled)
        popup.onMenuItemClickWithCatch { item ->
            when (item.itemId) {
                R.id.ptt_enable_channel -> {
                    pttChannels.toggleDisabledState(channel)
                }
                R.id.ptt_disable_channel -> {
                    pttChannels.toggleDisabledState(channel)
                }
                R.id.ptt_remove_default -> {
                    pttChannels.removeDefaultChannel()
                }
            }
        }
        showPopupMenu(popup)
        return true
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        pttConnectionStatus.onStart(startStopDisposables)
        // The notice appears only when channels are enabled and the list is empty, so a disabled
        // feature never shows it. The empty error handler ends the stream on error without
        // crashing.
        Observables.combineLatest(
            pushToTalk.areChannelsEnabledObservable,
            pttChannels.allChannelsObservable
        ) { channelsEnabled, allChannels -> channelsEnabled && allChannels.isEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { noChannels ->
                    noChannelsAreAvailable.setVisible(noChannels)
                },
                {}
            )
            .addTo(startStopDisposables)

        // The mute notice needs both push-to-talk enabled and muted; muted while disabled shows
        // nothing.
        Observables.combineLatest(
            pushToTalk.isEnabledObservable(),
            pttMute.isMutedObservable()
        ) {
            enabled, mutedForAll -> enabled && mutedForAll
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isPttMuted ->
                    pttIsMuted.setVisible(isPttMuted)
                },
                {}
            )
            .addTo(startStopDisposables)

        // Overrides the value set in onCreate and keeps the button in step with the permission and
        // the call-heads setting while started.
        getBtnMissingPermissionIsVisible()
            .subscribeOnStart(startStopDisposables) { btnVisible ->
                Log.d(TAG, "btnMissingPermissionIsVisible: $btnVisible")
                btnMissingPermission.setVisible(btnVisible)
            }

        // For example, with channels enabled, a non-empty list and no default, only the tap-to-set
        // note shows. With a default set, only the tile shows. If channels are disabled or the
        // list is empty, both are hidden.
        Observables.combineLatest(
            pushToTalk.areChannelsEnabledObservable,
            pttChannels.defaultChannelObservable,
            pttChannels.allChannelsObservable
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (pttEnabled, defaultChannelOpt, allChannels) ->
                if (!pttEnabled) {
                    defaultChannelDefined.visibility = GONE
                    tapToSetDefaultChannelNote.visibility = GONE
                } else if (allChannels.isEmpty()) {
                    defaultChannelDefined.visibility = GONE
                    tapToSetDefaultChannelNote.visibility = GONE
                } else {
                    if (!defaultChannelOpt.hasValue) {
                        defaultChannelDefined.visibility = GONE
                        tapToSetDefaultChannelNote.visibility = VISIBLE
                    } else {
                        tapToSetDefaultChannelNote.visibility = GONE
                        defaultChannelDefined.visibility = VISIBLE
                        val defaultChannel = defaultChannelOpt.value
                        defaultChannelId.text = defaultChannel.name
                        // The disabled label is shown only for a disabled default channel; the
                        // name is shown in both states.
                        defaultChannelLabel.visibility = if (defaultChannel.disabled) VISIBLE else GONE
                        // A disabled default channel uses the disabled tile colour and label,
                        // matching the toast given when it is tapped.
                        defaultChannelDefined.setBackgroundColor(
                            ContextCompat.getColor(
                                defaultChannelDefined.context,
                                if (defaultChannel.disabled)
                                    R.color.ptt_tile_background_disabled
                                else
                                    R.color.ptt_channel_default_background
                            )
                        )
                    }
                }
            }, {})
            .addTo(startStopDisposables)


        // The pinned label and its list are hidden or shown together, so a label is never left
        // above an empty row.
        Observables.combineLatest(
            pushToTalk.areChannelsEnabledObservable,
            pttChannels.pinnedChannelsObservable
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (enableChannels, pinnedChannels) ->
                if (!enableChannels) {
                    pinnedChannelLabel.visibility = GONE
                    recyclerPinnedChannels.visibility = GONE
                } else {
                    pinnedChannelLabel.visibility = if (pinnedChannels.isEmpty()) GONE else VISIBLE
                    recyclerPinnedChannels.visibility =
                        if (pinnedChannels.isEmpty()) GONE else VISIBLE
                }
            }, {})
            .addTo(startStopDisposables)
        // The grid is hidden when channels are disabled or there are none, which leaves room for
        // the no-channels notice from the first stream.
        Observables.combineLatest(
            pushToTalk.areChannelsEnabledObservable,
            pttChannels.allChannelsObservable
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (enableChannels, allChannels) ->
                if (!enableChannels) {
                    recyclerAllChannels.visibility = GONE
                } else {
                    recyclerAllChannels.visibility = if (allChannels.isEmpty()) GONE else VISIBLE
                }
            }, {})
            .addTo(startStopDisposables)
        // The adapters subscribe last, into the same disposable, so they stop together with the
        // rest of the section.
        allChannelsAdapter.onStart(startStopDisposables)
        pinChannelsAdapter.onStart(startStopDisposables)
    }

    // Overlay permission is re-checked once per second
    private fun getBtnMissingPermissionIsVisible(): Flowable<Boolean> =
        Flowables.combineLatest(
            Flowable.interval(1, TimeUnit.SECONDS, Schedulers.computation()).onBackpressureLatest(),
            pushToTalk.pttCallHeadsAllowedFlowable
        )
            .map { (_, callHeadsAllowed) ->
                callHeadsAllowed && !permissionChecker.specialPermissions.canDrawOverlays()
            }
            .distinctUntilChanged()
            .doOnNext { Log.d(TAG, "btnMissingPermissionIsVisible: $it") }

    // Spreads the spacing evenly between the columns of a grid
    private class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int
    ) :
        RecyclerView.ItemDecoration() {
        /**
         * For spanCount 2 and spacing 32 px, column 0 gets left 0 and right 32−32/2=16, and column
         * 1 gets left 32·1/2=16 and right 32−64/2=0. That gives a 32 px gap between the columns
         * and no outer margin.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The column comes from the adapter position modulo spanCount, so items fill each row
            // left to right.
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount
            outRect.left = spacing * column / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Positions below spanCount form the first row and get no top offset; each later row
            // is spaced from the row above by the same amount as the columns.
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }

    companion object {
        private const val TAG = "ContactListPtt"
    }
}
