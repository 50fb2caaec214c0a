package com.lanvino.voip.ui.wizard

import androidx.annotation.DrawableRes

/**
 * One page of the "What's new" pages: its title, its text (HTML with links when
 * [isHaveHyperLinkContent]) and its picture.
 */
class WhatsNewInfo(
    val title: String,
    val info: String,
    @DrawableRes val logo: Int,
    val isHaveHyperLinkContent: Boolean = false
)
