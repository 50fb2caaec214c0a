package com.lanvino.common.uiframework.annotations

/**
 * On an injected view: its clicks go to the screen's View.OnClickListener (the screen itself).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Clickable
