/*
 * Base for every parse node. PlistHandler calls these hooks as SAX events arrive; each default
 * does nothing or returns null, so subclasses override only what they need.
 */
package com.milador.musicplayalong.player.PlistParser;

import android.support.annotation.NonNull;

public class Node {
    protected void onBegin() {}

    protected void onCharacters(char[] ch, int start, int length) {}

    protected Node createChildNode(@NonNull String localName) {
        return null;
    }

    protected void onElementStart(String localName) {}

    protected void onElementEnd(String localName, Node childNode) {}

    protected void onEnd() {}

    public Object getData() {
        return null;
    }

}
