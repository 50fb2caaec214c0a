package com.lanvino.common.controller.collaboration.rx.api;

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Requests about the user's own conference, each over a conference account connected for it and
 * released afterwards. Declared in Java so that Kotlin callers may write rx().inviteUrl as well as
 * rx().getInviteUrl().
 */
public interface ReactiveCollabApi {
    /** The link and invitation text of the user's conference. */
    Single<ReactiveCollabApiImpl.ConferenceInvite> getInviteUrl();

    Single<ConferenceConfig> getConferenceConfig();

    /** Sets the non-null fields of config on the user's conference. */
    Completable setConferenceConfig(ConferenceConfig config);

    /** Releases every conference account still connected (at shutdown). */
    void disconnectAll();
}
