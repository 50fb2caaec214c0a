package com.lanvino.common.controller.im.articles

/**
 * The link preview of one message: [messageId] is the request id the preview was asked with,
 * [url] the page, and [title], [details] (its description) and [photoUrl] what the page's meta
 * tags say. [isSuccess] is false when the page could not be read or named no title; [isVccs] is
 * true for a conference invitation page.
 */
data class ArticleResult(
        val messageId: String,
        val url: String,
        val title: String? = null,
        val details: String? = null,
        val photoUrl: String? = null,
        val isSuccess: Boolean = false,
        val isVccs: Boolean = false)
