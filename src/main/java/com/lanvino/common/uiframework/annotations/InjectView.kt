package com.lanvino.common.uiframework.annotations

/**
 * Binds a field (or a Kotlin property's backing field) to the view with this id in the screen's
 * layout. The id is given positionally (`value`) or by name (`id`); 0 means not given.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class InjectView(val value: Int = 0, val id: Int = 0)
