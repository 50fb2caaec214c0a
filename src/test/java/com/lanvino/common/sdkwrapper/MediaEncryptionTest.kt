/*
 * Plain JUnit tests, without Robolectric. MediaEncryption takes its key from a supplier: data
 * sealed under one key reads back only under that key, and decrypting under another throws
 * GeneralSecurityException. An empty key leaves the data as it is and reports encryption off.
 * SdkFieldDecoder names SDK numeric codes and gives Unknown(n) for a code it does not match.
 */
package com.lanvino.common.sdkwrapper

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.security.GeneralSecurityException

class MediaEncryptionTest {

    @Test
    fun mediaIsReadBackOnlyWithTheKeyItWasWrittenWith() {
        var key = "first key"
        val encryption = MediaEncryption { key }
        val plain = "recorded call".toByteArray()
        val sealed = encryption.encrypt(plain)

        // The sealed bytes must differ from the plain ones, so encrypt did change them.
        assertFalse(sealed.contentEquals(plain))
        assertArrayEquals(plain, encryption.decrypt(sealed))
        // The lambda captures the variable, so the next decrypt is given the new key.
        key = "second key"
        try {
            encryption.decrypt(sealed)
            // Reached only if decrypt returned, so a successful decrypt under the wrong key fails
            // the test.
            throw AssertionError("decrypted with another key")
        } catch (expected: GeneralSecurityException) {
        }
    }

    @Test
    fun withoutAKeyMediaIsKeptAsItIs() {
        val encryption = MediaEncryption { "" }
        val plain = byteArrayOf(1, 2, 3)
        assertArrayEquals(plain, encryption.encrypt(plain))
        assertFalse(encryption.isEnabled)
    }

    @Test
    fun sdkCodesAreNamedAfterTheSdkConstants() {
        assertEquals("Available", SdkFieldDecoder.decodePresenceStatus(1))
        assertEquals("Incoming", SdkFieldDecoder.decodeSubscriptionType(1300))
        assertEquals("AuthenticationFailed", 16.decodeXmppAccountError())
        // 99 has no matching status, so the name falls back to Unknown with the number in
        // parentheses.
        assertEquals("Unknown(99)", 99.decodeXmppAccountStatus())
    }
}
