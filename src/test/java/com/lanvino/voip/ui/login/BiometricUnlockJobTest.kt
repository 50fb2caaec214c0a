/*
 * Drives the log-in screen for a returning provisioning user through the biometric prompt.
 * returningUser gives the server the user's credentials and a SIP account, turns provisioning and
 * biometric authentication on, and stores the user name, password and server URL as an earlier
 * log-in would have. It also sets whether the shadow biometric manager reports that the device can
 * authenticate. Each test then launches the app, settles the prompt with success or an error, and
 * checks the provisioning state and the activity in front.
 */
package com.lanvino.voip.ui.login

import android.hardware.biometrics.BiometricManager
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import standin.servers.ProvisioningServerStandIn

/** Where the user turned biometric log-in on, a fingerprint logs in with the stored password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class BiometricUnlockJobTest {
    /**
     * Built with each test instance and stopped after each test, so every test gets its own server
     * and URL.
     */
    private val server = ProvisioningServerStandIn()

    @After
    fun stop() = server.stop()

    /** A user who logged in before (the password kept) and turned biometric log-in on. */
    private fun returningUser(biometrics: Boolean) {
        server.keep("dan", "pw", emptyMap(), mapOf("Sip" to mapOf("UserName" to "dan", "Domain" to GraphTestKit.freshDomain())))
        // Both flags must be on. The provisioning feature routes the start through LoginActivity,
        // and the biometric setting is the user's opt-in.
        listOf(ESetting.FeatureProvisioning to true, ESetting.EnableBiometricAuthentication to true).forEach { (s, v) -> BriaGraph.settings.set(s, v) }
        mapOf(ESetting.ProvisioningUsername to "dan", ESetting.ProvisioningPassword to "pw", ESetting.ProvisioningServerUrl to server.url)
            .forEach { (s, v) -> BriaGraph.settings.set(s, v) }
        // Robolectric's shadow of the system BiometricManager makes canAuthenticate report the
        // chosen result for the rest of the test.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(biometrics)
    }

    @Test
    fun aFingerprintLogsInWithTheStoredPassword() {
        returningUser(biometrics = true)
        val front = Launcher.launch()
        assertTrue(front is LoginActivity)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        GraphTestKit.waitFor("the log-in") { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        assertTrue(Launcher.follow(front) is MainActivity)
    }

    /** A device without biometrics asks for the password; a refused fingerprint leaves the form. */
    @Test
    fun withoutAnAcceptedFingerprintTheFormStays() {
        returningUser(biometrics = false)
        assertTrue(Launcher.launch() is LoginActivity)
        // With biometrics reported unavailable, no prompt session was opened, so the user has only
        // the password form.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        // A second call in the same test sets the same settings again over the first call's
        // values. The only change is that the device now reports biometrics, so this launch opens
        // a prompt.
        returningUser(biometrics = true)
        val front = Launcher.launch()
        // An error ends the prompt session without authenticating. The stored password is
        // therefore not sent, and the state stays LoggedOut.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        GraphTestKit.waitFor("the answer") { true }
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
        assertTrue(Launcher.follow(front) is LoginActivity)
    }
}
