package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * Pages made of fixed layouts, one layout resource per page as the data provider lists them.
 * Subclasses adjust a page's views after [instantiateItem] inflated it.
 */
open class StaticLayoutsPagerAdapter(
    private val context: Context,
    private val layouts: ISimpleDataProvider<Int>
) : PagerAdapter() {

    override fun getCount(): Int = layouts.itemsCount

    /**
     * Inflates the page's layout into [collection] and returns it (it is also the page's key).
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(context).inflate(layouts.getItemAt(position), collection, false)
        collection.addView(page)
        return page
    }

    override fun destroyItem(collection: ViewGroup, position: Int, page: Any) {
        collection.removeView(page as View)
    }

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page
}
