/*
 * Builds a tree of AnalyticsTreeNode objects from the SAX events of an analytics template.
 * startElement creates a node, adds it under the open parent and makes it the new parent.
 * endElement steps back up through getParent. characters stores trimmed text on the most recently
 * started node, and getReportTree returns the root node once parsing ends.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import android.text.TextUtils;

import com.lanvino.common.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnalyticsXmlHandler extends DefaultHandler {

    /**
     * mReport is set once, by the first element. mParentNode tracks the open element. mCurrentNode
     * is changed only in startElement, so text after a closing tag still lands on the last started
     * node.
     */
    private AnalyticsTreeNode mCurrentNode, mParentNode, mReport;

    private static final String LOG_TAG = "AnalyticsXmlHandler";

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

        mCurrentNode = new AnalyticsTreeNode(qName, attributes);

        if (mReport == null) {
            mReport = mCurrentNode;
            mParentNode = mCurrentNode;
        } else {
            mParentNode.addChild(mCurrentNode);
            mParentNode = mCurrentNode;
        }

        super.startElement(namespaceURI, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (mParentNode != null) {
            mParentNode = mParentNode.getParent();
        } else {
            Log.e(LOG_TAG, "endElement: unexpected case - error in analytics template.");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A chunk that begins with a newline is skipped whole. Any other chunk is trimmed and
        // stored only if something remains.
        if (length > 0 && (ch[start]) != '\n') {
            String s = String.valueOf(ch, start, length).trim();
            if ((mCurrentNode != null) && !TextUtils.isEmpty(s)) {
                mCurrentNode.setTemplateData(s);
            }
        }
        super.characters(ch, start, length);
    }

    public AnalyticsTreeNode getReportTree() { return mReport; }
}
