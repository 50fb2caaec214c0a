package com.lanvino.voip.ui.shared.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Shows a web page inside the app (help, announcements, the emergency address form, a brand's
 * extra pages). The navigation bundle names the page: [KEY_URL] and, optionally, [KEY_TITLE] for
 * the toolbar. Back goes back in the page history first.
 */
@Layout(R.layout.webview_screen)
class WebViewScreen : AbstractScreen<WebViewPresenter>() {

    companion object {
        const val KEY_URL = "webview_url"
        const val KEY_TITLE = "webview_title"
    }

    @InjectView(R.id.webview_screen_web_view)
    private var mWebView: WebView? = null

    @InjectView(R.id.webview_screen_progress)
    private var mProgress: ProgressBar? = null

    override fun getPresenterClass(): Class<WebViewPresenter> = WebViewPresenter::class.java

    override fun getTitle(): String? = presenter.title

    override fun onPresenterEvent(event: PresenterEvent) {
        // The presenter only keeps the page; it sends no events.
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mWebView?.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    mProgress?.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    mProgress?.visibility = View.GONE
                }
            }
        }
        showPage(savedInstanceState, true)
    }

    override fun onStart(data: Bundle?) {
        showPage(data, false)
        super.onStart(data)
    }

    override fun onBackPressed(home: Boolean): Boolean {
        val webView = mWebView
        if (!home && webView != null && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onBackPressed(home)
    }

    /**
     * Loads the page [data] names when it is a new one, or (on creation) the kept one.
     */
    private fun showPage(data: Bundle?, creating: Boolean) {
        val changed = presenter.setPage(data?.getString(KEY_URL), data?.getString(KEY_TITLE))
        val url = presenter.url
        if (url != null && (changed || creating)) {
            mWebView?.loadUrl(url)
        }
    }
}
