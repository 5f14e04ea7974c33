/*
 * Node for a plist false element; getData always yields Boolean false.
 */
package com.milador.musicplayalong.player.PlistParser;

class FalseNode extends Node {
    private String key;

    FalseNode(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    public Object getData() {
        return false;
    }
}
