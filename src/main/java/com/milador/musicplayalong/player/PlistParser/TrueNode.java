/*
 * Node for a plist true element; getData always yields Boolean true.
 */
package com.milador.musicplayalong.player.PlistParser;

class TrueNode extends Node {
    private String key;

    TrueNode(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    public Object getData() {
        return true;
    }
}
