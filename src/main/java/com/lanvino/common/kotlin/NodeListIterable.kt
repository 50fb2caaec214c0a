/*
 * Adapts a DOM NodeList to Iterable, and each iterator() call starts again from index zero.
 */
package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

internal class NodeListIterable(private val nodeList: NodeList): Iterable<org.w3c.dom.Node> {

    override fun iterator(): Iterator<Node> = NodeListIterator(nodeList)
}
