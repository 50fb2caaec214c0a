package com.lanvino.common.util;

/**
 * What to do with each observer when an observable notifies them. A Java interface so that Kotlin
 * implementations may take the observer as nullable or not.
 */
@FunctionalInterface
public interface INotificationAction<T> {
    void execute(T observer);
}
