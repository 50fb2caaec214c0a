/*
 * Works out which setup wizard screens to show and returns their ids as a list, in the order they
 * were added. get reads permissions, settings, billing, license state and device type, and adds an
 * id for each screen whose condition holds. The phone-state check comes before the backdoor check,
 * so that screen can still appear when the backdoor is on. setWhatsNewComplete stores the current
 * version code, which isWhatsNewComplete compares against later.
 */
package com.lanvino.common.uireusable.wizard

import android.Manifest
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.billing.BillingUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils

object WizardManager {
    private val TAG = "WizardManager"
    val WIZARD_EULA = 1
    val SUBSCRIPTION_PHONE_STATE = 2
    val WIZARD_DOZE = 3
    val WIZARD_CALL_HEAD = 4
    val WHATS_NEW = 5
    val WIZARD_SUBSCRIPTION_INTRO = 7
    val WIZARD_SUBSCRIPTION = 8
    val WIZARD_LOCATION_SERVICES = 9
    val WIZARD_DATA_COLLECTION = 10
    val WIZARD_PHONE_STATE = 11
    val WIZARD_MICROPHONE_PERMISSION = 12

    fun get(context: Context, settingsCtrl: ISettingsReader<ESetting>): List<Int> {
        val completeness: MutableList<Int> = ArrayList()

        //Permissions
        val hasTelephonePermission = PermissionHandler.checkPermission(context, Manifest.permission.READ_PHONE_STATE)

        //Settings to be checked
        val eulaAccepted = settingsCtrl.getBool(ESetting.EulaAccepted)
        val isEulaDisclaimerContentAvailable = !AndroidUtils.isRawResourceEmpty(context, R.raw.eula)
        // The EULA disclaimer counts only when the EULA is not yet accepted and the raw eula
        // resource has content.
        val showEulaDisclaimer = !eulaAccepted && isEulaDisclaimerContentAvailable
        val gpsOnSipMessages = settingsCtrl.getBool(ESetting.FeatureAddGpsSipHeader)
        val hasLocationPermission = PermissionHandler.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

        //User 'Never Show Again' settings
        val neverShowDoze = settingsCtrl.getBool(ESetting.DozeModeNeverShow)
        val neverShowMicrophonePermission = settingsCtrl.getBool(ESetting.MicrophonePermissionNeverShow)
        val neverShowCallHead = settingsCtrl.getBool(ESetting.CallHeadNeverShow)
        val neverShowGpsDesc = settingsCtrl.getBool(ESetting.LocationServiceNeverShow)

        //Subscription and license
        val subscriptionEnabled = BillingUtils.isBillingAvailable() && settingsCtrl.getBool(ESetting.FeatureSubscriptionLicensing)
        val isSubscribed = settingsCtrl.getBool(ESetting.BillingWasSubscribed)
        val isWizardBackdoorActivated = settingsCtrl.getBool(ESetting.WizardBackdoor)

        //Add Phone State Permission
        if (subscriptionEnabled) {
            if (!hasTelephonePermission) {
                completeness.add(SUBSCRIPTION_PHONE_STATE)
            }
        } else {
            if (!hasTelephonePermission) {
                completeness.add(WIZARD_PHONE_STATE)
            }
        }
        //Skip all wizard screens for Wizard Backdoor
        if (isWizardBackdoorActivated) {
            // With the backdoor on, the result holds at most the phone-state id.
            return completeness
        }

        //Subscription screens
        if (subscriptionEnabled) {
            // If the app is neither licensed nor subscribed, both intro and subscription screens
            // are added. If it is licensed or subscribed but the EULA is not accepted, only the
            // intro is added. If it is licensed or subscribed and the EULA is accepted, nothing is
            // added here.
            if (!BriaGraph.licenseController.isLicensed && !isSubscribed) {
                completeness.add(WIZARD_SUBSCRIPTION_INTRO)
                completeness.add(WIZARD_SUBSCRIPTION)
            } else if (!eulaAccepted) {
                completeness.add(WIZARD_SUBSCRIPTION_INTRO)
            }
        }

        //Add EULA Screen
        if (!eulaAccepted && !subscriptionEnabled) {
            if (showEulaDisclaimer) {
                completeness.add(WIZARD_EULA)
            }
        }
        //Add Doze Mode Screen
        if (!AndroidUtils.checkDozeModeWhitelist(context)) {
            if (!neverShowDoze) {
                completeness.add(WIZARD_DOZE)
            }
        }

        //Call Heads
        val canDrawOverlays = BriaGraph.permissionChecker.specialPermissions.canDrawOverlays();
        // All three must hold: no overlay permission, not dismissed by the user, and not a
        // Chromebook.
        if (!canDrawOverlays && !neverShowCallHead && !Utils.System.isChromebook(context)) {
            Log.i(TAG, "WIZARD_CALL_HEAD: eval_start")
            Log.i(TAG, "checkCallHeadsPermission(): " + canDrawOverlays)
            Log.i(TAG, "neverShowCallHead: " + neverShowCallHead)
            Log.i(TAG, "Utils.System.isChromebook(getContext()): " + Utils.System.isChromebook(context))
            completeness.add(WIZARD_CALL_HEAD)
            Log.i(TAG, "WIZARD_CALL_HEAD: eval_stop")
        }

        //Audio Recording Screen (aka Microphone Usage)
        val hasMicrophonePermission = PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)
        if (!hasMicrophonePermission) {
            if (!neverShowMicrophonePermission) {
                completeness.add(WIZARD_MICROPHONE_PERMISSION)
            }
        }
        //Location Services
        if (gpsOnSipMessages) {
            if (!hasLocationPermission) {
                if (!neverShowGpsDesc) {
                    completeness.add(WIZARD_LOCATION_SERVICES)
                }
            }
        }

