/*
 * Drives parsing as a SAX handler with a stack of nodes that mirrors the open elements. Each start
 * tag asks the top node to create a child, and each end tag pops that child and hands it to its
 * parent. Text goes to the node on top. The tree starts at a DocumentNode, which accepts plist,
 * whose PlistNode asks getRootDictNode for the top dict.
 */
package com.milador.musicplayalong.player.PlistParser;

import android.support.annotation.NonNull;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlistHandler extends DefaultHandler {
    private Stack<Node> nodeStack = new Stack<>();
    /**
     * Stands in for any element no node accepts; it has no state and creates no children, so the
     * whole unrecognised subtree is ignored.
     */
    private Node dummyNode = new Node();

    @Override
    public void startDocument() throws SAXException {
        nodeStack.push(new DocumentNode());
    }

    @Override
    public void endDocument() throws SAXException {
        nodeStack.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        Node parent = nodeStack.peek();
        parent.onElementStart(localName);
        Node child = parent.createChildNode(localName);

        if(child == null) {
            child = dummyNode;
        }
        child.onBegin();
        nodeStack.push(child);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Node child = nodeStack.pop();
        // The parent is told only after the child ends, so the child's text and children are
        // complete when the parent reads its data.
        child.onEnd();
        Node parent = nodeStack.peek();
        parent.onElementEnd(localName, child);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        Node current = nodeStack.peek();
        current.onCharacters(ch, start, length);
    }

    /**
     * Subclasses override this to supply the node for the top-level dict; returning null here
     * leaves that dict ignored.
     */
    protected Node getRootDictNode() {
        return null;
    }

    private class PlistNode extends Node {

        @Override
        public Node createChildNode(@NonNull String localName) {
            switch (localName) {
                case Constants.TAG_DICT:
                    return getRootDictNode();
            }

            return null;
        }
    }

    private class DocumentNode extends Node {

        @Override
        public Node createChildNode(@NonNull String localName) {
            switch (localName) {
                case Constants.TAG_PLIST:
                    return new PlistNode();
            }

            return null;
        }
    }
}
