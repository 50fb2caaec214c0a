package com.lanvino.common.mdm.gd.exceptions

/**
 * No app offering the Good Dynamics service asked for (for instance a secure browser for a link)
 * is installed or reachable.
 */
class NoGoodServiceAppFoundException(message: String) : Exception(message)
