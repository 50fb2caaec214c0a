/*
 * Checks a dial plan of bar-separated rules, each a pattern with optional strip and prefix, where
 * the first rule matching a number rewrites it.
 */
package com.lanvino.common.controller.accounts.helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ProvisioningDialPlanTest {
    private val plan = ProvisioningDialPlan("911|0[1-9]xxxxxxxx;strip=1;prefix=+44|00x.T;strip=2;prefix=+|bad[")

    @Test
    fun firstMatchingRuleRewritesTheNumber() {
        // "0 20-123 4567" matches as the ten digits 0201234567; strip=1 drops the leading 0 and
        // prefix=+44 gives +44201234567.
        assertEquals(ProvisioningDialPlan.Result("+44201234567", false), plan.apply("0 20-123 4567").value)
        assertEquals(ProvisioningDialPlan.Result("911", false), plan.apply("911").value)
        // For 003312345, strip=2 leaves 3312345 and the prefix gives +3312345; only this rule's
        // result is expected to carry true.
        assertEquals(ProvisioningDialPlan.Result("+3312345", true), plan.apply("003312345").value)
    }

    @Test
    fun numberNoRuleMatchesIsLeftAlone() {
        // 12345 fits no rule and "01" is too short for the ten-digit one, so apply returns no
        // value, as it does for every number with an empty plan.
        assertFalse(plan.apply("12345").hasValue)
        assertFalse(plan.apply("01").hasValue)
        assertFalse(ProvisioningDialPlan("").apply("911").hasValue)
    }
}
