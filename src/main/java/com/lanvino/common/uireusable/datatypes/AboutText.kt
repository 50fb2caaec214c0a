package com.lanvino.common.uireusable.datatypes

import android.text.Spanned

/**
 * One entry of the About list: plain text, or a spanned text (a link) that the list shows enabled
 * and clickable. Several-line entries (licence notices) are aligned to the start, one-liners
 * centred.
 */
class AboutText private constructor(val text: String, val spanned: Spanned?) {

    /** A null text gives an empty entry. */
    constructor(text: String?) : this(text.orEmpty(), null)

    constructor(spanned: Spanned) : this(spanned.toString(), spanned)

    val alignStart: Boolean
        get() = text.trim().contains('\n')

    override fun toString(): String = text
}
