package com.lanvino.voip.ui.call.helpers

import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.View
import android.webkit.WebView
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView

/**
 * What the call presenters want one view of a call screen to look like (visibility, enabled and
 * checked state, image, text, colour, web address, maximized state and position), kept by the
 * presenter so it survives screen re-creation. A setter that changes a value marks the properties
 * [isUpdated]; [apply] puts them on the view and clears the mark. New properties start unchanged.
 *
 * "Artificial" properties belong to no registered view: the presenter hands them out for unknown
 * ids and ignores them.
 */
class ViewProperties(private val viewId: Int) {

    private var visibility = View.VISIBLE
    private var enabled = true
    private var checked = false
    private var imageResource = 0
    private var imageInstance: Drawable? = null
    private var text: CharSequence? = null
    private var textColor: Int? = null
    private var url: String? = null
    private var maximized = false
    private var absolutePosition: PointF? = null
    private var nextAbsolutePosition: PointF? = null
    private var artificial = false
    private var updated = false
    private var loadedUrl: String? = null

    /**
     * Properties that start as [view] looks now (its layout state), unchanged.
     */
    constructor(view: View) : this(view.id) {
        visibility = view.visibility
        enabled = view.isEnabled
        if (view is Checkable) {
            checked = view.isChecked
        }
        if (view is ImageView) {
            imageInstance = view.drawable
        }
        if (view is TextView) {
            text = view.text
            textColor = view.currentTextColor
        }
    }

    fun getViewId(): Int = viewId

    fun isUpdated(): Boolean = updated

    fun isArtificial(): Boolean = artificial

    fun setArtificial(artificial: Boolean): ViewProperties {
        this.artificial = artificial
        return this
    }

    fun getVisibility(): Int = visibility

    fun setVisibility(visibility: Int): ViewProperties = change(this.visibility != visibility) { this.visibility = visibility }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean): ViewProperties = change(this.enabled != enabled) { this.enabled = enabled }

    fun isChecked(): Boolean = checked

    fun setChecked(checked: Boolean): ViewProperties = change(this.checked != checked) { this.checked = checked }

    fun getImageResource(): Int = imageResource

    /**
     * A resource image replaces an image instance set before.
     */
    fun setImageResource(resId: Int): ViewProperties = change(imageResource != resId || imageInstance != null) {
        imageResource = resId
        imageInstance = null
    }

    fun getImageInstance(): Drawable? = imageInstance

    /**
     * An image instance wins over a resource image set before.
     */
    fun setImageInstance(drawable: Drawable?): ViewProperties = change(imageInstance !== drawable) {
        imageInstance = drawable
        if (drawable != null) {
            imageResource = 0
        }
    }

    fun getText(): CharSequence? = text

    fun setText(text: CharSequence?): ViewProperties = change(this.text?.toString() != text?.toString()) { this.text = text }

    fun getTextColor(): Int? = textColor

    fun setTextColor(color: Int): ViewProperties = change(textColor != color) { textColor = color }

    fun getURL(): String? = url

    fun setURL(url: String?): ViewProperties = change(this.url != url) { this.url = url }

    fun isMaximized(): Boolean = maximized

    fun setMaximized(maximized: Boolean): ViewProperties = change(this.maximized != maximized) { this.maximized = maximized }

    fun getAbsolutePosition(): PointF? = absolutePosition

    fun setAbsolutePosition(position: PointF?): ViewProperties = change(absolutePosition != position) { absolutePosition = position }

    fun getNextAbsolutePosition(): PointF? = nextAbsolutePosition

    fun setNextAbsolutePosition(position: PointF?): ViewProperties = change(nextAbsolutePosition != position) { nextAbsolutePosition = position }

    /**
     * Puts the properties on [view], as far as the kind of view has them, and clears [isUpdated].
     * A web view loads its address only when it changed since the last apply or the view has loaded nothing yet.
     */
    fun apply(view: View) {
        view.visibility = visibility
        view.isEnabled = enabled
        if (view is Checkable) {
            view.isChecked = checked
        }
        // A two-state button (mute, hold) shows its checked state as active.
        if (view is TwoStateImageView) {
            view.setActive(checked)
        }
        if (view is ImageView) {
            val drawable = imageInstance
            if (drawable != null) {
                view.setImageDrawable(drawable)
            } else if (imageResource != 0) {
                view.setImageResource(imageResource)
            }
        }
        if (view is TextView) {
            text?.let { view.text = it }
            textColor?.let { view.setTextColor(it) }
        }
        if (view is WebView) {
            val address = url
            if (address != null && (address != loadedUrl || view.url == null)) {
                view.loadUrl(address)
                loadedUrl = address
            }
        }
        absolutePosition?.let {
            view.x = it.x
            view.y = it.y
        }
        updated = false
    }

    private inline fun change(differs: Boolean, set: () -> Unit): ViewProperties {
        if (differs) {
            set()
            updated = true
        }
        return this
    }

    override fun toString(): String =
        "ViewProperties(id=$viewId, visibility=$visibility, enabled=$enabled, checked=$checked, updated=$updated)"
}
