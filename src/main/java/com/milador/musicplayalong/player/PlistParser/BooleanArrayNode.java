/*
 * Collects the values of a plist array of booleans into a list, in document order. Each true or
 * false child gets a TrueNode or FalseNode, and its fixed Boolean is appended when that child
 * ends. Any other child tag gets no node, so PlistHandler sends it to its placeholder and it adds
 * nothing.
 */
package com.milador.musicplayalong.player.PlistParser;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class BooleanArrayNode extends Node {
    /**
     * Kept so the owning dict can tell which key this array was read under after the array ends.
     */
    private String key;
    private List<Boolean> booleanList = new ArrayList<>();

    public BooleanArrayNode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Node createChildNode(@NonNull String localName) {
        switch (localName) {
            case Constants.TAG_TRUE:
                return new TrueNode(null);
            case Constants.TAG_FALSE:
                return new FalseNode(null);
        }

        return null;
    }

    @Override
    public void onElementEnd(String localName, Node childNode) {
        if (childNode instanceof TrueNode) {
            booleanList.add((Boolean) childNode.getData());
        }

        if (childNode instanceof FalseNode) {
            booleanList.add((Boolean) childNode.getData());
        }
    }

    @Override
    public Object getData() {
        return booleanList;
    }
}
