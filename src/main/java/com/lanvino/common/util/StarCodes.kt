package com.lanvino.common.util

/**
 * One star code offered on the dial pad's star codes screen, as stored in the StarCodes setting
 * list: the text shown, the command dialled (or sent as DTMF tones when isDtmf is set, which is
 * only offered during a call), and whether the code is shown at all. The defaults give the no-arg
 * constructor that the settings list reader needs.
 */
data class StarCodes(
        var description: String = "",
        var command: String = "",
        var isDtmf: Boolean = false,
        var visible: Boolean = true
)
