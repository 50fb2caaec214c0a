/*
 * Hosts the push-to-talk channel tab. onCreate builds a ContactListPtt and binds it to the screen
 * layout. The list is wired to this screen's popup menu, the presenter's channel opener, a long
 * toast and the push-to-talk services from BriaGraph. onStart subscribes the presenter and starts
 * the list, and onStop unsubscribes the presenter. The mute and audio-device menu actions open
 * floating dialogs through createDialog, while unmute calls pttMute directly.
 * getInvalidationTrigger turns every mute-state emission into a GenericSignal.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPtt
import com.lanvino.voip.ui.main.misc.EScreenList
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

@Layout(R.layout.ptt_channels)
class PttTabScreen :
    AbstractScreen<PttTabPresenter>(),
    IWantToInvalidateMenuInContactRootScreen
{
    // Assigned in onCreate, so onStart must not run before it or this lateinit read throws.
    private lateinit var contactListPtt: ContactListPtt

    // A getter, so each access reads BriaGraph again instead of keeping a copy.
    private val pttMute: PttMute get() = BriaGraph.pttMute
    override fun getPresenterClass(): Class<PttTabPresenter>
    {
        return PttTabPresenter::class.java
    }

    override fun getTitle(): String?
    {
        return getString(R.string.tPtt)
    }

    override fun onCreate(args: Bundle?)
    {
        super.onCreate(args)

        // activity!! throws if the screen has no activity when it is created.
        contactListPtt = ContactListPtt(activity!!, this::showPopupMenu, presenter::openPttChannel, { toastLong(it) }, BriaGraph.permissionChecker, BriaGraph.pushToTalk, BriaGraph.pttService, BriaGraph.pttChannels, BriaGraph.pttMute).apply {
            onCreate(mLayout)
        }

    }

    override fun onStart(args: Bundle?)
    {
        super.onStart(args)

        presenter.subscribe(this)
        // The list's subscriptions go into the screen's start/stop disposables rather than being
        // tracked here.
        contactListPtt.onStart(mStartStopDisposables)
    }

    override fun onSaveState(stateBundle: Bundle)
    {
        super.onSaveState(stateBundle)
    }

    override fun onStop(finishing: Boolean)
    {
        super.onStop(finishing)

        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent)
    {
    }

    fun onMuteMenuItemClicked()
    {
        // This id must match the mute-options branch in createDialog.
        showDialog(17)
    }

    fun onUnmuteMenuItemClicked()
    {
        pttMute.unmute()
    }

    fun onAudioDeviceMenuItemClicked()
    {
        // This id must match the audio-device branch in createDialog.
        showDialog(18)
    }

    val isMuteAllowed get() = pttMute.isAllowed()
    val isPttMuted get() = pttMute.isMuted()

    // Ids other than 17 and 18 fall through to the base class.
    override fun createDialog(which: Int, data: Bundle?): Dialog?
    {
        when (which)
        {
            17 -> return ScreenHolderDialog.builder(activity).screen(EScreenList.PTT_MUTE_OPTIONS).style(ScreenHolderDialog.STYLE_FLOATING).bundle(data).build()
            18 -> return ScreenHolderDialog.builder(activity).screen(EScreenList.PTT_AUDIO_DEVICE_CHOICE).style(ScreenHolderDialog.STYLE_FLOATING).bundle(data).build()
            else -> return super.createDialog(which, data)
        }
    }

    override fun getInvalidationTrigger(): Flowable<GenericSignal>
    {
        // LATEST keeps only the newest signal when the consumer lags, which is enough since a
        // signal carries no data.
        return pttMute.isMutedObservable().map { GenericSignal }.toFlowable(BackpressureStrategy.LATEST)
    }
}
