package com.lanvino.common.controller.im.adapter

/** Told by a list data provider when it starts loading its items and when they are loaded, with their number. */
interface IDataProviderEvents {
    fun onListLoading()
    fun onListLoaded(itemCount: Int)
}
