package com.lanvino.voip.ui.main.calllog

/**
 * What a call log group holds: ordinary calls with one party, or push-to-talk sessions, either
 * with one person or on a channel (one to many). PTT groups come from the PTT call log and are
 * shown and deleted through it.
 */
enum class GroupType {
    DEFAULT,
    PTT_ONE_TO_ONE,
    PTT_ONE_TO_MANY
}
