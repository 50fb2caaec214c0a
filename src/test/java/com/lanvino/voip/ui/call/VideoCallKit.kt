/*
 * Sets up both ends of a video call for the video tests. Construction grants the call and camera
 * permissions, reports a camera, buys the video feature unless buyVideo is false, and starts a
 * second SIP stack as the far phone on a fresh domain. It then launches the app, turns
 * VideoEnabled on for a new SIP account there, and returns only once both accounts are registered.
 * The far stack's observer copies each remote-video report into farSees, which tests poll. Callers
 * own far and destroy it when they finish.
 */
package com.lanvino.voip.ui.call

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.pb.Account
import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.modules.buy
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.voip.Launcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A video call's start, for the video job tests: video bought by the test alone (unless not [buyVideo]), a camera,
 * the app started with a video-enabled account [user] and a far stand-in phone [farNumber] on a fresh
 * domain, both registered; [farSees] tells whether the far phone last heard video from its call.
 */
class VideoCallKit(user: String, farNumber: String, buyVideo: Boolean = true) {
    /**
     * A separate SIP stack in the same process; tests answer or place the far phone's calls
     * through its callManager.
     */
    val far: SipStackManager
    val farAccount: SipAccount
    val main: Activity
    /**
     * Both accounts register here; tests build the far phone's SIP URI to this side from it.
     */
    val domain = GraphTestKit.freshDomain()
    /**
     * Null until the far stack reports any remote-video change, then the sending flag of the
     * latest report.
     */
    var farSees: Boolean? = null
    /**
     * Only onRemoteVideoChanged does anything; the field keeps a strong reference to the observer
     * that attachWeakObserver receives.
     */
    private val farWatch = object : CallManager.ICallManagerObserver {
        override fun onNewCall(call: CallData) {}
        override fun onCallStateChanged(call: CallData, previous: CallData.ECallState) {}
        override fun onCallEnded(call: CallData, statistics: Conversation.ConversationStatistics?) {}
        override fun onRemoteVideoChanged(call: CallData, sending: Boolean) { farSees = sending }
    }

    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        if (buyVideo) GraphTestKit.buy(EBillingItem.VideoFeature)
        far = SipStackManager(app)
        far.callManager.attachWeakObserver(farWatch)
        farAccount = far.createSipAccount("far", Account.AccountSettings().also { it.username = farNumber; it.domain = domain })
        farAccount.enable()
        // The account is created only after launch, and video is enabled on it through the
        // accounts controller.
        main = Launcher.launch()
        val account = GraphTestKit.account(EAccountType.Sip, user, domain)
        BriaGraph.accounts.updateAccount(account, account.data.transaction.set(EAccountSetting.VideoEnabled, true))
        // Blocks until both are registered, so a test can dial or place a call as soon as
        // construction returns.
        GraphTestKit.waitFor("both registered") { farAccount.isRegistered && account.state == ERegistrationState.Registered }
    }
}
