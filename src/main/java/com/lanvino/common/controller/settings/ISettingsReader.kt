package com.lanvino.common.controller.settings

/**
 * Read access to a set of settings keyed by [K] (ESetting for the application's settings,
 * EAccountSetting for an account's). A setting never written reads as its default.
 */
interface ISettingsReader<K> {
    fun getStr(key: K): String

    fun getBool(key: K): Boolean

    fun getInt(key: K): Int

    /** The stored list with each element read as [clazz], or null when none is stored and there is no default. */
    fun <T> getList(key: K, clazz: Class<T>): List<T>?
}
