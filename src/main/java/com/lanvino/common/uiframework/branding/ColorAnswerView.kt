/*
 * Colors an AnswerView from two settings. The background setting fills the view. A contrast color
 * derived from it draws the ripple line. The foreground setting draws the circle lines.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.answer.AnswerView
import com.lanvino.common.uiframework.coloring.Coloring

fun colorAnswerView(answerView: AnswerView, backColorSetting: ESetting, foreColorSetting: ESetting, settings: ISettingsReader<ESetting>) {

    val backColor = Coloring.decodeColor(settings.getStr(backColorSetting))
    // The ripple color depends only on the background, so changing the background setting also
    // changes the ripple line.
    val pressColor = Coloring.getContrastColor(backColor)
    val foreColor = Coloring.decodeColor(settings.getStr(foreColorSetting))

    answerView.setBackgroundColor(backColor)
    answerView.setRippleLineColor(pressColor)
    answerView.setCircleLineColor(foreColor)

}

/**
 * Marks an AnswerView field to be colored by [colorAnswerView]: [backColor] fills it, [foreColor] draws its circle lines.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorAnswerView(val backColor: ESetting, val foreColor: ESetting)
