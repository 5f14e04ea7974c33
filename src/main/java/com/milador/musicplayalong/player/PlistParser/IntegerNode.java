/*
 * Buffers an integer element's text across SAX callbacks and parses it only when getData is
 * called; with no text it yields null.
 */
package com.milador.musicplayalong.player.PlistParser;

class IntegerNode extends Node {
    private StringBuilder dataStringBuilder = new StringBuilder();
    private String key;

    IntegerNode(String key) {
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
        // Text that is not a plain decimal integer makes parseInt throw NumberFormatException.
        return dataStringBuilder.length() > 0 ? Integer.parseInt(dataStringBuilder.toString()) : null;
    }
}
