/*
 * Decides whether a biometric login prompt may be shown and then shows it.
 * canShowBiometricAuthenticationDialog combines three settings checks with
 * isBiometricAuthenticationPossible, which turns the BiometricManager status into a boolean and
 * reports device capability to Analytics. showBiometricAuthenticationDialog opens a
 * BiometricPrompt on the given activity and reports the outcome through the caller's callback. It
 * does not repeat the gating checks itself.
 */
package com.lanvino.common.authentication

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.os.bundleOf
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import java.util.concurrent.Executor

/**
 * Provides fingerprint authentication.
 */
class BiometricAuthentication(
    private val settings: ISettingsReader<ESetting>,
    private val systemServices: SystemServices,
    private val executor: Executor,
    private val getString: (resource: Int) -> String
) {
    /**
     * Only these two outcomes reach the caller; transient mismatches produce neither.
     */
    enum class AuthenticationResult { Success, Fail }

    /**
     * A null or empty provisioning password counts as absent. Because && short-circuits, the
     * device check and its analytics event run only after all three settings pass.
     */
    fun canShowBiometricAuthenticationDialog(): Boolean {
        val isProvisioningPasswordPresent = !settings.getStr(ESetting.ProvisioningPassword).isNullOrEmpty()
        val isProvisioningEnabled = settings.getBool(ESetting.FeatureProvisioning)
        val isBiometricAuthEnabled = settings.getBool(ESetting.EnableBiometricAuthentication)
        return isProvisioningPasswordPresent && isProvisioningEnabled && isBiometricAuthEnabled && isBiometricAuthenticationPossible()
    }

    fun isBiometricAuthenticationPossible(): Boolean {

        val biometricManager = systemServices.biometricManager
        // The status code picks one branch, and each branch sends its own capability event.
        val canAuthenticate = biometricManager.canAuthenticate()
        return when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Analytics.send("fingerprint_capability", bundleOf(
                    "os_capable" to true,
                    "has_hardware" to true,
                    "has_enrolled" to true,
                ))
                true
            }
            // The hardware exists but cannot be used right now, so this event carries no
            // has_hardware or has_enrolled key.
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Analytics.send("fingerprint_capability", bundleOf(
                    "os_capable" to true,
                    "hw_unavailable" to true
                ))
                false }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Analytics.send("fingerprint_capability", bundleOf(
                    "os_capable" to true,
                    "has_hardware" to true,
                    "has_enrolled" to false
                ))
                Log.d(TAG, "has_enrolled: false")
                false
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Analytics.send("fingerprint_capability", bundleOf("os_capable" to true, "has_hardware" to false))
                Log.d(TAG, "hasHardware: false")
                false }
            else -> {
                CrashInDebug.with(TAG, "Unknown code: $canAuthenticate")
                false
            }
        }
    }

    fun showBiometricAuthenticationDialog(activity: AbstractActivity, callback: (AuthenticationResult) -> Unit) {
        val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                Log.d(TAG, "Authentication succeeded.")
                // The caller is notified before the analytics event is sent.
                callback(AuthenticationResult.Success)

                sendOutcomeToAnalytics("success")
            }

            // An unrecognised biometric leaves the prompt open for another try, so the caller is
            // not notified and only analytics records it.
            override fun onAuthenticationFailed() {
                Log.d(TAG, "Authentication failed.")

                sendOutcomeToAnalytics("transient_error")
            }

            // This branch also covers the user tapping the negative "use password" button or
            // cancelling. All of these become Fail for the caller.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Log.d(TAG, "Authentication error. Code: $errorCode, message: $errString")
                callback(AuthenticationResult.Fail)

                sendOutcomeToAnalytics("authentication_error")
            }

            private fun sendOutcomeToAnalytics(outcome: String) {
                Analytics.send("fingerprint_authentication", "action_outcome", outcome)
            }
        }

        // Device credentials are disallowed, so the negative button text is required. Without
        // confirmation, passive biometrics finish without an extra tap.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.tBiometricAuthenticationLoginUsingYourBiometricAuthentication))
                .setNegativeButtonText(getString(R.string.tBiometricAuthenticationUsePassword))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(false)
                .build()
        // Callbacks run on the injected executor, so the caller's callback runs on whatever thread
        // that executor uses.
        BiometricPrompt(activity, executor, authenticationCallback).authenticate(promptInfo)
    }

    companion object {
        private const val TAG = "BiometricAuthentication"
    }
}
