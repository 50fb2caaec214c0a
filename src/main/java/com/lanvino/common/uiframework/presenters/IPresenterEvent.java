package com.lanvino.common.uiframework.presenters;

/**
 * What a presenter tells its screen: the kind of event and its optional data. Declared in Java so
 * that Kotlin screens may read it either as event.type / event.data or as event.getType() /
 * event.getData(), as the screens do.
 */
public interface IPresenterEvent {
    IPresenterEventTypeEnum getType();

    Object getData();
}
