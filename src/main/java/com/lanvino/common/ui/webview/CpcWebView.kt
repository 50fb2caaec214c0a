/*
 * Wires a WebViewClient, set once in init, to three subjects: page callbacks push their URL, and
 * both URL-override callbacks go through override, which decides whether the WebView loads a link
 * itself.
 */
package com.lanvino.common.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A WebView (JavaScript on) that reports page starts and finishes, and hands links that are not
 * web pages (http/https) to [overrideUrlObservable] instead of loading them.
 */
class CpcWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {

    /**
     * Subjects never replay, so a listener must subscribe before the first loadUrl to see that
     * page's start.
     */
    private val pageStarted = PublishSubject.create<String>()
    private val pageFinished = PublishSubject.create<String>()
    private val overrideUrl = PublishSubject.create<String>()

    val loadPageStartedObservable: Observable<String> get() = pageStarted
    val loadPageFinishedObservable: Observable<String> get() = pageFinished
    val overrideUrlObservable: Observable<String> get() = overrideUrl

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // A null URL goes out as an empty string, because RxJava subjects refuse null.
                pageStarted.onNext(url.orEmpty())
            }

            override fun onPageFinished(view: WebView, url: String?) {
                pageFinished.onNext(url.orEmpty())
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    override(request.url.toString())

            @Deprecated("Before API 24")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = override(url)
        }
    }

    private fun override(url: String): Boolean {
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme == "http" || scheme == "https") return false
        overrideUrl.onNext(url)
        return true
    }
}
