/*
 * Walks a DOM NodeList by index, re-reading its length on every hasNext and advancing one item per
 * next.
 */
package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

internal class NodeListIterator(private val nodeList: NodeList): Iterator<Node> {

    private var current = 0

    override fun hasNext(): Boolean = current < nodeList.length

    override fun next(): Node = nodeList.item(current++)
}
