package com.lanvino.common.controller.phone

/**
 * A number whose calls are turned down. [number] is "user@domain" or a plain number;
 * [isFromServer] marks entries that came from the server rather than from the user.
 */
data class CallBlockingItem(val number: String, val isFromServer: Boolean)
