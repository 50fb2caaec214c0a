/*
 * Turns the provisioned channel names in settings into PttChannel values and publishes them
 * through two BehaviorSubjects, all channels and the default channel. The constructor seeds both,
 * and onSettingsChanged rebuilds both when any of the four watched settings changes. The plain
 * getters read settings afresh on each call, while the observables replay the latest value and
 * drop repeats. Writes go back into settings, and shutdown detaches the observer and completes
 * both subjects.
 */
package com.lanvino.common.pushtotalk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Optional;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The provisioned PTT channels (setting PttChannels) with the user's choices about them: pinned
 * (PttPinnedChannels), disabled (PttDisabledChannels) and the default channel (PttDefaultChannel).
 * Incoming channel sessions are taken only for provisioned channels that are not disabled.
 *
 * Written in Java because callers use both getDefaultChannel() and the defaultChannel property.
 */
public class PttChannels implements ISettingsObserver {

    private final Settings settings;
    private final BehaviorSubject<List<PttChannel>> allChannels;
    private final BehaviorSubject<Optional<PttChannel>> defaultChannel;

    public PttChannels(@NonNull Settings settings) {
        this.settings = settings;
        // The subjects are seeded before the observer is attached, so a first subscriber gets a
        // value at once; this call reads settings, so it needs the field assigned above.
        allChannels = BehaviorSubject.createDefault(getAllChannels());
        // The channel is wrapped in an Optional because RxJava 2 subjects cannot emit null; when
        // there is no default, an empty Optional is emitted.
        defaultChannel = BehaviorSubject.createDefault(Optional.Companion.fromNullable(getDefaultChannel()));
        settings.attachWeakObserver(this, EnumSet.of(ESetting.PttChannels, ESetting.PttPinnedChannels,
                ESetting.PttDisabledChannels, ESetting.PttDefaultChannel));
    }

    /** Any change of the four settings rebuilds both values. */
    @Override
    public void onSettingsChanged(@NonNull Set<ESetting> changedSettings) {
        allChannels.onNext(getAllChannels());
        defaultChannel.onNext(Optional.Companion.fromNullable(getDefaultChannel()));
    }

    /** In provisioning order. */
    @NonNull
    public List<PttChannel> getAllChannels() {
        List<String> pinned = settings.getPttPinnedChannels();
        List<String> disabled = settings.getPttDisabledChannels();
        List<PttChannel> result = new ArrayList<>();
        for (String name : settings.getPttChannels()) {
            // Membership goes by exact name, and only provisioned names produce channels: channels
            // [a, b] with pinned [b, c] give a unpinned and b pinned, and c is ignored.
            result.add(new PttChannel(name, pinned.contains(name), disabled.contains(name)));
        }
        return result;
    }

    @NonNull
    public Observable<List<PttChannel>> getAllChannelsObservable() {
        return allChannels.distinctUntilChanged();
    }

    @NonNull
    public Observable<List<PttChannel>> getPinnedChannelsObservable() {
        // This stream is derived from allChannels, so it is rebuilt on each emission; pinnedOf
        // keeps provisioning order.
        return allChannels.map(PttChannels::pinnedOf).distinctUntilChanged();
    }

    private static List<PttChannel> pinnedOf(List<PttChannel> channels) {
        List<PttChannel> pinned = new ArrayList<>();
        for (PttChannel channel : channels) {
            if (channel.getPinned()) {
                pinned.add(channel);
            }
        }
        return pinned;
    }

    /** The default channel, when one is set and still provisioned. */
    @Nullable
    public PttChannel getDefaultChannel() {
        String name = settings.getStr(ESetting.PttDefaultChannel);
        // removeDefaultChannel clears the default by writing an empty string, so an empty name
        // counts as no default.
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (PttChannel channel : getAllChannels()) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        return null;
    }

    @NonNull
    public Observable<Optional<PttChannel>> getDefaultChannelObservable() {
        return defaultChannel.distinctUntilChanged();
    }

    public void removeDefaultChannel() {
        settings.set(ESetting.PttDefaultChannel, "");
    }

    public boolean isProvisioned(@NonNull String channelId) {
        return settings.getPttChannels().contains(channelId);
    }

    public boolean isDisabled(@NonNull String channelId) {
        return settings.getPttDisabledChannels().contains(channelId);
    }

    /** Enables a disabled channel and disables an enabled one. */
    public synchronized void toggleDisabledState(@NonNull PttChannel channel) {
        List<String> disabled = new ArrayList<>(settings.getPttDisabledChannels());
        // remove returns false when the name was absent, so one call toggles: disabled [a] with
        // channel a gives [], and with channel b gives [a, b]. The list is copied so that the one
        // read from settings is left unchanged, and synchronized keeps two toggles on this
        // instance from both reading the old list and losing a write.
        if (!disabled.remove(channel.getName())) {
            disabled.add(channel.getName());
        }
        settings.set(ESetting.PttDisabledChannels, disabled);
    }

    public void shutdown() {
        settings.detachObserver(this);
        // Detaching first means no later settings change pushes into subjects that have already
        // completed; completing them ends every subscription to the observables above.
        allChannels.onComplete();
        defaultChannel.onComplete();
    }
}
