/*
 * Derives an opaque selection color from the ColorSelection setting, read once or streamed, and
 * applies it to views as a bounded ripple background.
 */
package com.lanvino.common.uiframework.lists.recycler

import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.util.rx.StringSettingRxObservable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class RecyclerToolkit(private val settings: Settings) {
	private val rxSettingColorSelection = StringSettingRxObservable(settings, ESetting.ColorSelection)

	/**
	 * LATEST keeps only the newest color when a subscriber lags.
	 */
	val selectionColorFlowable: Flowable<PackedColor>
		get() = rxSettingColorSelection.observable
			.map(::getSelectionColor)
			.toFlowable(BackpressureStrategy.LATEST)

	val selectionColorPacked: PackedColor
		get() {
			val colorString = settings.getStr(ESetting.ColorSelection)
			return getSelectionColor(colorString)
		}

	/**
	 * Each emitted color becomes a function that applies that color's ripple to a view.
	 */
	val setRippleOnTouchBoundedFlowable
		get() = selectionColorFlowable
			.map { selectionColor ->
				return@map { view: View ->
					setRippleOnTouchBounded(view, selectionColor)
				}
			}

	/**
	 * Uses the current setting only; later changes do not update the view.
	 */
	fun setRippleOnTouchBounded(view: View) {
		val packedColor = selectionColorPacked
		setRippleOnTouchBounded(view, packedColor)
	}
}
