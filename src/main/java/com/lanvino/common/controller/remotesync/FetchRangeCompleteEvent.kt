package com.lanvino.common.controller.remotesync

/** The answer to a fetch of [count] items from [offset], with the items turned into [T]. */
class FetchRangeCompleteEvent<T>(val requestId: Long, val offset: Int, val count: Int, val items: List<T>)
