/*
 * Checks Settings against the app's storage through Robolectric. Values written by one instance
 * are read by a new one, observers hear only changes to the settings they watch, the owner follows
 * provisioning, and null restores defaults. A transaction gathers several writes into one observer
 * call, made on commitUpdates.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * All tests use the same application context, so a second Settings built from it reads what
     * the first wrote.
     */
    private val context = RuntimeEnvironment.getApplication()

    private class Recorder : ISettingsObserver {
        val calls = mutableListOf<Set<ESetting>>()
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            // The changed set is copied, so each record holds exactly what one call reported.
            calls.add(changedSettings.toSet())
        }
    }

    @Test
    fun writtenValuesAreKeptForANewSettingsInstance() {
        val settings = Settings(context)
        settings.set(ESetting.BriaApiListenPort, 9123)
        settings.set(ESetting.PttMuteUntil, 0) // an Int into a Long setting
        // Lists of objects are stored and then read back as their class through getList.
        settings.set(ESetting.ProvisioningStoredProfiles, listOf(ProfileInfo("alice", "pw", true)))
        val range = PttUnicastIpRange().apply { start = "127.0.0.1"; end = "127.0.0.9" }
        settings.set(ESetting.PttUnicastIpRanges, listOf(range))

        // This is a new instance, so the values must come from storage rather than from the first
        // instance's memory.
        val reopened = Settings(context)
        assertEquals(9123, reopened.getInt(ESetting.BriaApiListenPort))
        assertEquals(0L, reopened.getLong(ESetting.PttMuteUntil))
        val profile = reopened.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo::class.java)!!.single()
        assertEquals("alice", profile.username)
        assertTrue(profile.keepPassword)
        assertEquals(listOf(range), reopened.pttUnicastIpRanges)
    }

    @Test
    fun observerIsToldOnlyOfChangesToWatchedSettings() {
        val settings = Settings(context)
        val recorder = Recorder()
        // The recorder is held by a local, which keeps it alive behind the weak reference for the
        // whole test.
        settings.attachWeakObserver(recorder, EnumSet.of(ESetting.ImPresence, ESetting.Sms))

        settings.set(ESetting.Qos, true)           // not watched
        settings.set(ESetting.ImPresence, true)    // same as default: no change
        // This is a real change, recorded as the first call.
        settings.set(ESetting.ImPresence, false)
        val transaction = settings.startTransaction()
        transaction[ESetting.Sms] = false
        // ImPresence goes back to true, a change from the false just written. Qos also changes but
        // is not watched.
        transaction[ESetting.ImPresence] = true
        transaction[ESetting.Qos] = false
        assertEquals(1, recorder.calls.size)       // nothing told before the commit
        transaction.commitUpdates()

        // The transaction's watched changes arrive together as one set, and Qos is left out.
        assertEquals(listOf(setOf(ESetting.ImPresence), setOf(ESetting.Sms, ESetting.ImPresence)), recorder.calls)
        settings.detachObserver(recorder)
        // After detach, changes no longer reach the recorder.
        settings.set(ESetting.Sms, true)
        assertEquals(2, recorder.calls.size)
    }

    @Test
    fun ownerFollowsTheProvisioningUser() {
        val settings = Settings(context)
        var told = 0
        val ownerObserver = object : ISettingsOwnerObserver {
            override fun onOwnerChanged() { told++ }
        }
        // This is also weak, and the local keeps the observer alive.
        settings.attachWeakOwnerObserver(ownerObserver)

        settings.set(ESetting.ProvisioningUsername, "bob")
        assertEquals("", settings.owner)           // provisioning off: no owner
        settings.set(ESetting.FeatureProvisioning, true)
        assertEquals("bob", settings.owner)
        // The owner changed once, from empty to bob, and the observer heard it once.
        assertEquals(1, told)
    }

    @Test
    fun nullClearsASettingBackToItsDefault() {
        val settings = Settings(context)
        settings.set(ESetting.MaxCallsAllowed, 1)
        // null removes the stored value, so reads give the setting's default again.
        settings.set(ESetting.MaxCallsAllowed, null)
        assertEquals(ESetting.MaxCallsAllowed.defaultValue, settings.getInt(ESetting.MaxCallsAllowed))
    }
}
