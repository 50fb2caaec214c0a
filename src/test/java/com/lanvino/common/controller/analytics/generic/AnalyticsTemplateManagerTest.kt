/*
 * Fills the analytics report template from the real analytics database and checks the XML text
 * that parseTemplate returns. It uses a stub settings reader that only knows the provisioning user
 * name and an accounts proxy that answers null to every call.
 */
package com.lanvino.common.controller.analytics.generic

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AnalyticsTemplateManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A shared instance from getInstance; tearDown closes it and destroys the instance, so the
     * next test opens a fresh one.
     */
    private val db = AnalyticsDatabaseHelper.getInstance(context)

    private val settings = object : ISettingsReader<ESetting> {
        // Only ProvisioningUsername has a value; every other string is empty, every flag false and
        // every number zero.
        override fun getStr(key: ESetting) = if (key == ESetting.ProvisioningUsername) "alice@example.org" else ""
        override fun getBool(key: ESetting) = false
        override fun getInt(key: ESetting) = 0
        override fun <T> getList(key: ESetting, clazz: Class<T>): List<T>? = null
    }

    /** No account of the app matches a stored one (they may have been removed since). */
    private val accounts = Proxy.newProxyInstance(IAccounts::class.java.classLoader, arrayOf(IAccounts::class.java)) { _, _, _ -> null } as IAccounts

    @After
    fun tearDown() {
        db.close()
        AnalyticsDatabaseHelper.destroyInstance()
    }

    private fun storeCall(account: String, duration: String) = db.insertCall(AnalyticsDO().apply {
        setValue("userName", "alice@example.org")
        setValue("accountId", account)
        setValue("callDuration", duration)
        setValue("audioInCodec", "OPUS")
    })

    @Test
    fun reportIsFilledFromStoredDataWithCallsLimitedToMaxEntries() {
        // The crash count stored as misc data is expected back as the crashes element.
        db.setMiscDataValue("numCrashes", "2")
        db.incAccountIncomingIMs("acc_3", "alice@example.org")
        storeCall("acc_3", "65")
        storeCall("acc_3", "12")
        storeCall("acc_3", "7")

        // The second argument, 2, caps the calls per report: of the three stored calls only those
        // with durations 65 and 12 appear, and exactly two call elements are written.
        val report = AnalyticsTemplateManager.getInstance(context, settings, accounts, db)
                .parseTemplate(context, 2, "alice@example.org")!!

        assertTrue(report.contains("<user>alice@example.org</user>"))
        assertTrue(report.contains("<crashes>2</crashes>"))
        assertTrue(report.contains("<account id=\"acc_3\">"))
        // The one incoming IM counted for acc_3 appears as incoming_ims 1.
        assertTrue(report.contains("<incoming_ims>1</incoming_ims>"))
        assertTrue(report.contains("<duration>65</duration>"))
        assertTrue(report.contains("<duration>12</duration>"))
        assertFalse("only maxEntries calls", report.contains("<duration>7</duration>"))
        assertEquals(2, Regex("<call>").findAll(report).count())
        // Optional elements without a value are left out, and no template attribute is written.
        assertFalse(report.contains("<vqm_report"))
        assertFalse(report.contains("repeat="))
    }
}
