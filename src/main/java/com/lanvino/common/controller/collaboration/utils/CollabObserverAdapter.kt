/*
 * Gives every callback of ICollaborationObserver an empty body, so a subclass overrides only the
 * events it reacts to. @JvmSuppressWildcards keeps the Java signatures of the generic list
 * parameters free of wildcards, so Java subclasses can override them with plain list types.
 */
package com.lanvino.common.controller.collaboration.utils

import android.net.Uri

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.util.BriaError

/** An [ICollaborationObserver] that ignores every event; observers override the ones they need. */
@JvmSuppressWildcards
open class CollabObserverAdapter : ICollaborationObserver {
    override fun onNetworkRecordingChanged(isRecording: Boolean) = Unit
    /**
     * The three lists have the shape of the added, removed and updated lists that
     * ParticipantManager.applyChanges takes.
     */
    override fun onParticipantListChanged(addedParties: MutableList<VccsConference.ParticipantStatus>,
                                          removedParties: MutableList<VccsConference.ParticipantStatus>,
                                          dirtyParties: MutableList<VccsConference.ParticipantStatus>) = Unit
    /**
     * A whole replacement list, like the one ParticipantManager.setParticipants takes.
     */
    override fun onNewParticipantList(participants: List<VccsConference.ParticipantStatus>) = Unit
    override fun onCollabError(tStringError: Int) = Unit
    override fun onPinSubscriptionSuccess(pin: String?) = Unit
    override fun onPinSubscriptionFailed(errorMsg: String?) = Unit
    override fun onConferenceLockedSubscribeFailed() = Unit
    override fun onPinRequired() = Unit
    override fun onCollabCallError(errorCode: BriaError) = Unit
    /**
     * These capitalised names must stay exactly as the interface declares them; renaming any of
     * them here stops it from overriding and breaks the build.
     */
    override fun OnCollabConnectionFailed() = Unit
    override fun OnRequestVccsPrompt(newConferenceUrl: Uri) = Unit
    override fun OnSameVccsJoinRequested() = Unit
    override fun OnCollabSubscribeFail(text: String?) = Unit
    override fun onCollabEnded() = Unit
    override fun onCollabChatStarted() = Unit
    override fun onVccsConnectionChanged(isConnected: Boolean) = Unit
    override fun onCollabKillActivity() = Unit
    override fun onPresenterInfoChanged() = Unit
    override fun onScreenshareStarted(text: String) = Unit
    override fun onScreenshareStopped() = Unit
    override fun onScreenshareUpdate() = Unit
    override fun onParticipantVoiceActivityChanged(activityChanged: VccsConference.OnVoiceActivityChanged) = Unit
    override fun onSelfKicked() = Unit
    override fun onSelfJoinedConference() = Unit
    override fun onSelfNetworkMuteChanged() = Unit
    override fun onConferenceIsLocked() = Unit
    /**
     * The conference may be null, so an override has to handle that case.
     */
    override fun onConferenceChanged(conference: SimpleVccsConference?) = Unit
}
