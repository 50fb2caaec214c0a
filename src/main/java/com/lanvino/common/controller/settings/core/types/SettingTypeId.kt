package com.lanvino.common.controller.settings.core.types

/**
 * Names the [SettingType] (by its [SettingType.id], e.g. "STR", "INT", "BOOL", "LONG") in which a
 * field of an object kept inside a list setting is stored. The settings store writes and reads
 * such objects field by field; a field without this annotation is stored by its Java type.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class SettingTypeId(val value: String)
