package com.lanvino.common.uiframework.annotations

/**
 * On an injected view: its long clicks go to the screen's View.OnLongClickListener.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LongClickable
