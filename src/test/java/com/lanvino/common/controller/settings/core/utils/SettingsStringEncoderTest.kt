/*
 * Checks that SettingsStringEncoder output hides the text, differs on each call and decrypts back,
 * while any altered output fails to decrypt. Each test builds Settings before using the encoder.
 */
package com.lanvino.common.controller.settings.core.utils

import com.lanvino.common.controller.settings.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStringEncoderTest {

    @Test
    fun encryptsSoThatOnlyDecryptGivesThePlainTextBack() {
        Settings(RuntimeEnvironment.getApplication())
        val first = SettingsStringEncoder.encrypt("room secret")!!
        val second = SettingsStringEncoder.encrypt("room secret")!!

        // The plain text must not appear anywhere inside the encrypted string.
        assertFalse(first.contains("room secret"))
        assertNotEquals(first, second) // a fresh nonce each time
        assertEquals("room secret", SettingsStringEncoder.decrypt(first))
    }

    @Test
    fun alteredTextDoesNotDecrypt() {
        Settings(RuntimeEnvironment.getApplication())
        val sealed = SettingsStringEncoder.encrypt("room secret")!!
        // The character at index 20 is replaced with a different letter, 'B' if it was 'A' and 'A'
        // otherwise, so the string really changes. decrypt must then return null rather than any
        // text.
        val altered = (if (sealed[20] == 'A') 'B' else 'A').let { sealed.substring(0, 20) + it + sealed.substring(21) }
        assertNull(SettingsStringEncoder.decrypt(altered))
    }
}
