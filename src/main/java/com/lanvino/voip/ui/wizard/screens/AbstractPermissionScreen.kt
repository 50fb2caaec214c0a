package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter

/**
 * A wizard page that explains something and asks the user for it (a permission, the EULA): a
 * logo, a title, a text (in a scroll view, or a web view for HTML pages), a "never show again"
 * check box and two buttons, all filled from the page's presenter. Subclasses decide what the
 * buttons do and which of the optional views show (layout wizard_permission_layout).
 */
abstract class AbstractPermissionScreen<P : AbstractPermissionPresenter> : AbstractScreen<P>() {

    @InjectView(R.id.wizard_logo)
    protected var mLogo: ImageView? = null

    @InjectView(R.id.wizard_title)
    protected var mTitle: TextView? = null

    @InjectView(R.id.wizard_scroll)
    protected var mScrollView: ScrollView? = null

    @InjectView(R.id.wizard_description)
    protected var mDescription: TextView? = null

    @InjectView(R.id.wizard_web_view)
    protected var mWebView: WebView? = null

    @InjectView(R.id.wizard_checkbox)
    protected var mCheckBox: CheckBox? = null

    @Clickable
    @InjectView(R.id.wizard_button_left)
    protected var mLeftButton: Button? = null

    @Clickable
    @InjectView(R.id.wizard_button_right)
    protected var mRightButton: Button? = null

    /**
     * A hidden way past the page for testers; subclasses show it only in debug builds.
     */
    @Clickable
    @InjectView(R.id.backdoor)
    protected var mBackdoor: View? = null

    /**
     * Fills the page from the presenter. The description is shown as HTML when it holds markup,
     * else as plain text; subclasses may replace it (e.g. with the web view).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTitle?.text = presenter.tittle
        val description = presenter.description
        mDescription?.let {
            if (description.contains('<')) AndroidUtils.setHtml(it, description) else it.text = description
        }
        mLeftButton?.text = presenter.labelLeft
        mRightButton?.text = presenter.labelRight
        val logo = presenter.getLogo()
        mLogo?.let {
            if (logo != 0) {
                it.setImageResource(logo)
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
        mWebView?.visibility = View.GONE
        mBackdoor?.visibility = View.GONE
    }
}
