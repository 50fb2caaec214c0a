/*
 * Turns a string resource id into text through BriaGraph.getString, so ChatApi can look up
 * strings.
 */
package com.lanvino.common.modules

object ChatApiStringLookup : (Int) -> String {
    override fun invoke(resId: Int): String = BriaGraph.getString(resId)
}
