/*
 * Checks ArticleExtractor.parse, which turns a page's HTML, its URL and a message id into a link
 * preview result. The cases cover which tags win for title and details, how a relative image path
 * resolves, when a page gives no preview, and when it counts as a conference invitation.
 */
package com.lanvino.common.controller.im.articles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleExtractorTest {
    private val page = "https://news.example.org/a/b.html"

    @Test
    fun openGraphTagsWinOverTitleAndTheImageIsResolvedAgainstThePage() {
        // Attributes appear in either order and with either quote style, and the entity in the
        // title value is decoded.
        val html = """<html><head><title>Plain title</title>
            <meta content="Tom &amp; Jerry" property="og:title">
            <meta name="description" content="short">
            <meta property='og:description' content='The long story'>
            <meta property="og:image" content="/img/pic.png"></head></html>"""
        val result = ArticleExtractor.parse(html, page, "7|see this")
        assertTrue(result.isSuccess)
        assertEquals("7|see this", result.messageId)
        assertEquals("Tom & Jerry", result.title)
        assertEquals("The long story", result.details)
        assertEquals("https://news.example.org/img/pic.png", result.photoUrl)
        assertFalse(result.isVccs)
    }

    @Test
    fun withoutMetaTagsTheTitleAndDescriptionAreUsed() {
        // The title's line break and runs of spaces collapse to single spaces and the ends are
        // trimmed. The capitalised description name still matches.
        val html = "<title>\n  Hello   world </title><meta name=\"Description\" content=\"About it\">"
        val result = ArticleExtractor.parse(html, page, "1|x")
        assertEquals("Hello world", result.title)
        assertEquals("About it", result.details)
        assertNull(result.photoUrl)
    }

    @Test
    fun aPageWithoutTitleIsNoPreview() {
        assertFalse(ArticleExtractor.parse("<p>nothing</p>", page, "1|x").isSuccess)
    }

    @Test
    fun aConferencePageIsAnInvitation() {
        val html = "<meta property=\"og:type\" content=\"video.conference\"><meta property=\"og:title\" content=\"Weekly\">"
        // An og:type of video.conference sets the invitation flag.
        assertTrue(ArticleExtractor.parse(html, page, "1|x").isVccs)
    }
}
