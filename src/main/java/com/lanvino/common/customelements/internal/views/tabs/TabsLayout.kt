/*
 * Turns its children into tabs. Each added child gets a click listener that marks it selected and
 * its siblings unselected. applyColors then gives every tab a new ripple background and tints its
 * images and texts through a selected/normal colour list. The selection lives only in the
 * children's selected flags, which dispatchDraw reads to draw the underline.
 */
package com.lanvino.common.customelements.internal.views.tabs

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of tabs (its child views). The selected child is marked by a line under it and by the
 * active icon colour; the others take the normal icon colour; touching a tab shows the highlight
 * colour. A click on a child selects it.
 */
class TabsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var iconColorNormal: Int = 0xFF808080.toInt()
        set(value) { field = value; applyColors() }

    var iconColorActive: Int = 0xFF000000.toInt()
        set(value) { field = value; applyColors() }

    /**
     * Used as the ripple colour of every tab; each of these setters reapplies the colours to all
     * tabs at once.
     */
    var iconHighlight: Int = 0x40000000
        set(value) { field = value; applyColors() }

    /**
     * Kept in linePaint itself, so the underline picks up the new colour on the next draw.
     */
    var selectorLineColor: Int
        get() = linePaint.color
        set(value) { linePaint.color = value; invalidate() }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lineHeight = 3 * resources.displayMetrics.density

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // Replaces any click listener the child already had, so a click on a tab only selects it.
        child.setOnClickListener { select(it) }
        applyColors()
    }

    private fun select(tab: View) {
        for (i in 0 until childCount) {
            // Compared by identity. setSelected on a view group also passes the flag down to its
            // children, and that is what the inner views' colour lists react to.
            getChildAt(i).isSelected = getChildAt(i) === tab
        }
        applyColors()
        invalidate()
    }

    private fun applyColors() {
        // The selected state comes first because a ColorStateList uses the first entry that
        // matches, and the empty set matches every state.
        val iconColors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(iconColorActive, iconColorNormal)
        )
        for (i in 0 until childCount) {
            val tab = getChildAt(i)
            tab.background = RippleDrawable(ColorStateList.valueOf(iconHighlight), null, null)
            tintIcons(tab, iconColors)
        }
    }

    private fun tintIcons(view: View, colors: ColorStateList) {
        // Recurses through nested groups. Images get the colour list as a tint and texts as their
        // text colour; other views are left as they are.
        when (view) {
            is ImageView -> view.imageTintList = colors
            is TextView -> view.setTextColor(colors)
            is ViewGroup -> for (i in 0 until view.childCount) tintIcons(view.getChildAt(i), colors)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        for (i in 0 until childCount) {
            val tab = getChildAt(i)
            if (tab.isSelected) {
                // Drawn after the children so that the line lies on top of them. It covers the
                // tab's width within the bottom lineHeight pixels (3dp) of the row.
                canvas.drawRect(tab.left.toFloat(), height - lineHeight, tab.right.toFloat(), height.toFloat(), linePaint)
            }
        }
    }
}
