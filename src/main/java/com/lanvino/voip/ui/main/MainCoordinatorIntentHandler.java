/*
 * Turns intents delivered to the main screen into coordinator navigation: each intent action
 * chooses a destination screen and an extras bundle, and for VIEW-style or unknown actions the URI
 * scheme decides. handle is the entry point; it defers intents to the ScreenManager queue until
 * the activity is resumed with a coordinator, skips intents already flagged as handled, then
 * switches on the action. Call-like intents are checked against sets of actions and schemes and
 * passed to the presenter; text shares, voicemail and custom schemes have their own helpers. The
 * only mutable state is the subscription that marks missed calls read.
 */
package com.lanvino.voip.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConversationListDataProvider;
import com.lanvino.voip.ui.main.misc.EScreenList;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainCoordinatorIntentHandler extends AbstractIntentHandler {
    private static final String TAG = MainCoordinatorIntentHandler.class.getSimpleName();

    private final AbstractMainCoordinatorPresenter mPresenter;
    /**
     * Holds the latest mark-as-read subscription so a repeated missed-call tap can dispose the
     * earlier one before starting another.
     */
    private Disposable mClearMissedCallsDisposable;

    public MainCoordinatorIntentHandler(Activity activity, ScreenManager manager,
                                        ICoordinator coordinator, AbstractMainCoordinatorPresenter presenter) {
        super(activity, manager, coordinator);
        mPresenter = presenter;
    }

    // Handles incoming intents; queues them while the activity is not resumed or there is no coordinator.
    @Override
    public boolean handle(Intent intent) {
        if (getManager().getActivityState() != EActivityState.RESUMED || getCoordinator() == null) {
            getManager().queuePendingIntent(intent);
            Log.i(TAG, "Queued " + intent + ", activity was " + getManager().getActivityState() +
                    ", coordinator was " + getCoordinator());
            return false;
        }
        // Reached only when resumed with a coordinator; a replayed intent that already carries the
        // handled flag counts as handled, so its navigation is not repeated.
        if (ScreenManager.hasHandledIntentFlag(intent)) {
            Log.i(TAG, "Intent " + intent + " already handled, not handling again!");
            return true;
        }
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "About to handle intent: " + intent);
        }

        // String.valueOf maps a null action or scheme to the text "null", so the switch and the
        // later scheme.equals calls never receive null.
        String intentKey = String.valueOf(intent.getAction());
        String scheme = String.valueOf(intent.getScheme());

        // One bundle is shared by the cases below; cases that add nothing to it navigate with an
        // empty bundle.
        Bundle bundle = new Bundle();
        switch (intentKey) {
            case Intent.ACTION_SEND:
                return handleActionSend(intent);
            // Falls through after the analytics event, so the phone widget opens the dialer
            // exactly as ACTION_CALL_BUTTON does.
            case "ACTION_WIDGET_SMP_PHONE":
                Analytics.send("widget_interaction");
            case Intent.ACTION_CALL_BUTTON:
                // On Chromebooks the dialer navigation is scheduled on the foreground executor
                // with a delay argument of 100 instead of running immediately.
                if (Utils.System.isChromebook(getActivity())) {
                    ThreadExecutors.scheduleForegroundWork(() -> {
                        getCoordinator().flow().goTo(EScreenList.DIALER);
                    }, 100);
                } else {
                    getCoordinator().flow().goTo(EScreenList.DIALER);
                }
                return true;
            case "ACTION_WIDGET_SMP_CONTACTS":
                getCoordinator().flow().goTo(EScreenList.CONTACT_ROOT_SCREEN);
                Analytics.send("widget_interaction");
                return true;
            case "INTENT_ACTION_SHOW_CONTACT":
                // Defaults to CONTACTS when the extras carry no CONTACT_TYPE key.
                GlobalConstants.EContactsFilterType filterType = GlobalConstants.EContactsFilterType.CONTACTS;
                Bundle extras = intent.getExtras();
                // With no extras nothing is opened, yet the case still returns true, so the intent
                // counts as handled.
                if (extras == null) {
                    CrashInDebug.with(TAG, "intent.getExtras() is null. intent: " + intent);
                } else {
                    if (extras.containsKey("CONTACT_TYPE")) {
                        filterType = (GlobalConstants.EContactsFilterType) extras.getSerializable("CONTACT_TYPE");
                    }
                    EScreenList screenList = EScreenList.CONTACT_DISPLAY;
                    // Only a BUDDIES contact whose sub type is exactly "XMPP" gets the buddy
                    // screen; the "" default keeps a missing sub type from reaching equals as
                    // null.
                    if (filterType == GlobalConstants.EContactsFilterType.BUDDIES &&
                            extras.getString("CONTACT_SUB_TYPE", "")
                                    .equals("XMPP")) {
                        screenList = EScreenList.XMPP_BUDDY_DISPLAY;
                    }
                    getCoordinator().flow(extras).goTo(screenList);
                }
                return true;
            case "com.lanvino.voip.action.DECLINE_REMINDER":
                String name = intent.getStringExtra("KEY_CALL_REMINDER_NAME");
                String date = intent.getStringExtra("KEY_CALL_REMINDER_DATE");
                // Name and date are forwarded only as a pair; if either is missing the call log
                // opens with an empty bundle.
                if (name != null && date != null) {
                    bundle.putString("KEY_CALL_REMINDER_NAME", name);
                    bundle.putString("KEY_CALL_REMINDER_DATE", date);
                }
                getCoordinator().flow(bundle).goTo(EScreenList.CALL_LOG_LIST);
                return true;
            case "NOTIFICATION_VOIP_MISSED_CALL":
                // Marking read runs asynchronously and is not awaited, so the call log may open
                // before the read state is updated.
                markAllRead();
                getCoordinator().flow(bundle).goTo(EScreenList.CALL_LOG_LIST);
                return true;
            case "ACTION_WIDGET_SMP_CALL_LOG":
                getCoordinator().flow(bundle).goTo(EScreenList.CALL_LOG_LIST);
                Analytics.send("widget_interaction");
                return true;
            case "ACTION_SEND_SMS":
                String accountNickName = intent.getStringExtra("SEND_SMS_FROM");
                Account account = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(accountNickName);
                // Requires an account with that nickname, SMS enabled on that account and SMS
                // enabled globally; if any check fails the case still returns true without
                // navigating.
                if (account != null &&
                        account.getBool(EAccountSetting.IsSMS) &&
                        BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms)) {
                    String numberTo = intent.getStringExtra("SEND_SMS_TO");
                    ArrayList<String> to = new ArrayList<>(); // Android API requires it - ArrayList
                    to.add(numberTo);
                    bundle.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
                    bundle.putStringArrayList("SMS_NUMBERS", to);
                    bundle.putString("KEY_ACCOUNT", accountNickName);
                    getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION);
                }
                return true;
            case "ACTION_WIDGET_SMP_IM":
                getCoordinator().flow().goTo(EScreenList.CONVERSATION_LIST);
                Analytics.send("widget_interaction");
                return true;
            case "NOTIFICATION_UNREAD_IM":
            case "NOTIFICATION_UNREAD_SMS":
            case "INTENT_NOTIFICATION_FILE_TRANSFER":
                Analytics.send("im_unread_notification_click");
                // -1 marks a missing session key; any id of 0 or more opens that conversation
                // directly, otherwise the list opens filtered by notification type.
                Long conversationId = intent.getLongExtra(
                        "NOTIFICATION_EXTRA_IM_SESSION_KEY", -1);
                if (conversationId >= 0) {
                    bundle.putLong("CONVERSATION_ID", conversationId);
                    getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION);
                } else {
                    if ("NOTIFICATION_UNREAD_IM".equals(intentKey)) {
                        bundle.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.IM);
                    } else if ("NOTIFICATION_UNREAD_SMS".equals(intentKey)) {
                        bundle.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.SMS);
                    } else {
                        bundle.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.IM);
                    }
                    getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION_LIST);
                }
                return true;
            case "INTENT_ACTION_SHOW_IM_AND_REQUEST_STORAGE":
                Long convId = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", -1);
                Long messageId = intent.getLongExtra("NOTIFICATION_EXTRA_IM_MESSAGE_KEY", -1);
                // Both ids must be present (0 or more) to open the conversation with the file
                // message; otherwise the error is logged and the IM list opens instead.
                if (convId >= 0 && messageId >= 0) {
                    bundle.putLong("CONVERSATION_ID", convId);
                    bundle.putLong("KEY_FILE_MESSAGE_ID", messageId);
                    getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION);
                } else {
                    Log.e(TAG, "Unexpected: ConvID: " + convId + " MessageID: " + messageId);
                    bundle.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.IM);
                    getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION_LIST);
                }
                return true;
            case "ACTION_SHOW_IM_ROOMS_TAB":
                Log.d(TAG, "Incoming " + "ACTION_SHOW_IM_ROOMS_TAB");
                bundle.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.CHAT_ROOM);
                getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION_LIST);
                return true;
            case "ACTION_SHOW_CHAT_ROOM":
                Analytics.send("im_unread_notification_click");
                // The id is forwarded without a range check, so a missing extra reaches the
                // conversation screen as -1.
                long chatRoomId = intent.getLongExtra("SHOW_CHAT_ROOM_EXTRA_ID", -1);
                Log.d(TAG, "Incoming chat room id: " + chatRoomId);
                bundle.putLong("CHAT_ROOM", chatRoomId);
                getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION);
                return true;
            case "ACTION_WIDGET_SMP_SETTINGS":
                getCoordinator().flow().goTo(EScreenList.SETTINGS);
                Analytics.send("widget_interaction");
                return true;
            case "NOTIFICATION_VOIP_VOICE_MAIL":
                String number = getVoicemailNumber();
                // With no voicemail number nothing opens, but the intent is still reported as
                // handled.
                if (number != null) {
                    bundle.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), number);

                    // Same Chromebook deferral as the call button; the lambda captures the bundle
                    // already filled with the dial number.
                    if (Utils.System.isChromebook(getActivity())) {
                        ThreadExecutors.scheduleForegroundWork(() -> {
                            getCoordinator().flow(bundle).goTo(EScreenList.DIALER);
                        }, 100);
                    } else {
                        getCoordinator().flow(bundle).goTo(EScreenList.DIALER);
                    }
                }
                return true;
            case "INTENT_ACTION_SHOW_ACCOUNTS":
                // When the accounts element is branded hidden, the request is redirected to
                // settings instead of the account list.
                if (ClientConfig.get().getGuiVisibilities().get(EGuiElement.Accounts) == EGuiVisibility.Hidden) {
                    getCoordinator().flow().goTo(EScreenList.SETTINGS);
                } else {
                    getCoordinator().flow().goTo(EScreenList.ACCOUNT_LIST);
                }
                return true;
            case "NOTIFICATION_NEW_BUDDY_REQUEST": {
                // Uses its own bundle instead of the shared one, so only the buddy-request flag is
                // passed.
                Bundle b = new Bundle();
                b.putBoolean("INTENT_NOTIFICATION_NEW_BUDDY_REQUEST", true);
                getCoordinator().flow(b).goTo(EScreenList.CONTACT_ROOT_SCREEN);
                return true;
            }
            case "NOTIFICATION_HDA":
                getCoordinator().flow().goTo(EScreenList.HELP_DESK);
                return true;
            case "com.lanvino.voip.action.START_CHAT": {
                Bundle b = new Bundle(intent.getExtras());
                getCoordinator().flow(b).goTo(EScreenList.CONVERSATION);
                return true;
            }
            case "com.lanvino.voip.action.SHOW_CALL_HISTORY": {
                Bundle b = new Bundle(intent.getExtras());
                getCoordinator().flow(b).goTo(EScreenList.CALL_LOG_LIST);
                return true;
            }
            case "FAST_SHORTCUT_ACTION_CALL":
                // The call result is ignored here; this case always returns true even if the
                // intent fails validation.
                handleCallActions(intent, intentKey, scheme);
                return true;
            case "FAST_SHORTCUT_ACTION_MESSAGE":
                bundle.putString("FAST_SHORTCUT_ACTION_MESSAGE", intent.getAction());
                getCoordinator().flow(bundle).goTo(EScreenList.CONVERSATION_LIST);
                return true;
            case Intent.ACTION_VIEW:
            default:
                // VIEW and unrecognised actions try the call path first, then custom schemes;
                // false is returned only when neither accepts the intent.
                if (handleCallActions(intent, intentKey, scheme)) {
                    return true;
                } else if (handleOtherActions(intent, intentKey, scheme)) {
                    return true;
                } else {
                    Log.e(TAG, "What's this? " + intentKey + ": " + intent);
                    return false;
                }
        }
    }

    /**
     * Accepts only text/plain shares with non-empty EXTRA_TEXT and opens the conversation list in
     * share mode carrying that text; any other type or empty text returns false.
     */
    private boolean handleActionSend(Intent intent) {
        ICoordinator coordinator = getCoordinator();
        if (coordinator == null) {
            CrashInDebug.with(TAG, "No coordinator..");
            return false;
        }
        if (!TextUtils.equals(intent.getType(), "text/plain")) {
            Log.fail(TAG, "Unsupported mime type: " + intent.getType());
            return false;
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) {
            Log.d(TAG, "Empty string.");
            return false;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_SHARE_TEXT", true);
        bundle.putString("KEY_SHARE_TEXT_VALUE", text);
        coordinator.flow(bundle).goTo(EScreenList.CONVERSATION_LIST);
        return true;
    }

    /**
     * Picks the first account whose VMNumber is non-blank after trimming, else falls back to the
     * primary account, and returns that account's number or null. For example, with accounts whose
     * numbers are "  " and "123", the first is skipped as blank and "123" is returned.
     */
    private String getVoicemailNumber() {
        Account voicemailAccount = null;
        //check for first account that has vm configured
        for (Account item : BriaGraph.INSTANCE.getAccounts().getAccounts()) {
            if (item.getStr(EAccountSetting.VMNumber) != null &&
                    !item.getStr(EAccountSetting.VMNumber).trim().isEmpty()) {
                voicemailAccount = item;
                break;
            }
        }

        //if no voicemail account exist, use the primary one
        if (voicemailAccount == null) {
            voicemailAccount = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        }

        if (voicemailAccount != null) {
            String vmn = voicemailAccount.getStr(EAccountSetting.VMNumber);
            if (!TextUtils.isEmpty(vmn)) {
                return vmn;
            }
        }

        return null;
    }

    private boolean handleOtherActions(Intent intent, String intentKey, String scheme) {
        // The collaboration scheme is handed to the presenter whole; the ws_api scheme needs an
        // updateUrl query parameter and otherwise falls through to false.
        if (scheme.equals(getActivity().getString(R.string.collaboration_scheme))) {
            mPresenter.handleVccsIntent(intent.getData());
            return true;
        } else if (scheme.equals(getActivity().getString(R.string.ws_api_scheme))) {
            if (intent.getData() == null) {
                return false;
            }

            String updateUrl = intent.getData().getQueryParameter("updateUrl");
            if (!TextUtils.isEmpty(updateUrl)) {
                String ip = updateUrl
                        + "?ip="
                        + BriaGraph.INSTANCE.getBriaServerController().getServerIp();
                Intent goToIntent = new Intent(Intent.ACTION_VIEW);
                goToIntent.setData(Uri.parse("http://" + ip));
                getActivity().startActivity(goToIntent);
                return true;
            }
        }

        return false;
    }

    private boolean handleCallActions(Intent intent, String intentKey, String scheme) {
        List<String> callIntents = Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_DIAL,
                Intent.ACTION_CALL, Intent.ACTION_CALL_PRIVILEGED, "FAST_SHORTCUT_ACTION_CALL");

        String packageName = getActivity().getPackageName();
        // Custom call actions are rebuilt with the running package name, so builds under a
        // different package match their own action strings.
        List<String> callIntentsBria = Arrays.asList(
                "com.lanvino.voip.action.CALL".replace("com.lanvino.voip", packageName),
                "com.lanvino.voip.action.CALL_NATIVE_PROMPT".replace("com.lanvino.voip", packageName));

        Set<String> callIntentsAll = new HashSet<>(callIntents);
        callIntentsAll.addAll(callIntentsBria);

        List<String> callSchemes = Arrays.asList("cpctel", "tel",
                "sip", "callto");
        // The accepted schemes are the four standard ones plus three taken from string resources;
        // duplicates collapse in the set.
        List<String> callSchemesBria = Arrays.asList(getActivity().getString(R.string.CallIntentScheme1),
                getActivity().getString(R.string.CallIntentScheme2),
                getActivity().getString(R.string.CallIntentScheme3));
        Set<String> callIntentsSchemeAll = new HashSet<>(callSchemes);
        callIntentsSchemeAll.addAll(callSchemesBria);
        // Validator.isValidCallUriScheme decides from the action and scheme against both sets;
        // attemptCall always returns true, so the result here equals the validation result.
        boolean intentMatchesCallAction = Validator.isValidCallUriScheme(intentKey, scheme,
                callIntentsAll, callIntentsSchemeAll);
        Log.i(TAG, "Call intent validation: " + intentMatchesCallAction);

        if (intentMatchesCallAction && attemptCall(intent)) {
            return true;
        }
        return false;
    }

    private boolean attemptCall(Intent intent) {
        // The flag is read before parsing so the presenter receives it even when parsing fails.
        boolean clearMissedNotif = intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false);

        CallIntentParseResult parseResult = null;
        try {
            // A parse failure leaves the result null, which is wrapped as an absent Optional, so
            // the presenter still gets a call request and continues the UI flow.
            parseResult = new CallIntentParseResult(intent);
        } catch (Exception e) {
            CrashInDebug.with(TAG, "Error parsing call Intent " + intent, e);
            // Clearing parse results when failure to parse, because must continue with ui flow!
            parseResult = null;
        }

        AbstractMainCoordinatorPresenter.IntentCallInfo callInfo = new AbstractMainCoordinatorPresenter.IntentCallInfo(
                Optional.fromNullable(parseResult), clearMissedNotif);

        mPresenter.attemptIntentCall(callInfo);

        return true;
    }

    private void markAllRead() {
        // Disposes any earlier mark-as-read subscription so repeated notifications do not stack
        // subscriptions.
        dispose(mClearMissedCallsDisposable);
        List<Completable> completables = new ArrayList<>();
        completables.add(BriaGraph.INSTANCE.getCallLogRepo().markAllRead());
        // Push-to-talk call log entries are marked seen only when push-to-talk is enabled.
        if (BriaGraph.INSTANCE.getPushToTalk().isEnabled()) {
            completables.add(BriaGraph.INSTANCE.getPttCallLog().markAllAsSeen());
        }

        // The merged Completable finishes when every source has completed; completion needs no
        // action, and an error is passed to CrashInDebug.
        mClearMissedCallsDisposable = Completable.merge(completables)
                .subscribe(() -> {
                }, e -> CrashInDebug.with(TAG, e));
    }

    /**
     * Accepts null so it can be called before the first subscription exists.
     */
    private void dispose(Disposable d) {
        if (d != null) {
            d.dispose();
        }
    }
}
