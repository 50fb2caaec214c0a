/*
 * Checks the HTTP authorization headers and query encoding of HttpBasicUtility. It covers a Digest
 * answer computed from a server challenge, a Basic header and the form-encoding of query values.
 */
package com.lanvino.common.util.http

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpBasicUtilityTest {

    @Test
    fun digestAnswerFollowsRfc2617() {
        // The worked example of RFC 2617, section 3.5.
        val challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
                "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""
        // The arguments after the password are the method, the URI and the client nonce, so every
        // input to the response hash is fixed.
        val answer = HttpBasicUtility.digestAuthorization(challenge, "Mufasa", "Circle Of Life", "GET",
                "/dir/index.html", "0a4f113b")
        assertTrue(answer, answer.contains("response=\"6629fae49393a05397450978507c4ef1\""))
        // Of the qop values offered, auth is chosen, and the nonce count starts at 00000001.
        assertTrue(answer.contains("qop=auth, nc=00000001"))
        // The challenge's opaque value is echoed back unchanged.
        assertTrue(answer.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""))
    }

    @Test
    fun basicAndQueryAreEncoded() {
        assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", HttpBasicUtility.basicAuthorization("Aladdin", "open sesame"))
        // A space becomes + and & and = are percent-encoded; linkedMapOf keeps the pairs in the
        // order of the expected string.
        assertEquals("user=a+b&pw=%26%3D", HttpBasicUtility.getQuery(linkedMapOf("user" to "a b", "pw" to "&=")))
    }
}
