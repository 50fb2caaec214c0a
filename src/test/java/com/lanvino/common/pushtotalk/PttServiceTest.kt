/*
 * Runs the app's PTT service through the application graph with a SIP account in place.
 * Provisioning, a provisioning username and both PTT settings are switched on in one committed
 * transaction. The service must then report started, with Connected status and a handle. Turning
 * PushToTalkEnabled off must clear the handle and the started flag.
 */
package com.lanvino.common.pushtotalk

import com.counterpath.sdk.pb.PushToTalk as SdkPtt
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's PTT service, started and stopped by the settings through the SDK stand-in, in LAN mode. */
@RunWith(RobolectricTestRunner::class)
class PttServiceTest {

    /** A signed-in (provisioned) user with a SIP account turns PTT on, then off. */
    @Test
    fun serviceOfASignedInUserWithPttOnReachesConnectedAndTurningPttOffShutsItDown() {
        GraphTestKit.account(EAccountType.Sip, "pat", GraphTestKit.freshDomain())
        val service = BriaGraph.pttService
        // All four settings change in a single commit instead of one set call each.
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureProvisioning, true)
            set(ESetting.ProvisioningUsername, "pat")
            set(ESetting.FeaturePushToTalk, true)
            set(ESetting.PushToTalkEnabled, true)
        }.commitUpdates()
        // waitFor pumps the registration, IM and main threads until serviceStarted is true,
        // failing after 30 s.
        GraphTestKit.waitFor("service connected") { service.serviceStarted }
        // blockingFirst takes the first status the flowable yields to this subscriber, which must
        // already be Connected.
        assertEquals(SdkPtt.PttServiceStatus_Connected, service.serviceStatusFlowable.blockingFirst().serviceStatus)
        assertNotNull(service.pttServiceHandle)

        BriaGraph.settings.set(ESetting.PushToTalkEnabled, false)
        // The handle going null marks shutdown; serviceStarted must be false by then as well.
        GraphTestKit.waitFor("service shut down") { service.pttServiceHandle == null }
        assertFalse(service.serviceStarted)
    }
}
