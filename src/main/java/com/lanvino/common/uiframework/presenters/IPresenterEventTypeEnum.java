package com.lanvino.common.uiframework.presenters;

/**
 * Marks the type of a {@link PresenterEvent}: each presenter declares its events as an enum
 * implementing this, and screens compare the type with those constants. It declares no name(),
 * so Kotlin enums can implement it too (the Kotlin 1.9 compiler does not let their constants
 * implement a Java name()).
 */
public interface IPresenterEventTypeEnum {
}
