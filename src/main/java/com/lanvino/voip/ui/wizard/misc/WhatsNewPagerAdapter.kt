/*
 * Builds one page view per WhatsNewInfo entry for a ViewPager, filling title, description and logo
 * from the list item at that position. The list size sets the page count. Each page's inflated
 * layout is added to the container and also returned as its key, which is why isViewFromObject
 * compares by identity and destroyItem removes that same object. Text colours are derived from the
 * contrast of the fixed what's-new background colour.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

class WhatsNewPagerAdapter(
        private val mContext : Context,
        private val mListDataProvider : List<WhatsNewInfo>)
    : PagerAdapter() {

    /**
     * These three fields are overwritten on every instantiateItem call, so after paging they point
     * at the views of the most recently built page only.
     */
    private lateinit var mTitle : TextView
    private lateinit var mDesc : TextView
    private lateinit var mLogo : ImageView

    override fun instantiateItem(collection : ViewGroup, position : Int) : Any {
        val layoutInflater = LayoutInflater.from(mContext)
        // The attachToRoot argument is false so that the single explicit addView below is the only
        // attach.
        val layout = layoutInflater.inflate(R.layout.whats_new_content, collection, false) as ViewGroup

        mTitle = layout.findViewById(R.id.whats_new_title)
        mDesc = layout.findViewById(R.id.whats_new_info)
        mLogo = layout.findViewById(R.id.whats_new_logo)

        mTitle.text = mListDataProvider[position].title
        // HTML entries get clickable links, while plain entries are shown as raw text.
        if(mListDataProvider[position].isHaveHyperLinkContent)
        {
            // Without LinkMovementMethod, links from the parsed HTML would render but not respond
            // to taps.
            mDesc.movementMethod = LinkMovementMethod.getInstance()
            mDesc.text = Html.fromHtml(mListDataProvider[position].info)
        }
        else
            mDesc.text = mListDataProvider[position].info

        val logo = mListDataProvider[position].logo
        mLogo.setImageDrawable(AndroidUtils.getDrawable(mContext, logo))
        mLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // The pager expects instantiateItem to attach the page itself, and destroyItem later
        // removes this same view.
        collection.addView(layout)
        mTitle.setTextColor(invBackgroundColor())
        mDesc.setTextColor(invBackgroundColor())

        // The returned layout is the page key that isViewFromObject matches against.
        return layout
    }

    override fun getCount(): Int {
        return mListDataProvider.size
    }

    override fun destroyItem(collection : ViewGroup, position : Int, view : Any) {
        collection.removeView(view as View)
    }

    override fun isViewFromObject(view : View, `object` : Any) : Boolean {
        // Identity rather than equality, because the key is the view instance itself.
        return view === `object`
    }

    /**
     * Returns the contrast colour for whats_new_background, so title and description stay readable
     * on that fixed background.
     */
    fun invBackgroundColor() : Int {
        return Coloring.getContrastColor(mContext.getColor(R.color.whats_new_background))
    }
}
