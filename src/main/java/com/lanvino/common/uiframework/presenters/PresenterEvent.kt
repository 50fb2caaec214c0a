package com.lanvino.common.uiframework.presenters

/**
 * Equality and hashCode compare both type and data; data may be null.
 */
data class PresenterEvent(
	val type: IPresenterEventTypeEnum,
	val data: Any?
)
