package com.lanvino.common.uiframework.annotations

import java.lang.annotation.Inherited

/**
 * The layout a screen inflates in [AnnotationParser.getLayoutId]. Inherited, so a branded
 * subclass keeps the layout of the screen it extends unless it names its own.
 */
@Inherited
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Layout(val value: Int)
