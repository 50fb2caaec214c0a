package com.lanvino.voip.ui.shared.web

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Keeps the page the web view screen shows (address and title) while the screen is re-created.
 */
class WebViewPresenter : AbstractPresenter() {

    var url: String? = null
        private set

    var title: String? = null
        private set

    /**
     * Takes the page from a navigation bundle's values; returns true when it is another page than
     * the one shown (so the screen loads it). Missing values keep the current page.
     */
    fun setPage(newUrl: String?, newTitle: String?): Boolean {
        if (newTitle != null) {
            title = newTitle
        }
        if (newUrl.isNullOrEmpty() || newUrl == url) {
            return false
        }
        url = newUrl
        return true
    }
}
