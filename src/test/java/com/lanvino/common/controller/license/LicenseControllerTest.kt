/*
 * Checks which features LicenseController grants for a given set of store purchases. TestStore
 * answers isPurchased from a fixed set, so each test decides what is paid. The controller is built
 * around that store and queried through checkFeature and isLicensed.
 */
package com.lanvino.common.controller.license

import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.billing.UnavailableBillingImpl
import com.lanvino.common.controller.license.features.EFeature
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseControllerTest {

    /** Purchases as a store would report them; only test code marks anything paid. */
    private class TestStore(private val paid: Set<EBillingItem>) : IBillingCtrlActions {
        /**
         * Membership in the set is the whole answer, so an empty set means nothing is bought.
         */
        override fun isPurchased(item: EBillingItem) = item in paid
    }

    @Test
    fun featureIsRefusedWhileUnpaid() {
        val store = UnavailableBillingImpl()
        // The paid set is whatever UnavailableBillingImpl reports as purchased. With that set,
        // every feature must be refused.
        val controller = LicenseController(TestStore(EBillingItem.values().filter { store.isPurchased(it) }.toSet()))

        EFeature.values().forEach { assertFalse(it.name, controller.checkFeature(it)) }
        assertFalse(controller.isLicensed)
    }

    @Test
    fun onlyTheBoughtFeatureIsGrantedAndOnlyASubscriptionLicensesTheApp() {
        val controller = LicenseController(TestStore(setOf(EBillingItem.IMPSFeature)))

        // IMPSFeature unlocks IMPS alone. A feature purchase does not set isLicensed, while an
        // annual subscription does.
        assertTrue(controller.checkFeature(EFeature.IMPS))
        assertFalse(controller.checkFeature(EFeature.Video))
        assertFalse(controller.isLicensed)
        assertTrue(LicenseController(TestStore(setOf(EBillingItem.SubscriptionLicenseAnnual))).isLicensed)
    }

    @Test
    fun nothingIsGrantedAfterDestroy() {
        val controller = LicenseController(TestStore(EBillingItem.values().toSet()))
        // Even with every item paid, destroy leaves no feature granted and the app unlicensed.
        controller.destroy()

        assertFalse(controller.checkFeature(EFeature.IMPS))
        assertFalse(controller.isLicensed)
    }
}
