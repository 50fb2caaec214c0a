/*
 * Lets a DOM NodeList be used in Kotlin for-loops and collection operations.
 */
@file:JvmName("NodeListKt")

package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

fun NodeList.asIterable(): Iterable<Node> = NodeListIterable(this)
