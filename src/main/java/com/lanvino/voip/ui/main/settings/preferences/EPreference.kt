package com.lanvino.voip.ui.main.settings.preferences

import androidx.annotation.StringRes
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.voip.R

/**
 * The rows of the preference screens (preferences, advanced, conferences, security): a heading, a
 * link to another screen, or the [setting] a row edits and how ([kind]). A row whose [dependsOn]
 * switch is off, or whose brand [feature] is off, is not shown. A [Kind.Choice] row stores the
 * position of the chosen [choices] entry; [error] is what a refused value is told with.
 */
enum class EPreference(
    val kind: Kind,
    @StringRes val titleResId: Int,
    val setting: ESetting? = null,
    val dependsOn: EPreference? = null,
    val feature: ESetting? = null,
    @StringRes val choices: List<Int> = emptyList(),
    @StringRes val error: Int = 0
) : IGuiElement {
    // Preferences
    NotificationsHeader(Kind.Header, R.string.tPref_Notifications),
    Notifications(Kind.Switch, R.string.tPref_NotificationsEnabled, ESetting.NotificationsEnabled),
    NotifyMissedCalls(Kind.Switch, R.string.tPref_NotifyMissedCalls, ESetting.NotificationsMissedCallEnabled, Notifications),
    NotifyMessages(Kind.Switch, R.string.tPref_NotifyMessages, ESetting.NotificationsIMEnabled, Notifications),
    NotifyVoicemail(Kind.Switch, R.string.tPref_NotifyVoicemail, ESetting.NotificationsVoicemailEnabled, Notifications),
    ContactsHeader(Kind.Header, R.string.tPref_Contacts),
    ContactSortOrder(Kind.Choice, R.string.tPref_ContactSortOrder, ESetting.ContactSortOrder,
        choices = listOf(R.string.tPref_FirstName, R.string.tPref_LastName)),
    ContactDisplayOrder(Kind.Choice, R.string.tPref_ContactDisplayOrder, ESetting.ContactDisplayOrder,
        choices = listOf(R.string.tPref_FirstNameFirst, R.string.tPref_LastNameFirst)),
    CallsHeader(Kind.Header, R.string.tPref_Calls),
    PlayKeypadTone(Kind.Switch, R.string.tPref_PlayKeypadTone, ESetting.PlayKeypadTone),
    ShowUriDomain(Kind.Switch, R.string.tPref_ShowUriDomain, ESetting.ShowUriDomain),
    PlayPttTone(Kind.Switch, R.string.tPref_PlayPttTone, ESetting.PlayPttTone, feature = ESetting.FeaturePushToTalk),
    AppearanceHeader(Kind.Header, R.string.tPref_Appearance),
    Colors(Kind.Link, R.string.tSelectColors),

    // Advanced
    MaxCalls(Kind.Number, R.string.tPref_MaxCalls, ESetting.MaxCallsAllowed, error = R.string.tPref_NotANumber),
    CustomPrefixCalling(Kind.Switch, R.string.tPref_CustomPrefixCalling, ESetting.CustomPrefixCallingEnabled,
        feature = ESetting.FeatureCustomPrefixCalling),
    CustomPrefix(Kind.Text, R.string.tPref_CustomPrefix, ESetting.CustomPrefix, CustomPrefixCalling,
        ESetting.FeatureCustomPrefixCalling, error = R.string.tPref_BadPrefix),
    Qos(Kind.Switch, R.string.tPref_Qos, ESetting.Qos),
    Allow3gCall(Kind.Switch, R.string.tPref_Allow3gCall, ESetting.Allow3gCall),
    StripDash(Kind.Switch, R.string.tPref_StripDash, ESetting.StripDash),
    CallerIdMatching(Kind.Switch, R.string.tPref_CallerIdMatching, ESetting.CallerIdContactsMatching),
    PttSessionTimeout(Kind.Number, R.string.tPref_PttSessionTimeout, ESetting.PttSessionTimeout,
        feature = ESetting.FeaturePushToTalk, error = R.string.tPref_NotANumber),

    // Conferences
    Collaboration(Kind.Switch, R.string.tPref_Collaboration, ESetting.CollaborationEnabled),
    CollabRecording(Kind.Switch, R.string.tPref_CollabRecording, ESetting.CollaborationRecordingEnabled, Collaboration),

    // Security
    Biometric(Kind.Switch, R.string.tPref_Biometric, ESetting.EnableBiometricAuthentication);

    enum class Kind { Header, Link, Switch, Text, Number, Choice }

    /** A row sits in the switch it depends on. */
    override val parent: IGuiElement?
        get() = dependsOn
}