        //Data Collection Service Consent Screen
        val isBusinessIntelEnabled = settingsCtrl.getBool(ESetting.FeatureBusinessIntel)
        val isProvisioningEnabled = settingsCtrl.getBool(ESetting.FeatureProvisioning)
        val isDataCollectionComplete = settingsCtrl.getBool(ESetting.DataCollectionScreenComplete)
        // Example: business intel on, screen not completed, provisioning off gives
        // WIZARD_DATA_COLLECTION. Turning provisioning on suppresses it.
        if (isBusinessIntelEnabled && !isDataCollectionComplete && !isProvisioningEnabled) {
            completeness.add(WIZARD_DATA_COLLECTION)
        }

        //What's New
        val whatsNewFeature = settingsCtrl.getBool(ESetting.WhatsNewFeature)
        if (whatsNewFeature) {
            val changes = context.resources.getStringArray(R.array.whats_new_description_array)
            // True if at least one entry of the description array is non-empty.
            val showWhatsNew = changes.any { !TextUtils.isEmpty(it) }
            // Skipped on Chromebooks, when the current version was already marked complete, or
            // when there is no text to show.
            if (!Utils.System.isChromebook(context) && !isWhatsNewComplete(context, settingsCtrl) && showWhatsNew) {
                completeness.add(WHATS_NEW)
            }
            Log.i(TAG, "whatsNewFeature = " + whatsNewFeature)
            Log.i(TAG, "isWhatsNewComplete = " + isWhatsNewComplete(context, settingsCtrl))
        }
        return completeness
    }

    private fun isWhatsNewComplete(context: Context, settingsCtrl: ISettingsReader<ESetting>): Boolean {
        // Equal only after setWhatsNewComplete has stored this exact version code, so a new
        // version code makes What's New count as incomplete again.
        return Utils.Build.getVersionCode(context) == settingsCtrl.getStr(ESetting.WhatsNewRevision)
    }

    fun setWhatsNewComplete(context: Context, settingsCtrl: ISettings<ESetting>) {
        // Once this is stored, get stops adding WHATS_NEW until the version code changes.
        settingsCtrl.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(context))
    }
}
