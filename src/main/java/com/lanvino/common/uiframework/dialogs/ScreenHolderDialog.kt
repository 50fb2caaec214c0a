package com.lanvino.common.uiframework.dialogs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialog
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.popups.ScreenHolder
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log

/**
 * A dialog that shows a screen. The screen runs through the activity's ScreenManager like any
 * other (it is created and started when put in, and stopped and destroyed when the dialog is
 * dismissed) and knows it is inside this dialog, which can carry its result back to the screen
 * named by [setResultDestination].
 *
 * The style is a set of flags: [STYLE_FULL_WIDTH], [STYLE_FULL_HEIGHT], [STYLE_FULL_SCREEN] and
 * [STYLE_FLOATING]; [STYLE_DEFAULT] (-1) is a plain dialog sized to the screen's content. A bottom
 * sheet sits full width at the bottom of the window. With an anchor view, the dialog opens next to
 * the anchor (below it for Gravity.BOTTOM, above for Gravity.TOP) with an arrow pointing at it.
 */
class ScreenHolderDialog private constructor(
    private val mActivity: AbstractActivity,
    private val mStyle: Int,
    private val mBottomSheet: Boolean,
    private val mShowTitle: Boolean
) : AppCompatDialog(mActivity), ScreenHolder {

    companion object {
        private const val TAG = "ScreenHolderDialog"

        const val STYLE_DEFAULT = -1
        const val STYLE_FULL_WIDTH = 1
        const val STYLE_FULL_HEIGHT = 2
        const val STYLE_FULL_SCREEN = 4
        const val STYLE_FLOATING = 8

        const val ARROW_DOWN = 0
        const val ARROW_UP = 1

        private const val ARROW_SIZE_DP = 12

        @JvmStatic
        fun builder(activity: AbstractActivity): Builder = Builder(activity)

        /**
         * An empty dialog of this style; the screen comes with [putScreen].
         */
        @JvmStatic
        fun createDialog(activity: AbstractActivity, style: Int, bottomSheet: Boolean): ScreenHolderDialog =
            ScreenHolderDialog(activity, style, bottomSheet, true)
    }

    private val mContainer = FrameLayout(mActivity)
    private var mScreen: AbstractScreen<AbstractPresenter>? = null
    private var mResultDestination: IScreenEnum? = null

    init {
        if (!mShowTitle) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        setContentView(mContainer)
        applyStyle()
    }

    fun getResultDestination(): IScreenEnum? = mResultDestination

    fun setResultDestination(destination: IScreenEnum?) {
        mResultDestination = destination
    }

    /**
     * Shows [screen] in this dialog, with [data] as its arguments. A screen already in it is
     * taken out first.
     */
    fun putScreen(screen: IScreenEnum, data: Bundle?): ScreenHolderDialog {
        removeScreen()
        val screenManager = mActivity.newScreenManager
        screenManager.synchronousShow<AbstractPresenter>(screen, mContainer, this, data)
        mScreen = screenManager.getScreen<AbstractPresenter>(screen)
        return this
    }

    /**
     * Back from the activity while this dialog shows: the screen may use it, otherwise the
     * dialog closes. Returns false when the dialog is not showing.
     */
    fun onBackPressed(home: Boolean): Boolean {
        if (!isShowing) {
            return false
        }
        if (mScreen?.onBackPressed(home) != true) {
            dismiss()
        }
        return true
    }

    @Deprecated("Back goes to the hosted screen first")
    override fun onBackPressed() {
        onBackPressed(false)
    }

    /**
     * Runs when the dialog is dismissed (not when it is only hidden): the screen leaves with it.
     */
    override fun onStop() {
        super.onStop()
        removeScreen()
    }

    private fun removeScreen() {
        val screen = mScreen ?: return
        mScreen = null
        val screenManager = mActivity.newScreenManager
        if (!screenManager.isDestroyed) {
            screenManager.synchronousHide(screen, mContainer)
        } else {
            Log.d(TAG, "Activity gone, not hiding ${screen.name}")
        }
    }

    private fun applyStyle() {
        val window = window ?: return
        val full = ViewGroup.LayoutParams.MATCH_PARENT
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        when {
            mBottomSheet -> {
                window.setGravity(Gravity.BOTTOM)
                window.setLayout(full, wrap)
            }
            mStyle == STYLE_DEFAULT -> window.setLayout(wrap, wrap)
            mStyle and STYLE_FULL_SCREEN != 0 -> {
                window.setLayout(full, full)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            else -> window.setLayout(
                if (mStyle and STYLE_FULL_WIDTH != 0) full else wrap,
                if (mStyle and STYLE_FULL_HEIGHT != 0) full else wrap
            )
        }
        if (mStyle != STYLE_DEFAULT && mStyle and STYLE_FLOATING != 0) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * Places the window next to [anchor] with an arrow of [arrowColor] pointing at it.
     */
    private fun anchorTo(anchor: View, gravity: Int, arrowColor: Int, arrowDirection: Int?) {
        val window = window ?: return
        val below = gravity and Gravity.VERTICAL_GRAVITY_MASK != Gravity.TOP
        val direction = arrowDirection ?: if (below) ARROW_UP else ARROW_DOWN

        val arrowSize = (ARROW_SIZE_DP * mActivity.resources.displayMetrics.density).toInt()
        val arrow = View(mActivity)
        arrow.background = ArrowDrawable(arrowColor, direction == ARROW_UP)
        val frame = LinearLayout(mActivity)
        frame.orientation = LinearLayout.VERTICAL
        val arrowParams = LinearLayout.LayoutParams(arrowSize * 2, arrowSize)
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL
        (mContainer.parent as? ViewGroup)?.removeView(mContainer)
        if (direction == ARROW_UP) {
            frame.addView(arrow, arrowParams)
            frame.addView(mContainer)
        } else {
            frame.addView(mContainer)
            frame.addView(arrow, arrowParams)
        }
        setContentView(frame)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val attributes = window.attributes
        attributes.gravity = Gravity.TOP or Gravity.START
        attributes.x = location[0] + anchor.width / 2 - attributes.width.coerceAtLeast(0) / 2
        attributes.y = if (below) location[1] + anchor.height else (location[1] - attributes.height.coerceAtLeast(0))
        window.attributes = attributes
        frame.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val laidOut = window.attributes
            val x = location[0] + anchor.width / 2 - v.width / 2
            val y = if (below) location[1] + anchor.height else (location[1] - v.height)
            if (laidOut.x != x || laidOut.y != y) {
                laidOut.x = x
                laidOut.y = y
                window.attributes = laidOut
            }
        }
    }

    private class ArrowDrawable(color: Int, private val up: Boolean) : Drawable() {
        private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

        override fun draw(canvas: Canvas) {
            val b = bounds
            val path = Path()
            if (up) {
                path.moveTo(b.left.toFloat(), b.bottom.toFloat())
                path.lineTo(b.exactCenterX(), b.top.toFloat())
                path.lineTo(b.right.toFloat(), b.bottom.toFloat())
            } else {
                path.moveTo(b.left.toFloat(), b.top.toFloat())
                path.lineTo(b.exactCenterX(), b.bottom.toFloat())
                path.lineTo(b.right.toFloat(), b.top.toFloat())
            }
            path.close()
            canvas.drawPath(path, mPaint)
        }

        override fun setAlpha(alpha: Int) {
            mPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            mPaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Drawable")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * `ScreenHolderDialog.builder(activity).screen(X)` starts a [ScreenBuilder].
     */
    class Builder internal constructor(private val mActivity: AbstractActivity) {

        fun screen(screen: IScreenEnum): ScreenBuilder = ScreenBuilder(mActivity, screen)

        class ScreenBuilder internal constructor(private val mActivity: AbstractActivity, private val mScreen: IScreenEnum) {
            private var mStyle = STYLE_DEFAULT
            private var mBottomSheet = false
            private var mShowTitle = true
            private var mBundle: Bundle? = null
            private var mAnchorView: View? = null
            private var mGravity = Gravity.BOTTOM
            private var mArrowColor = Color.WHITE
            private var mArrowDirection: Int? = null
            private var mWidth: Int? = null
            private var mHeight: Int? = null
            private var mBackgroundColor: Int? = null

            fun style(style: Int) = apply { mStyle = style }

            fun bottomSheet() = apply { mBottomSheet = true }

            fun showTitle(showTitle: Boolean) = apply { mShowTitle = showTitle }

            fun bundle(bundle: Bundle?) = apply { mBundle = bundle }

            fun anchorView(anchorView: View?) = apply { mAnchorView = anchorView }

            fun gravity(gravity: Int) = apply { mGravity = gravity }

            fun arrowColor(color: Int) = apply { mArrowColor = color }

            fun arrowDirection(direction: Int) = apply { mArrowDirection = direction }

            fun width(width: Int) = apply { mWidth = width }

            fun height(height: Int) = apply { mHeight = height }

            fun backgroundColor(color: Int) = apply { mBackgroundColor = color }

            /**
             * Creates the dialog and puts the screen in it; the caller shows it.
             */
            fun build(): ScreenHolderDialog {
                val dialog = ScreenHolderDialog(mActivity, mStyle, mBottomSheet, mShowTitle)
                mBackgroundColor?.let { dialog.mContainer.setBackgroundColor(it) }
                if (mWidth != null || mHeight != null) {
                    val attributes = dialog.window?.attributes
                    if (attributes != null) {
                        mWidth?.let { attributes.width = it }
                        mHeight?.let { attributes.height = it }
                        dialog.window?.attributes = attributes
                    }
                }
                mAnchorView?.let { dialog.anchorTo(it, mGravity, mArrowColor, mArrowDirection) }
                dialog.putScreen(mScreen, mBundle)
                return dialog
            }
        }
    }
}
