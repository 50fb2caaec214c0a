/*
 * Right-aligns a label to 35 characters and appends a bar, so "abc" becomes 32 spaces followed by
 * "abc|".
 */
package com.lanvino.common.modules

object InstrumentationLabelFormatter : (String) -> String {
    override fun invoke(text: String) = text.padStart(35) + '|'
}
