package com.lanvino.common.util

/**
 * An error to show to the user: [description] is the text, already localised.
 */
open class BriaError(val description: String) {
    override fun toString() = "BriaError($description)"
}
