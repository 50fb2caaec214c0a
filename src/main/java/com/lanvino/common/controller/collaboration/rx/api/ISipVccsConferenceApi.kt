package com.lanvino.common.controller.collaboration.rx.api

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import io.reactivex.Completable
import io.reactivex.Single

/** The conference service's requests, over a connected conference account; answers carry the account. */
interface ISipVccsConferenceApi {
    fun getConferenceList(accountId: Int): Single<EventHolder<List<VccsConference.ConferenceDetails>>>

    fun getConferenceInvite(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceInviteEvent>>

    fun getConferenceConfig(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceConfiguration>>

    /** Sets the fields of [value] named by the ConferenceConfiguration.FLAG_ bits in [flag]. */
    fun setConferenceConfig(accountId: Int, conferenceId: Int, value: VccsConference.ConferenceConfiguration, flag: Int): Completable

    /** The chat account of the conference [conferenceHandle] (a guest's when [guest]). */
    fun getXmppAccountInfo(accountId: Int, conferenceHandle: Int, guest: Boolean): Single<EventHolder<VccsConference.XMPPAccountInfoEvent>>
}
