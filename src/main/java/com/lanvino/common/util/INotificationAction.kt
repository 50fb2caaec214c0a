package com.lanvino.common.util

/** What to do with each observer when an observable notifies them. */
fun interface INotificationAction<T> {
    fun execute(observer: T)
}
