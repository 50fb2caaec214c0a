package com.lanvino.common.pushtotalk

import com.counterpath.sdk.pb.PushToTalk as SdkPtt
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's PTT service, started by the settings through the SDK stand-in, in LAN mode. */
@RunWith(RobolectricTestRunner::class)
class PttServiceTest {

    @Test
    fun serviceOfASignedInUserWithPttOnReachesConnected() {
        GraphTestKit.account(EAccountType.Sip, "pat", GraphTestKit.freshDomain())
        val service = BriaGraph.pttService
        // PTT runs for a signed-in (provisioned) user who turned it on.
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureProvisioning, true)
            set(ESetting.ProvisioningUsername, "pat")
            set(ESetting.FeaturePushToTalk, true)
            set(ESetting.PushToTalkEnabled, true)
        }.commitUpdates()

        GraphTestKit.waitFor("service connected") { service.serviceStarted }
        assertEquals(SdkPtt.PttServiceStatus_Connected, service.serviceStatusFlowable.blockingFirst().serviceStatus)
        assertNotNull(service.pttServiceHandle)
    }
}
