/*
 * Shows the EULA as a wizard step where the user either accepts it and moves on or declines and
 * ends the wizard. onCreate chooses one of three display paths from presenter settings: a WebView
 * with HTML, the scrollable text view with HTML markup applied, or the same view with plain text.
 * The presenter subscription lasts only from onStart to onStop.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.EulaPresenter

@Layout(R.layout.wizard_permission_layout)
class EulaScreen : AbstractPermissionScreen<EulaPresenter>() {

    public override fun getPresenterClass(): Class<EulaPresenter> {
        return EulaPresenter::class.java
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shared layout's checkbox has no role here, so it is always hidden.
        mCheckBox!!.setVisibility(View.GONE)
        if (presenter.requiresWebViewForEula()) {
            mScrollView!!.setVisibility(View.GONE)
            mWebView!!.setVisibility(View.VISIBLE)
            if (!presenter.requiresHtmlEula()) {
                // The visibility switch above has already run when this throws, so a WebView EULA
                // without the HTML setting fails in onCreate instead of falling back to text.
                throw IllegalArgumentException("WebView EULA can be used only with HTML EULA setting enabled too")
            }
            val webSettings: WebSettings = mWebView!!.getSettings()
            webSettings.setJavaScriptEnabled(true)
            // The description is passed as inline content, not a URL, and the MIME type makes the
            // WebView parse it as UTF-8 HTML.
            mWebView!!.loadData(presenter.description, "text/html; charset=utf-8", "UTF-8")
        } else {
            mScrollView!!.setVisibility(View.VISIBLE)
            mWebView!!.setVisibility(View.GONE)
            if (presenter.requiresHtmlEula()) {
                AndroidUtils.setHtml(mDescription!!, presenter.description)
            } else {
                mDescription!!.setText(presenter.description)
            }
        }
    }

    public override fun onClick(v: View) {
        super.onClick(v)
        if (v.getId() == R.id.wizard_button_right) {
            // Disabling the opposite button stops a quick second tap from also sending the flow to
            // the kill page after acceptance is stored.
            mLeftButton!!.setClickable(false)
            presenter.storeEula()
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        } else if (v.getId() == R.id.wizard_button_left) {
            mRightButton!!.setClickable(false)
            coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
        }
    }

    public override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    public override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    protected override fun getTitle(): String? {
        return null
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
    }
}
