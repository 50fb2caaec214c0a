/*
 * Right-aligns a millisecond value to 4 characters and appends a bar, so "12" becomes "  12|".
 */
package com.lanvino.common.modules

object InstrumentationMillisFormatter : (String) -> String {
    override fun invoke(text: String) = text.padStart(4) + '|'
}
