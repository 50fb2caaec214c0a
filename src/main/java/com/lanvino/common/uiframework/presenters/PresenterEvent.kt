/*
 * Pairs an event type with optional data and returns both through the IPresenterEvent getters.
 */
package com.lanvino.common.uiframework.presenters

data class PresenterEvent(
	private val type: IPresenterEventTypeEnum,
	private val data: Any?
) : IPresenterEvent {
	override fun getType(): IPresenterEventTypeEnum = type

	override fun getData(): Any? = data
}
