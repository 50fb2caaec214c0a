package com.lanvino.common.controller.analytics.generic.xml

import org.xml.sax.Attributes

/**
 * An element of the analytics report template: its name, attributes, text (the template data,
 * e.g. a placeholder to fill) and child elements in document order.
 */
class AnalyticsTreeNode(val name: String, attributes: Attributes?) {

    /** Copied, because SAX reuses its Attributes object. */
    val attributes: Map<String, String> = LinkedHashMap<String, String>().apply {
        if (attributes != null) {
            for (i in 0 until attributes.length) put(attributes.getQName(i), attributes.getValue(i))
        }
    }

    var parent: AnalyticsTreeNode? = null
        private set

    private val mutableChildren = ArrayList<AnalyticsTreeNode>()
    val children: List<AnalyticsTreeNode> get() = mutableChildren

    var templateData: String? = null

    fun addChild(child: AnalyticsTreeNode) {
        child.parent = this
        mutableChildren.add(child)
    }
}
