/*
 * Buffers a string element's text along with the key DictNode popped for it. Unlike KeyNode and
 * IntegerNode, no text yields an empty string, so the key is still reported.
 */
package com.milador.musicplayalong.player.PlistParser;

class StringNode extends Node {
    private String key;
    private StringBuilder dataStringBuilder = new StringBuilder();

    StringNode(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    protected void onCharacters(char[] ch, int start, int length) {
        dataStringBuilder.append(ch, start, length);
    }

    @Override
    public Object getData() {
        return dataStringBuilder.length() > 0 ? dataStringBuilder.toString() : "";
    }
}
