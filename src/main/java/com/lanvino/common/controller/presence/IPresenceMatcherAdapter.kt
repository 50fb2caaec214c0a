package com.lanvino.common.controller.presence

/** An adapter that shows presence through an IPresenceMatcher; null shows none. */
interface IPresenceMatcherAdapter {
    fun setPresenceMatcher(iPresenceMatcher: IPresenceMatcher?)
}
