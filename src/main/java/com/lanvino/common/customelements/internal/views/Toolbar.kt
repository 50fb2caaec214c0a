package com.lanvino.common.customelements.internal.views

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import androidx.appcompat.R
import androidx.appcompat.widget.Toolbar as AppCompatToolbar

/**
 * The screens' toolbar. Its saved state is reachable from the screens (they keep it in their own
 * bundle, under the screen's name) and holds the title and subtitle besides the toolbar's own
 * state, so a rebuilt screen shows the same texts.
 */
class Toolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.toolbarStyle
) : AppCompatToolbar(context, attrs, defStyleAttr) {

    public override fun onSaveInstanceState(): Parcelable {
        val state = Bundle()
        state.putParcelable(KEY_SUPER, super.onSaveInstanceState())
        state.putCharSequence(KEY_TITLE, title)
        state.putCharSequence(KEY_SUBTITLE, subtitle)
        return state
    }

    public override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is Bundle) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.getParcelable(KEY_SUPER))
        state.getCharSequence(KEY_TITLE)?.let { title = it }
        state.getCharSequence(KEY_SUBTITLE)?.let { subtitle = it }
    }

    private companion object {
        const val KEY_SUPER = "toolbar_super"
        const val KEY_TITLE = "toolbar_title"
        const val KEY_SUBTITLE = "toolbar_subtitle"
    }
}
