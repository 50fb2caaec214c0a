package com.lanvino.voip.ui.call.vccs

import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData

// The participant list screen calls these as functions; the presenter keeps them as properties.

// The adapter takes providers of nullable items; a provider is only read, so one of items that
// are never null serves as such.

@Suppress("UNCHECKED_CAST")
fun VccsParticipantListPresenter.getActiveListDataProvider(): ISimpleDataProvider<ParticipantListItemData?> =
    activeListDataProvider as ISimpleDataProvider<ParticipantListItemData?>

@Suppress("UNCHECKED_CAST")
fun VccsParticipantListPresenter.getInvitedListDataProvider(): ISimpleDataProvider<ParticipantListItemData?> =
    invitedListDataProvider as ISimpleDataProvider<ParticipantListItemData?>

fun VccsParticipantListPresenter.isCurrentUserModerator(): Boolean = isCurrentUserModerator

fun VccsParticipantListPresenter.isLockBridgeMute(): Boolean = isLockBridgeMute

/**
 * The participant number of the conference's host, to whom screen sharing goes back: the first
 * moderator in the conference (ourselves included), ParticipantManager.NONE without one.
 */
fun VccsParticipantListPresenter.getHostParticipantId(): Int =
    ParticipantManager.getParticipants(true).firstOrNull { it.isModerator }?.participantNumber
        ?: ParticipantManager.NONE
