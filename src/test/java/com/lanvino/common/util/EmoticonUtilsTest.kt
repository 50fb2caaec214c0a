/*
 * Checks that emoticon text turns into emoji only where it stands alone.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Test

class EmoticonUtilsTest {

    @Test
    fun onlyStandaloneEmoticonsAreReplaced() {
        assertEquals("hi \uD83D\uDE42! \uD83D\uDE09", EmoticonUtils.injectEmoticons("hi :-)! ;)"))
        // A ":)" between letters inside a URL stays as typed.
        assertEquals("see http://host/a:)b", EmoticonUtils.injectEmoticons("see http://host/a:)b"))
    }
}
