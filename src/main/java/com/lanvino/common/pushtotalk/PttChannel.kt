/*
 * Holds a push-to-talk channel's name and its pinned and disabled flags.
 */
package com.lanvino.common.pushtotalk

data class PttChannel(
    val name: String,
    val pinned: Boolean,
    val disabled: Boolean
)
