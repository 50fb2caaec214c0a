package com.lanvino.common.uiframework.annotations

/**
 * Like [InjectView], but the view id is looked up by its resource name, for views that only some
 * layouts contain (e.g. the toolbar). A layout without it leaves the field null.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class InjectByName(val value: String)
