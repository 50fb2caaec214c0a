/*
 * Wraps one Int in a data class, giving value equality and copy.
 */
package com.lanvino.common.ui

data class PackedColor(val value: Int)
