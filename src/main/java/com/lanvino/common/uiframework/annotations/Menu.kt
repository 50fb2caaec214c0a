package com.lanvino.common.uiframework.annotations

import java.lang.annotation.Inherited

/**
 * The menu a screen adds to its toolbar, read by [AnnotationParser.getMenuId]. Inherited like
 * [Layout].
 */
@Inherited
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Menu(val value: Int)
