/*
 * Checks two things in PhoneNumber: how getNumber trims a number, and how the combined label is
 * looked up. Each assertion builds a PhoneNumber directly and reads one getter. Labels are read
 * through the Robolectric application context, so the expected strings come from the app's
 * resources.
 */
package com.lanvino.common.controller.contacts.local.data

import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneNumberTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun numberIsCutAtTheDomainOrAtItsParameters() {
        // With false the number stops before '@'. With true it keeps the domain but drops
        // everything from ';'.
        val n = PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, -1, "123@host;x")
        assertEquals("123", n.getNumber(false))
        assertEquals("123@host", n.getNumber(true))
        // A leading '@' leaves nothing before it, so the whole text comes back rather than an
        // empty number.
        assertEquals("@host", PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -1, "@host").getNumber(false))
    }

    @Test
    fun labelsComeFromTheAppResources() {
        assertEquals("Mobile", PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, "1").getCombinedNumberLabel(context))
        assertEquals("Custom", PhoneNumber(PhoneNumber.MainType.IM_CUSTOM, -1, "a").getCombinedNumberLabel(context))
        // For a SIP address the subtype 42 plays no part, and the label names the main type.
        assertEquals("Softphone/SIP address", PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, 42, "a").getCombinedNumberLabel(context))
    }
}
