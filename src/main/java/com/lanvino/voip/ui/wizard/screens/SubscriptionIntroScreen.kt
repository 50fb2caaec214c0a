/*
 * Shows a series of subscription intro pages in a pager that cannot be swiped, and only the next
 * button moves through them. Each page is adjusted when it is created: a description view gets
 * branded text, and a price view gets bold styling. The current page index is saved into the state
 * bundle and restored in onCreate. Pressing next on the last page marks the EULA as accepted
 * through the presenter and advances the wizard.
 */
package com.lanvino.voip.ui.wizard.screens

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lanvino.common.customelements.internal.views.AxisViewPager
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.StaticLayoutsPagerAdapter
import com.lanvino.voip.ui.wizard.presenters.SubscriptionIntroPresenter

@Layout(R.layout.subscription_intro_screen)
class SubscriptionIntroScreen : AbstractScreen<SubscriptionIntroPresenter>() {

    @InjectView(R.id.subscription_info_view_pager)
    private var mViewPager: AxisViewPager? = null

    @Clickable @InjectView(R.id.subscription_next) private var mSubscriptionNext: TextView? = null

    private var mPagerAdapter: StaticLayoutsPagerAdapter? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter builds pages from the presenter's data provider, and this override changes
        // the views only after the base class has inflated them.
        mPagerAdapter = object : StaticLayoutsPagerAdapter(getActivity(), presenter.getPagesDataProvider()) {
            public override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                val pageLayout: ViewGroup = super.instantiateItem(collection, position) as ViewGroup
                // findViewById returns null on pages without these ids, so each page changes only
                // the views it actually contains.
                val subscriptionFirstDescriptionText: TextView? = pageLayout.findViewById(R.id.subscription_intro_11)
                val subscriptionPriceText: TextView? = pageLayout.findViewById(R.id.subscription_intro_12)
                if (subscriptionFirstDescriptionText != null) {
                    // The text from the layout is run through the branding lookup, and the result
                    // replaces it.
                    subscriptionFirstDescriptionText.setText(LocalString.getBrandedString(getActivity(), subscriptionFirstDescriptionText.getText().toString()))
                }
                if (subscriptionPriceText != null) {
                    // Bold the text from the price onwards
                    val spannable: Spannable = SpannableStringBuilder(subscriptionPriceText.getText().toString())
                    val boldSpan: StyleSpan = StyleSpan(Typeface.BOLD)
                    // Bold runs from the first "14" to the end of the text. If it is missing,
                    // indexOf returns -1 and the text stays unstyled.
                    val priceStartIndex: Int = spannable.toString().indexOf("14")
                    if (priceStartIndex >= 0 && spannable.length >= 0) {
                        spannable.setSpan(boldSpan, priceStartIndex, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                    subscriptionPriceText.setText(spannable)
                }
                return pageLayout
            }
        }
        mViewPager!!.setAdapter(mPagerAdapter)
        // With swiping off, the next button is the only way to change pages, so the last-page
        // check in onClick cannot be bypassed.
        mViewPager!!.setCanSwipe(false)
        // The key is checked first so a bundle without a saved index leaves the pager on its
        // default page.
        if (savedInstanceState != null && savedInstanceState.containsKey(SUBSCRIPTION_INDEX)) {
            mViewPager!!.setCurrentItem(savedInstanceState.getInt(SUBSCRIPTION_INDEX))
        }
    }

    public override fun onSaveState(stateBundle: Bundle) {
        // The current page is written before the base class saves its state, under the same key
        // onCreate reads back.
        stateBundle.putInt(SUBSCRIPTION_INDEX, mViewPager!!.getCurrentItem())
        super.onSaveState(stateBundle)
    }

    public override fun getPresenterClass(): Class<out SubscriptionIntroPresenter> {
        return SubscriptionIntroPresenter::class.java
    }

    public override fun onClick(v: View) {
        if (v.getId() == R.id.subscription_next) {
            // For example, with three pages: on index 0 the next index is 1 and the pager moves.
            // On index 2 the next index is 3, which equals the count, so the EULA is accepted and
            // the wizard advances.
            val nextPageIndex: Int = mViewPager!!.getCurrentItem() + 1
            if (nextPageIndex == mPagerAdapter!!.getCount()) {
                presenter.setEulaAccepted()
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            } else {
                mViewPager!!.setCurrentItem(nextPageIndex)
            }
        } else {
            // Only clicks from other views reach the base handler, so the next button is never
            // handled twice.
            super.onClick(v)
        }
    }

    protected override fun getTitle(): String? {
        return ""
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
    }

    companion object {
        private val SUBSCRIPTION_INDEX: String = "SUBSCRIPTION_INDEX"
    }
}
