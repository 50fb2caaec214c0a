/*
 * Runtime marker for fields or local variables holding an index letters view to be coloured; it
 * carries no settings.
 */
package com.lanvino.common.uiframework.branding

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Inherited // allows subclasses to inherit
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorIndexLettersView
