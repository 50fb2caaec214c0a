/*
 * Drives one conference from three sources. ConferenceHandler receives the service's reports of
 * updates, PIN requests and ends. mConferenceCallTracker learns which call is the conference call.
 * mCallScreenTracker knows whether the call screen is resumed. The state they share sits in
 * mMonitoredConference and the fields beside it, and clearConference resets all of it in one
 * place. Joining runs startCollaboration, then the first onConferenceUpdated for the join's
 * handle, then callBridge. Moderator commands go through handleOrNone, so none of them reach the
 * service without a conference and a service.
 */
package com.lanvino.common.controller.collaboration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager;
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi;
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.rx.entities.CollabAccount;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.SyncObservableDelegate;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.pb.VccsConference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Keeps the one collaboration (VCCS) conference the user takes part in: joins it by link (the
 * user's own conference when no link is given), places the conference call to its bridge, follows
 * the conference and its participants as the conference service reports them, carries the
 * moderator's commands to the service and tells its observers (call and participant screens) of
 * every change. CollabCallsApiListener reacts to the conference call starting and ending.
 * A conference that asks for its PIN is asked on the call screen: the controller brings the call
 * screen up and, once it is in front, sends it COLLAB_PIN_REQUIRED; the bridge is called once the
 * service took the PIN.
 */
public class CollaborationController implements ICollaborationActions, IObservable<ICollaborationObserver> {
    private static final String TAG = "CollaborationController";

    private final Context mContext;
    final Settings mSettingsC;
    final IAccounts mAccountsC;
    private final PhoneController mPhoneC;
    private final NetworkModule mNetworkModule;
    private final ICoordinatedEventAggregatorPublishSide mEventPublisher;

    private final SyncObservableDelegate<ICollaborationObserver> mObservers = new SyncObservableDelegate<>();
    private final CollabCallsApiListener mCallsListener;
    /**
     * A single handler instance, so the same object can be taken off an old service and put on a
     * new one when the SIP stack changes, and removed in destroy.
     */
    private final SipVccsAccountApi.Handler mConferenceHandler = new ConferenceHandler();
    private final Disposable mStackDisposable;
    /**
     * Replaced for each new SIP stack. It is null before the first stack or when
     * SipVccsAccountApi.get gives null, and the commands check for that.
     */
    private SipVccsAccountApi mVccsApi;

    /** The conference account of the monitored conference (null while none is monitored). */
    CollabAccount mVccsAccount;
    /** The conference joined or being joined (null while none). */
    SimpleVccsConference mMonitoredConference;
    /** Set while the conference is being joined and its call is not up yet. */
    boolean mCollabConnecting;
    /** Set once leaving the conference has been asked for, until the service reports it ended. */
    boolean mLeaveConferenceInProgress;

    final ISipVccsConferenceApi mVccsConferenceApi_rx;
    final ConferenceEntityManager mEntityManager;
    private final ReactiveCollabApi mReactiveApi;

    /** The chat of the conference once its chat has started (null before). */
    CollabXmppChatInfo mCollabXmppChatInfo;
    /** The chat of the conference as announced, missing while there is none. */
    final BehaviorSubject<Optional<CollabXmppChatInfo>> mCollabXmppChatInfoSubject = BehaviorSubject.createDefault(Optional.missing());
    Disposable mXmppAccountInfoDisposable;
    Disposable mInitCollabChatDisposable;

    /**
     * Keyed by participant number. Entries of removed participants are dropped in
     * applyParticipants, and the whole array is emptied in clearConference.
     */
    private final SparseArray<VccsConference.OnVoiceActivityChanged> mVoiceActivity = new SparseArray<>();
    /**
     * The last list the service reported, kept to diff against the next update. Each update
     * replaces the list instead of changing it.
     */
    private List<VccsConference.ParticipantStatus> mParticipants = new ArrayList<>();
    /**
     * -1 means no conference call is known. isConferenceCall rejects negative ids, so -1 never
     * matches a call.
     */
    private int mConferenceCallId = -1;
    /** The conference call, kept until the conference is left (so its end is known as its end). */
    private CallData mConferenceCall;
    /**
     * Follows the recording flag the service reports for our own participant.
     */
    private boolean mNetworkRecording;
    /**
     * The local recording state last asked for through setRecordingCall.
     */
    private boolean mRecordingCall;
    /**
     * Set when the host removes us and reset only by the next startCollaboration. clearConference
     * leaves it alone, so it outlives the end of the conference.
     */
    private boolean mParticipantKicked;
    /** The call screen is in front (resumed), so its coordinator takes coordinated events. */
    private boolean mCallScreenInFront;
    /** The conference asked for its PIN and the call screen has not been told yet. */
    private boolean mPinAskPending;
    private final Application.ActivityLifecycleCallbacks mCallScreenTracker = new ActivityLifecycleCallbacksAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (!isCallScreen(activity)) return;
            // The flag is set before the posted ask, so askForPin finds the screen in front and
            // sends the event instead of starting the screen again. The post checks mPinAskPending
            // again because the PIN may have been taken, or the conference cleared, in the
            // meantime.
            mCallScreenInFront = true;
            // Asked once the call screen has finished resuming (its presenters subscribe in it).
            if (mPinAskPending) new Handler(Looper.getMainLooper()).post(() -> { if (mPinAskPending) askForPin(); });
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // An ask made while the screen is paused brings the screen up again instead of sending
            // the event.
            if (isCallScreen(activity)) mCallScreenInFront = false;
        }
    };

    /** Learns the conference call as it is placed, before CollabCallsApiListener hears of it. */
    private final CallsApiAdapter mConferenceCallTracker = new CallsApiAdapter() {
        @Override
        public void onNewCall(CallInfo info, boolean isMostImportantCall) {
            // Ignores calls that are not conference calls, calls made while no conference is
            // monitored, and any further conference call once an id is held. clearConference
            // resets the id to -1.
            if (!info.isVccsCall() || mMonitoredConference == null || mConferenceCallId >= 0) return;
            mConferenceCallId = info.getCallId();
            // Kept until the conference is cleared, so hasConferenceCall stays true while the call
            // ends.
            mConferenceCall = mPhoneC.getCall(mConferenceCallId);
        }
    };

    public CollaborationController(Context context, Settings settings, IAccounts accounts, PhoneController phoneController,
                                   NetworkModule networkModule, ICoordinatedEventAggregatorPublishSide eventPublisher) {
        mContext = context;
        mSettingsC = settings;
        mAccountsC = accounts;
        mPhoneC = phoneController;
        mNetworkModule = networkModule;
        mEventPublisher = eventPublisher;
        mVccsConferenceApi_rx = BriaGraph.INSTANCE.getCollabConferenceApi();
        mEntityManager = BriaGraph.INSTANCE.getConferenceEntityManager();
        mReactiveApi = new ReactiveCollabApiImpl(BriaGraph.INSTANCE.getCollabAccountsSdkApi(), mVccsConferenceApi_rx,
                mEntityManager, BriaGraph.INSTANCE.getSchedulerProvider());
        mCallsListener = new CollabCallsApiListener(this);
        // Both listeners go to the same calls API; the tracker is added first.
        mPhoneC.getCallsApi().addListener(mConferenceCallTracker);
        mPhoneC.getCallsApi().addListener(mCallsListener);
        // On each new stack the handler moves from the old service to the new one, so only the
        // current service reports here. If the new lookup gives null, commands do nothing until
        // the next stack.
        mStackDisposable = SipStackManagerInstanceObservable.getObservable().subscribe(stack -> {
            if (mVccsApi != null) mVccsApi.removeHandler(mConferenceHandler);
            mVccsApi = SipVccsAccountApi.get((SipPhone) stack.getSipPhone());
            if (mVccsApi != null) mVccsApi.addHandler(mConferenceHandler);
        }, error -> Log.e(TAG, "SIP stack stream failed", error));
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(mCallScreenTracker);
    }

    private static boolean isCallScreen(Activity activity) {
        // Compares exact classes, so a subclass of the call activity does not count as the call
        // screen.
        return activity.getClass() == ModuleClassFinder.getInstance().getCallActivityClass();
    }

    /**
     * Tells the call screen that the conference waits for its PIN (its overlay and the PIN entry);
     * while the call screen is not in front it is brought up and told once it is.
     */
    private void askForPin() {
        SimpleVccsConference conference = mMonitoredConference;
        // Example: the PIN is required and the screen is not in front, so pending becomes true,
        // the screen is started, and the method returns. When the screen resumes, the posted call
        // finds it in front, sets pending to false and sends both notices. With no conference, or
        // no PIN required, pending is false and nothing is sent.
        mPinAskPending = conference != null && conference.getPinRequired() && !mCallScreenInFront;
        if (conference == null || !conference.getPinRequired()) return;
        if (mPinAskPending) {
            BriaGraph.INSTANCE.getCallActivityStarter().start(mContext);
            return;
        }
        // Observers are told directly, and the call screen's coordinator gets the coordinated
        // event.
        notifyObservers(ICollaborationObserver::onPinRequired);
        mEventPublisher.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null);
    }

    // ---- observers -------------------------------------------------------------------------

    @Override
    public void attachWeakObserver(ICollaborationObserver observer) {
        mObservers.attachWeakObserver(observer);
    }

    @Override
    public void detachObserver(ICollaborationObserver observer) {
        mObservers.detachObserver(observer);
    }

    public IObservable<ICollaborationObserver> getObservable() {
        return this;
    }

    private void notifyObservers(INotificationAction<ICollaborationObserver> action) {
        mObservers.notifyObservers(action);
    }

    void fireOnCollabError(int stringId) {
        notifyObservers(o -> o.onCollabError(stringId));
    }

    void fireOnCollabChatStarted() {
        notifyObservers(ICollaborationObserver::onCollabChatStarted);
    }

    /** Disposes the handle unless it is null or already disposed. */
    synchronized void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }

    ChatApi getChatApi() {
        return BriaGraph.INSTANCE.getChatApi();
    }

    /** The conference chat as it is announced (missing while there is none). */
    public Observable<Optional<CollabXmppChatInfo>> getCollabXmppChatInfoObservable() {
        return mCollabXmppChatInfoSubject;
    }

    // ---- availability and joining -----------------------------------------------------------

    @Override
    public boolean isCollabAvailable() {
        // Both the feature setting and the user's setting must be on.
        return mSettingsC.getBool(ESetting.FeatureCollaboration) && mSettingsC.getBool(ESetting.CollaborationEnabled);
    }

    @Override
    public ReactiveCollabApi rx() {
        return mReactiveApi;
    }

    /**
     * Joins the conference of the link (the user's own conference when null). While another
     * conference is live the user is asked first; the same conference again is only reported.
     */
    @Override
    public void tryToJoinCollabConference(Uri requestedVccsUrl) {
        if (!isCollabAvailable()) {
            fireOnCollabError(R.string.tCollab_Error_CouldNotConnectToTheConference);
            return;
        }
        String link = requestedVccsUrl == null ? mSettingsC.getStr(ESetting.CollabHostConferenceLink) : requestedVccsUrl.toString();
        // A live conference (connection plus call) or a join still connecting never leads to a new
        // join here. equalsVccsLink decides between reporting the same conference and asking the
        // user about the new link.
        if (isConferenceLive() || mCollabConnecting) {
            if (equalsVccsLink(link)) {
                notifyObservers(ICollaborationObserver::OnSameVccsJoinRequested);
            } else {
                final Uri newUri = Uri.parse(link);
                notifyObservers(o -> o.OnRequestVccsPrompt(newUri));
            }
            return;
        }
        startCollaboration(requestedVccsUrl);
    }

    /**
     * Leaves any conference there is and joins the one of the link (the user's own when null),
     * then calls its bridge. False when the link names no conference or the service is missing.
     */
    @Override
    public boolean startCollaboration(Uri uri) {
        // Without a link the user hosts, and the builder marks the conference as hosted.
        boolean isHost = uri == null;
        String link = isHost ? mSettingsC.getStr(ESetting.CollabHostConferenceLink) : uri.toString();
        SipVccsAccountApi.CrackVCCSURLResult cracked = parseLink(link);
        // Fails without touching the current conference when the link does not parse, is not
        // valid, or there is no service.
        if (cracked == null || !cracked.isValid() || mVccsApi == null) {
            Log.w(TAG, "startCollaboration: no conference at " + link);
            notifyObservers(ICollaborationObserver::OnCollabConnectionFailed);
            return false;
        }
        // The old conference is left, with hang-up, and cleared before the new one is built. Later
        // reports for the old handle then no longer match mMonitoredConference.
        if (mMonitoredConference != null) {
            leaveConference(true);
            clearConference();
        }

        Account account = mAccountsC.getPrimaryAccount();
        String displayName = account == null ? "" : account.getNickname();
        SimpleVccsConference.Builder builder = SimpleVccsConference.builder()
                .setOriginalURL(link)
                .setServerName(cracked.getServerUrl())
                .setWebSocketURL(cracked.getWebSocketUrl())
                .setSubscriptionCode(cracked.getConferenceCode())
                .setBridgeSip(cracked.getConferenceCode() + "@" + Uri.parse(cracked.getServerUrl()).getHost());
        if (isHost) builder.setIsHost();
        mMonitoredConference = builder.build();
        mVccsAccount = mEntityManager.createCollabAccount(link);
        // Stays set until callBridge fails or the conference is cleared; tryToJoinCollabConference
        // treats it as busy.
        mCollabConnecting = true;
        // A new join forgets an earlier kick, which ends the overlay kept by
        // shouldKeepCollabOverlayScreen.
        mParticipantKicked = false;
        // A negative handle means the service refused the join, so the half-built conference is
        // cleared and the failure is reported.
        int handle = mVccsApi.joinConference(link, displayName);
        if (handle < 0) {
            clearConference();
            notifyObservers(ICollaborationObserver::OnCollabConnectionFailed);
            return false;
        }
        mMonitoredConference.setHandle(handle);
        // The account counts as registered as soon as the join is accepted, before the service
        // sends its first update.
        mVccsAccount.setState(EAccountState.REGISTERED);
        notifyObservers(o -> o.onVccsConnectionChanged(true));
        return true;
    }

    /** Places the conference call to the bridge once the conference knows us. */
    private void callBridge() {
        SimpleVccsConference conference = mMonitoredConference;
        // The called flag allows at most one bridge call per conference object, even if
        // first-update handling came round again.
        if (conference == null || conference.isCalled()) return;
        conference.setCalled(true);
        String title = conference.getDetails() == null ? "" : conference.getDetails().getTitle();
        // On failure only the connecting flag is cleared and the phone's last error is reported.
        // The called flag stays set, so the bridge is not called again.
        if (!mPhoneC.call(conference.getBridgeSip(), mAccountsC.getPrimaryAccount(), title, true)) {
            mCollabConnecting = false;
            notifyObservers(o -> o.onCollabCallError(mPhoneC.getLastError()));
        }
    }

    @Override
    public boolean equalsVccsLink(String link) {
        // Two links name the same conference when the server URLs match ignoring case and the
        // conference codes match exactly.
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null || link == null) return false;
        SipVccsAccountApi.CrackVCCSURLResult cracked = parseLink(link);
        return cracked != null && cracked.isValid()
                && cracked.getServerUrl().equalsIgnoreCase(conference.getServerName())
                && cracked.getConferenceCode().equals(conference.getSubscriptionCode());
    }

    @Override
    public SipVccsAccountApi.CrackVCCSURLResult parseLink(String link) {
        // Without a service, a fresh SipVccsAccountApi is used only to parse, so links can be
        // checked before a SIP stack exists.
        return mVccsApi == null ? new SipVccsAccountApi().crackVCCSURL(link) : mVccsApi.crackVCCSURL(link);
    }

    /** Gives the service the PIN the conference asked for; it answers through the conference handler. */
    @Override
    public void sendPinAuthentication(String pinCode) {
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null || mVccsApi == null) {
            notifyObservers(o -> o.onPinSubscriptionFailed(mContext.getString(R.string.tCollab_NoActiveConference)));
            return;
        }
        // The PIN is kept on the conference so the first update can hand it to
        // onPinSubscriptionSuccess.
        conference.setPin(pinCode);
        mVccsApi.sendPin(conference.getHandle(), pinCode);
    }

    // ---- leaving ----------------------------------------------------------------------------

    @Override
    public boolean leaveConference() {
        return leaveConference(true);
    }

    /** Leaves the monitored conference, hanging the conference call up when hangUp is set. */
    boolean leaveConference(boolean hangUp) {
        SimpleVccsConference conference = mMonitoredConference;
        // Returns false, doing nothing, with no conference or no service.
        if (conference == null || mVccsApi == null) return false;
        // Hangs up only while the phone still has the conference call.
        if (hangUp && mConferenceCallId >= 0 && mPhoneC.getCall(mConferenceCallId) != null) {
            mPhoneC.getCallsApi().hangup(mConferenceCallId);
        }
        if (mVccsAccount != null) mVccsAccount.setState(EAccountState.UNREGISTERING);
        // Marks the leave as ours, so a later "kicked" end is not taken as a kick, and
        // hasVccsConnection turns false at once. The conference itself is cleared only when the
        // service reports its end.
        conference.setUnsubscribed(true);
        mVccsApi.leaveConference(conference.getHandle());
        return true;
    }

    /** Drops the conference without waiting for the service (its account is not registered). */
    void forceUnsubscribe(String reason) {
        SimpleVccsConference conference = mMonitoredConference;
        // Ends at once without waiting for onConferenceEnded. That report then finds no monitored
        // conference and is dropped.
        if (conference != null && mVccsApi != null) mVccsApi.leaveConference(conference.getHandle());
        Log.d(TAG, "forceUnsubscribe: " + reason);
        endConference();
    }

    private void endConference() {
        // Cleared first, so observers told of the end already see a controller with no conference.
        clearConference();
        notifyObservers(o -> o.onVccsConnectionChanged(false));
        notifyObservers(ICollaborationObserver::onCollabEnded);
    }

    private void clearConference() {
        dispose(mXmppAccountInfoDisposable);
        dispose(mInitCollabChatDisposable);
        // The account is set to UNREGISTERED before it is dropped, for anyone still holding it.
        // mParticipantKicked is the one conference flag left as it is.
        if (mVccsAccount != null) mVccsAccount.setState(EAccountState.UNREGISTERED);
        mVccsAccount = null;
        mMonitoredConference = null;
        mCollabConnecting = false;
        mPinAskPending = false;
        mLeaveConferenceInProgress = false;
        mConferenceCallId = -1;
        mConferenceCall = null;
        mNetworkRecording = false;
        mRecordingCall = false;
        mParticipants = new ArrayList<>();
        mVoiceActivity.clear();
        ParticipantManager.clear();
        mCollabXmppChatInfo = null;
        // Chat subscribers see the chat as missing again.
        mCollabXmppChatInfoSubject.onNext(Optional.missing());
    }

    /** Shuts the controller down: leaves the conference and releases the conference accounts. */
    public void destroy() {
        leaveConference(true);
        // Cleared at once: the handler is removed just below, so no end report is handled after
        // this.
        clearConference();
        mPhoneC.getCallsApi().removeListener(mConferenceCallTracker);
        mPhoneC.getCallsApi().removeListener(mCallsListener);
        if (mVccsApi != null) mVccsApi.removeHandler(mConferenceHandler);
        ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mCallScreenTracker);
        // Stops the stack stream, so a later stack cannot put the handler back.
        dispose(mStackDisposable);
        mReactiveApi.disconnectAll();
    }

    // ---- conference reports -----------------------------------------------------------------

    private final class ConferenceHandler implements SipVccsAccountApi.Handler {
        @Override
        public void onConferenceUpdated(int handle, VccsConference.ConferenceDetails details, List<VccsConference.ParticipantStatus> participants) {
            SimpleVccsConference conference = mMonitoredConference;
            // Every report is checked against the monitored handle, so reports from a conference
            // already left or replaced are ignored.
            if (conference == null || conference.getHandle() != handle) return;
            // Details stay null until the first update, so the first update is the moment we are
            // let in.
            boolean first = conference.getDetails() == null;
            conference.setDetails(details);
            conference.setId(details.getId());
            conference.setLockBridgeMute(details.getMuteLocked());
            conference.setConferenceLock(details.getLocked());
            // A first update while the PIN was required means the service took the PIN.
            if (first && conference.getPinRequired()) {
                // Let in with the PIN: the PIN entry closes before the bridge is called.
                conference.setPinRequired(false);
                mPinAskPending = false;
                notifyObservers(o -> o.onPinSubscriptionSuccess(conference.getPin()));
            }
            // Participants are applied before the joined notice and the bridge call, so observers
            // already see the list.
            applyParticipants(details, participants);
            if (first) {
                notifyObservers(ICollaborationObserver::onSelfJoinedConference);
                // The bridge is called only after the first update, so only once the conference
                // knows us.
                callBridge();
            }
            notifyObservers(o -> o.onConferenceChanged(conference));
        }

        @Override
        public void onConferenceEnded(int handle, String reason) {
            SimpleVccsConference conference = mMonitoredConference;
            if (conference == null || conference.getHandle() != handle) return;
            // "kicked" counts only when we had not asked to leave ourselves.
            boolean kicked = "kicked".equals(reason) && !conference.isUnsubscribed();
            // Read before endConference clears the conference.
            boolean givenUpAtPin = conference.getPinRequired();
            if (kicked) {
                mParticipantKicked = true;
                // Hangs the conference call up when the host removed us, as long as the phone
                // still has it.
                if (mConferenceCallId >= 0 && mPhoneC.getCall(mConferenceCallId) != null) mPhoneC.getCallsApi().hangup(mConferenceCallId);
            }
            // The end notices go out first, followed by the ones for the reason.
            endConference();
            if (kicked) notifyObservers(ICollaborationObserver::onSelfKicked);
            if ("locked".equals(reason)) notifyObservers(ICollaborationObserver::onConferenceIsLocked);
            // Left while asked for the PIN: the call screen held for the PIN entry goes too.
            if (givenUpAtPin) notifyObservers(ICollaborationObserver::onCollabKillActivity);
        }

        @Override
        public void onPinRequired(int handle) {
            SimpleVccsConference conference = mMonitoredConference;
            if (conference == null || conference.getHandle() != handle) return;
            conference.setPinRequired(true);
            // Asks on the call screen now, or starts the screen and asks once it is in front.
            askForPin();
        }

        @Override
        public void onPinRejected(int handle) {
            SimpleVccsConference conference = mMonitoredConference;
            if (conference == null || conference.getHandle() != handle) return;
            // The conference keeps waiting, so the user can send another PIN through
            // sendPinAuthentication.
            notifyObservers(o -> o.onPinSubscriptionFailed(mContext.getString(R.string.tCollab_WrongPin)));
        }
    }

    /** Compares the new list with the last one and tells what was added, removed and changed. */
    private void applyParticipants(VccsConference.ConferenceDetails details, List<VccsConference.ParticipantStatus> participants) {
        // The previous list, keyed by participant number; whatever is left after the loop was
        // removed.
        Map<Integer, VccsConference.ParticipantStatus> before = new HashMap<>();
        for (VccsConference.ParticipantStatus p : mParticipants) before.put(p.getParticipantNumber(), p);
        List<VccsConference.ParticipantStatus> added = new ArrayList<>();
        List<VccsConference.ParticipantStatus> dirty = new ArrayList<>();
        for (VccsConference.ParticipantStatus p : participants) {
            // Example: before {1, 2, 3}, now {2, 3, 4} gives added [4], dirty [2, 3] and removed
            // [1]. Dirty holds every participant that stayed, changed or not.
            if (before.remove(p.getParticipantNumber()) == null) added.add(p); else dirty.add(p);
        }
        final List<VccsConference.ParticipantStatus> removed = new ArrayList<>(before.values());
        // Taken before mParticipants is replaced, because isNetworkMuted reads our own entry from
        // that list.
        boolean wasMuted = isNetworkMuted();
        boolean wasRecording = mNetworkRecording;
        mParticipants = new ArrayList<>(participants);
        ParticipantManager.setParticipants(mParticipants);
        // Our own number comes from the details and is set together with the list.
        ParticipantManager.setSelfNumber(details.getSocketParticipantNumber());
        VccsConference.ParticipantStatus self = getSelf();
        mNetworkRecording = self != null && self.isRecording();
        // True only for a non-empty list where every other participant is muted. A list holding
        // only ourselves also gives true.
        boolean allMuted = !participants.isEmpty();
        for (VccsConference.ParticipantStatus p : participants) {
            if (p != self && !p.isMuted()) allMuted = false;
        }
        if (mMonitoredConference != null) mMonitoredConference.setMuteAllParticipant(allMuted);
        // Drops the voice activity of participants who left.
        for (VccsConference.ParticipantStatus p : removed) mVoiceActivity.remove(p.getParticipantNumber());

        // The copy is what the observer lambda captures.
        final List<VccsConference.ParticipantStatus> all = new ArrayList<>(participants);
        notifyObservers(o -> o.onParticipantListChanged(added, removed, dirty));
        notifyObservers(o -> o.onNewParticipantList(all));
        // The mute and recording notices fire only when the value changed with this update.
        if (wasMuted != isNetworkMuted()) notifyObservers(ICollaborationObserver::onSelfNetworkMuteChanged);
        if (wasRecording != mNetworkRecording) {
            final boolean recording = mNetworkRecording;
            notifyObservers(o -> o.onNetworkRecordingChanged(recording));
        }
    }

    private VccsConference.ParticipantStatus getSelf() {
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null || conference.getDetails() == null) return null;
        // Our own entry is the one whose number matches the socket participant number. There is
        // none before the first update.
        int selfNumber = conference.getDetails().getSocketParticipantNumber();
        for (VccsConference.ParticipantStatus p : mParticipants) {
            if (p.getParticipantNumber() == selfNumber) return p;
        }
        return null;
    }

    private int handleOrNone() {
        SimpleVccsConference conference = mMonitoredConference;
        // -1 means there is no conference or no service, and each command then sends nothing.
        return conference == null || mVccsApi == null ? -1 : conference.getHandle();
    }

    // ---- moderator commands -----------------------------------------------------------------

    @Override
    public void setLockConference(boolean isLocked) {
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null) return;
        // The lock is set locally at once; the next update from the service overwrites it with the
        // reported value.
        conference.setConferenceLock(isLocked);
        VccsConference.ConferenceConfiguration config = new VccsConference.ConferenceConfiguration();
        config.setLocked(isLocked);
        setConferenceConfig(config, VccsConference.ConferenceConfiguration.FLAG_LOCKED);
        notifyObservers(o -> o.onConferenceChanged(conference));
    }

    /** Sends the fields of config that flags name to the conference service. */
    private void setConferenceConfig(VccsConference.ConferenceConfiguration config, int flags) {
        int handle = handleOrNone();
        // Sends -1 as the account id when no conference account is held.
        if (handle >= 0) mVccsApi.setConferenceConfig(mVccsAccount == null ? -1 : mVccsAccount.getId(), handle, config, flags);
    }

    @Override
    public void muteParticipant(boolean isMute, int participantId) {
        int handle = handleOrNone();
        if (handle >= 0) mVccsApi.muteParticipant(handle, participantId, isMute);
    }

    @Override
    public void kickParticipant(int participantId) {
        int handle = handleOrNone();
        if (handle >= 0) mVccsApi.kickParticipant(handle, participantId);
    }

    @Override
    public void setChime(boolean isOn) {
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null) return;
        conference.setChime(isOn);
        VccsConference.ConferenceConfiguration config = new VccsConference.ConferenceConfiguration();
        config.setChime(isOn);
        setConferenceConfig(config, VccsConference.ConferenceConfiguration.FLAG_CHIME);
        notifyObservers(o -> o.onConferenceChanged(conference));
    }

    @Override
    public void setLockBridgeMute(boolean isOn) {
        int handle = handleOrNone();
        if (handle < 0) return;
        // handleOrNone already proved the conference exists. The local flag is overwritten by the
        // next update.
        mMonitoredConference.setLockBridgeMute(isOn);
        mVccsApi.setMuteLocked(handle, isOn);
    }

    @Override
    public SimpleVccsConference getMonitoredConference() {
        return mMonitoredConference;
    }

    @Override
    public boolean isMuteAllParticipants() {
        return mMonitoredConference != null && mMonitoredConference.isMuteAllParticipant();
    }

    /** Mutes (or unmutes) every participant but ourselves. */
    @Override
    public void setMuteAllParticipant(boolean isMute) {
        int handle = handleOrNone();
        if (handle < 0) return;
        // The flag is set locally; the next update computes it again from the participants.
        mMonitoredConference.setMuteAllParticipant(isMute);
        VccsConference.ParticipantStatus self = getSelf();
        // Sends one mute request for each participant except ourselves, over a copy of the list.
        for (VccsConference.ParticipantStatus p : new ArrayList<>(mParticipants)) {
            if (p != self) mVccsApi.muteParticipant(handle, p.getParticipantNumber(), isMute);
        }
    }

    @Override
    public boolean isLockBridgeMute() {
        return mMonitoredConference != null && mMonitoredConference.isLockBridgeMute();
    }

    @Override
    public boolean isChimeActive() {
        return mMonitoredConference != null && mMonitoredConference.isChime();
    }

    @Override
    public boolean getNetworkRecordingStatus() {
        return mNetworkRecording;
    }

    @Override
    public boolean isNetworkMuted() {
        VccsConference.ParticipantStatus self = getSelf();
        return self != null && self.isMuted();
    }

    @Override
    public void networkMute(boolean isMuted) {
        int handle = handleOrNone();
        VccsConference.ParticipantStatus self = getSelf();
        // Sends nothing until our own entry is known.
        if (handle >= 0 && self != null) mVccsApi.muteParticipant(handle, self.getParticipantNumber(), isMuted);
    }

    /** Recording needs the conference call up and recording switched on in the settings. */
    @Override
    public boolean isRecordingPossible(int callID) {
        // Recording is possible only for the conference call and only with the recording setting
        // on.
        return isConferenceCall(callID) && mSettingsC.getBool(ESetting.CollaborationRecordingEnabled);
    }

    @Override
    public void setNetworkRecording(boolean isRecording) {
        int handle = handleOrNone();
        if (handle < 0) return;
        mMonitoredConference.setIsNetworkRecording(isRecording);
        mVccsApi.setRecording(handle, isRecording);
    }

    /** Records the conference call on the service side, when the conference records at all. */
    @Override
    public void setRecordingCall(boolean isRecording) {
        // Repeating the same value does nothing. The request reaches the service only when the
        // conference records automatically or already records over the network.
        if (mRecordingCall == isRecording) return;
        mRecordingCall = isRecording;
        if (mMonitoredConference != null && (mMonitoredConference.isAutoRecording() || mMonitoredConference.isNetworkRecording())) {
            setNetworkRecording(isRecording);
        }
    }

    @Override
    public boolean hasVccsConnection() {
        // Connected: let into the conference, or asked for its PIN.
        return mMonitoredConference != null && (mMonitoredConference.getDetails() != null || mMonitoredConference.getPinRequired())
                && !mMonitoredConference.isUnsubscribed();
    }

    @Override
    public boolean isConferenceLive() {
        // Live means connected to the conference and holding its call.
        return hasVccsConnection() && hasConferenceCall();
    }

    @Override
    public boolean isConferenceLocked() {
        return mMonitoredConference != null && mMonitoredConference.isConferenceLock();
    }

    @Override
    public boolean isScreenshareActive() {
        return GetScreenShareConfig().isActive();
    }

    @Override
    public CallData getConferenceCall() {
        return mConferenceCall;
    }

    /** The page showing the shared screen, on the conference server; null while nobody shares. */
    @Override
    public String getScreenshareUrl() {
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null || !isScreenshareActive()) return null;
        // For example, server name S and code 1234 give "S/screenshare/1234".
        return conference.getServerName() + "/screenshare/" + conference.getSubscriptionCode();
    }

    @Override
    public boolean isCollabStatusConnecting() {
        return mCollabConnecting;
    }

    @Override
    public boolean isConferenceCall(int callId) {
        // Negative ids never match, so no call counts as the conference call while the id is -1.
        return callId >= 0 && callId == mConferenceCallId;
    }

    @Override
    public boolean isConferenceCall(CallData call) {
        return call != null && isConferenceCall(call.getCallId());
    }

    @Override
    public boolean hasConferenceCall() {
        return getConferenceCall() != null;
    }

    @Override
    public SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList() {
        return mVoiceActivity;
    }

    @Override
    public boolean hasAssignedVideoFloor() {
        for (VccsConference.ParticipantStatus p : mParticipants) {
            if (p.getHasVideoFloor()) return true;
        }
        return false;
    }

    @Override
    public void setVideoFloor(int participantID) {
        int handle = handleOrNone();
        if (handle >= 0) mVccsApi.setVideoFloor(handle, participantID);
    }

    @Override
    public int getVideoLayout() {
        // Grid is the layout while there is no conference.
        return mMonitoredConference == null ? VccsConference.VideoLayout.Grid.ordinal() : mMonitoredConference.getVideoLayout();
    }

    @Override
    public void setVideoLayout(VccsConference.VideoLayout videoLayout) {
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null) return;
        // The layout is stored as its ordinal on the conference object, and observers are told.
        conference.setVideoLayout(videoLayout.ordinal());
        notifyObservers(o -> o.onConferenceChanged(conference));
    }

    /** Makes the participant the presenter of the shared screen (-1: nobody presents). */
    @Override
    public void setScreenSharePresenter(int vccsParticipantID) {
        // Inactive to active sends the started notice with the URL, active to inactive sends the
        // stopped notice, and active to active sends an update. Every change sends the presenter
        // notice first.
        boolean wasActive = isScreenshareActive();
        ParticipantManager.setPresenterNumber(vccsParticipantID);
        boolean active = isScreenshareActive();
        notifyObservers(ICollaborationObserver::onPresenterInfoChanged);
        if (active && !wasActive) {
            final String url = getScreenshareUrl();
            notifyObservers(o -> o.onScreenshareStarted(url));
        } else if (!active && wasActive) {
            notifyObservers(ICollaborationObserver::onScreenshareStopped);
        } else if (active) {
            notifyObservers(ICollaborationObserver::onScreenshareUpdate);
        }
    }

    /** The alternative screenshare needs the conference's web page, so a live conference. */
    @Override
    public boolean isAlternativeScreenshareAvailable() {
        // Also needs a non-empty server name to build the page URL.
        return isConferenceLive() && mMonitoredConference.getServerName() != null && !mMonitoredConference.getServerName().isEmpty();
    }

    @Override
    public ScreenShareConfig GetScreenShareConfig() {
        VccsConference.ParticipantStatus presenter = ParticipantManager.getPresenter();
        // Sharing is active only with a presenter and a live connection; otherwise the config
        // carries ParticipantManager.NONE.
        boolean active = presenter != null && hasVccsConnection();
        return new ScreenShareConfig(active, active ? presenter.getParticipantNumber() : ParticipantManager.NONE);
    }

    @Override
    public CollabXmppChatInfo getConferenceChatInfo() {
        return mCollabXmppChatInfo;
    }

    /** The call screens keep the conference overlay up after the host removed us, until the next join. */
    public boolean shouldKeepCollabOverlayScreen() {
        // True from a kick by the host until the next startCollaboration.
        return mParticipantKicked;
    }

    public boolean isParticipantKicked() {
        return mParticipantKicked;
    }
}
