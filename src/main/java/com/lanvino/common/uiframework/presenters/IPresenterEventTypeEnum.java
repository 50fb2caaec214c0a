package com.lanvino.common.uiframework.presenters;

/**
 * The type of a {@link PresenterEvent}. Each presenter declares its events as an enum
 * implementing this; an enum gives name() for free.
 */
public interface IPresenterEventTypeEnum {

	String name();
}
