/*
 * Tests how ActivityResolver.intentFor sets launch flags from the phone state it is given. With no
 * calls the intent carries CLEAR_TOP and SINGLE_TOP. During a call CLEAR_TOP is absent and
 * REORDER_TO_FRONT is set, and the action passes through unchanged. Phone is a mutable
 * IPhoneCtrlState whose call count decides its phone state. LoggedOut is an IProvisioning that
 * does nothing and reports the first EProvisioningState constant. Main is a target whose activity
 * class is the plain Activity.
 */
package com.lanvino.common.uiframework.activities

import android.app.Activity
import android.content.Intent
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.IPhoneCtrlState
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.BriaError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityResolverTest {

    private class Phone(var calls: Int) : IPhoneCtrlState {
        /**
         * calls is a var, so the test can change the count on the same instance the resolver
         * holds.
         */
        override fun getCallCount() = calls
        override fun getLastError() = BriaError("")
        override fun isCallbackEnabled() = false
        /**
         * Any non-zero count, for example 1, reports eInCall; only 0 reports eIdle.
         */
        override fun getPhoneState() =
            if (calls == 0) IPhoneCtrlEvents.EPhoneState.eIdle else IPhoneCtrlEvents.EPhoneState.eInCall
    }

    private object LoggedOut : IProvisioning {
        override fun getLoginState(): EProvisioningState = EProvisioningState.values().first()
        override fun logIn(username: String?, password: String?, serverUrl: String?) = Unit
        override fun logOut() = Unit
        override fun triggerRefresh() = Unit
        override fun attachObserver(observer: IProvisioningObserver?) = Unit
        override fun detachObserver(observer: IProvisioningObserver?) = Unit
    }

    private object Main : IActivityEnum {
        override fun getActivityClass(): Class<out Activity> = Activity::class.java
    }

    @Test
    fun clearsTheActivitiesAboveOnlyWithoutACall() {
        val context = RuntimeEnvironment.getApplication()
        val phone = Phone(0)
        // The resolver keeps the Phone instance, so the later change to calls reaches it.
        val resolver = ActivityResolver(Settings(context), LoggedOut, phone)
        val clearTop = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // Masking with both flags and comparing against both checks that each one is set, not just
        // either.
        assertEquals(clearTop, resolver.intentFor(context, Main, "SHOW", null).flags and clearTop)

        phone.calls = 1
        val duringCall = resolver.intentFor(context, Main, "SHOW", null)
        // Only CLEAR_TOP is checked for absence here; SINGLE_TOP is not asserted either way during
        // a call.
        assertEquals(0, duringCall.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, duringCall.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        assertEquals("SHOW", duringCall.action)
    }
}
