package com.lanvino.voip.ui.main.settings.singlecolorpicker

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * The presenter of the single colour picker. The screen keeps the colour being picked in its own
 * saved state and hands the choice back to the colour list that opened it, so nothing is kept
 * here.
 */
class SingleColorPickerPresenter : AbstractPresenter()
