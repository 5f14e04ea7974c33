/*
 * Accumulates a key element's text across SAX callbacks; DictNode pushes the result on its key
 * stack, and an empty key yields null.
 */
package com.milador.musicplayalong.player.PlistParser;

class KeyNode extends Node {
    private StringBuilder dataStringBuilder = new StringBuilder();

    @Override
    protected void onCharacters(char[] ch, int start, int length) {
        dataStringBuilder.append(ch, start, length);
    }

    @Override
    public Object getData() {
        return dataStringBuilder.length() > 0 ? dataStringBuilder.toString() : null;
    }
}
