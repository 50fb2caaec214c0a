package com.lanvino.common.util.t9

/**
 * One highlighted range of a smart dial match: [start, end) indexes into the text that was matched
 * (a display name, a phone number or a softphone address, as shown), ready for Spannable.setSpan.
 */
data class SmartDialMatchPosition(val start: Int, val end: Int)
