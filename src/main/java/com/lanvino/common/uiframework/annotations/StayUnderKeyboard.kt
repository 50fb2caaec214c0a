package com.lanvino.common.uiframework.annotations

import java.lang.annotation.Inherited

/**
 * Marks a screen that stays where it is when the soft keyboard opens, instead of being pushed up.
 */
@Inherited
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class StayUnderKeyboard
