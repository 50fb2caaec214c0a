package com.lanvino.common.pushtotalk;

import androidx.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;

import java.util.EnumSet;
import java.util.Set;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * What push-to-talk may do, from the settings and the network.
 *
 * <ul>
 * <li>PTT is enabled when the brand has the feature (FeaturePushToTalk) and the user turned it on
 * (PushToTalkEnabled).</li>
 * <li>The service runs in WAN mode when an auth or conference server is configured, otherwise in
 * LAN mode.</li>
 * <li>Channels are enabled when PTT is and channels are provisioned (PttChannels set).</li>
 * <li>PTT-only: PTT is enabled and ordinary VoIP calls are not allowed (AllowVoipCalls off); the
 * application then shows only PTT. One-to-one sessions need the contact screens, so they are
 * enabled only when PTT is enabled and not PTT-only.</li>
 * <li>LAN mode needs Wi-Fi or Ethernet; WAN mode works on any data connection.</li>
 * </ul>
 *
 * Written in Java because callers use both the getter and the property form of its accessors.
 */
public class PushToTalk implements ISettingsObserver {

    /** Whether the current data connection can carry PTT; No tells the user why not. */
    public static abstract class NetworkConnectionSupportsPtt {
        private NetworkConnectionSupportsPtt() {
        }

        public static final class Yes extends NetworkConnectionSupportsPtt {
            public static final Yes INSTANCE = new Yes();

            private Yes() {
            }

            @Override
            public String toString() {
                return "Yes";
            }
        }

        public static final class No extends NetworkConnectionSupportsPtt {
            private final int messageId;

            public No(int messageId) {
                this.messageId = messageId;
            }

            /** String resource explaining why PTT cannot run on this connection. */
            public int getMessageId() {
                return messageId;
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof No && ((No) o).messageId == messageId;
            }

            @Override
            public int hashCode() {
                return messageId;
            }

            @Override
            public String toString() {
                return "No(" + messageId + ")";
            }
        }
    }

    private static final Set<ESetting> WATCHED = EnumSet.of(ESetting.FeaturePushToTalk, ESetting.PushToTalkEnabled,
            ESetting.PttChannels, ESetting.AllowVoipCalls, ESetting.PttAuthServiceAddress,
            ESetting.PttConfServiceAddress, ESetting.UseCallHeads);

    private final Settings settings;
    private final NetworkModule networkModule;

    private final Subject<Boolean> enabled;
    private final Subject<Boolean> channelsEnabled;
    private final FlowableProcessor<PttOperationMode> operationMode;
    private final FlowableProcessor<Boolean> callHeadsAllowed;

    public PushToTalk(@NonNull Settings settings, @NonNull NetworkModule networkModule) {
        this.settings = settings;
        this.networkModule = networkModule;
        enabled = BehaviorSubject.createDefault(isEnabled()).toSerialized();
        channelsEnabled = BehaviorSubject.createDefault(getAreChannelsEnabled()).toSerialized();
        operationMode = BehaviorProcessor.createDefault(getPttOperationMode()).toSerialized();
        callHeadsAllowed = BehaviorProcessor.createDefault(getPttCallHeadsAllowed()).toSerialized();
        settings.attachWeakObserver(this, WATCHED);
    }

    @Override
    public void onSettingsChanged(@NonNull Set<ESetting> changedSettings) {
        enabled.onNext(isEnabled());
        channelsEnabled.onNext(getAreChannelsEnabled());
        operationMode.onNext(getPttOperationMode());
        callHeadsAllowed.onNext(getPttCallHeadsAllowed());
    }

    public boolean isEnabled() {
        return settings.getBool(ESetting.FeaturePushToTalk) && settings.getBool(ESetting.PushToTalkEnabled);
    }

    /** The current value first, then each change. */
    @NonNull
    public Observable<Boolean> isEnabledObservable() {
        return enabled.distinctUntilChanged();
    }

    public boolean getAreChannelsEnabled() {
        return isEnabled() && !settings.getList(ESetting.PttChannels, String.class).isEmpty();
    }

    @NonNull
    public Observable<Boolean> getAreChannelsEnabledObservable() {
        return channelsEnabled.distinctUntilChanged();
    }

    public boolean getPttOnly() {
        return isEnabled() && !settings.getBool(ESetting.AllowVoipCalls);
    }

    public boolean isOneToOneEnabled() {
        return isEnabled() && !getPttOnly();
    }

    @NonNull
    public PttOperationMode getPttOperationMode() {
        boolean wanServer = !settings.getStr(ESetting.PttAuthServiceAddress).trim().isEmpty()
                || !settings.getStr(ESetting.PttConfServiceAddress).trim().isEmpty();
        return wanServer ? PttOperationMode.Wan : PttOperationMode.Lan;
    }

    @NonNull
    public Flowable<PttOperationMode> getPttOperationModeFlowable() {
        return operationMode.distinctUntilChanged();
    }

    /** PTT sessions may show call heads when the user turned call heads on. */
    public boolean getPttCallHeadsAllowed() {
        return settings.getBool(ESetting.UseCallHeads);
    }

    @NonNull
    public Flowable<Boolean> getPttCallHeadsAllowedFlowable() {
        return callHeadsAllowed.distinctUntilChanged();
    }

    @NonNull
    public NetworkConnectionSupportsPtt getNetworkConnectionTypeSupportsPtt() {
        return supports(networkModule.getConnectionType(), getPttOperationMode());
    }

    /** Re-evaluated on every change of the connection type or the operation mode. */
    @NonNull
    public Flowable<NetworkConnectionSupportsPtt> getNetworkConnectionTypeSupportsPttFlowable() {
        return Flowable.combineLatest(networkModule.getConnectionTypeFlowable(),
                        operationMode.onBackpressureLatest(), PushToTalk::supports)
                .distinctUntilChanged();
    }

    @NonNull
    static NetworkConnectionSupportsPtt supports(@NonNull INetworkObserver.ENetworkType type,
                                                 @NonNull PttOperationMode mode) {
        if (type == INetworkObserver.ENetworkType.NONE) {
            return new NetworkConnectionSupportsPtt.No(R.string.tPttNoNetworkConnection);
        }
        if (mode == PttOperationMode.Lan && type == INetworkObserver.ENetworkType.MOBILE) {
            return new NetworkConnectionSupportsPtt.No(R.string.tPttLanNeedsWifi);
        }
        return NetworkConnectionSupportsPtt.Yes.INSTANCE;
    }
}
