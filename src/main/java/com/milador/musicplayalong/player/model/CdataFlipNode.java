/*
 * Turns a plist value holding arrays of dicts into a list of flip lists, one inner list per array,
 * in document order. Each array gets an ArrayNode, and each dict in it gets a FlipNode. A FlipNode
 * reads only the beat key, given as a string element, into one Flip.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;

import com.milador.musicplayalong.player.Flip;
import com.milador.musicplayalong.player.PlistParser.Constants;
import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;

import java.util.ArrayList;
import java.util.List;

class CdataFlipNode extends Node {
    static final String KEY_DATA_FLIP = "flip";
    private static final String KEY_DATA_BEAT = "beat";

    private List<List<Flip>> flipArray = new ArrayList<>();

    @Override
    public Node createChildNode(@NonNull String localName) {
        switch (localName) {
            case Constants.TAG_ARRAY:
                return new ArrayNode();
        }

        // Non-array children get null from the base class and are skipped.
        return super.createChildNode(localName);
    }

    @Override
    public void onElementEnd(String localName, Node childNode) {
        if(childNode instanceof ArrayNode) {
            flipArray.add((List<Flip>) childNode.getData());
        }
    }

    @Override
    public Object getData() {
        return flipArray;
    }

    private class ArrayNode extends Node {
        private List<Flip> flipList = new ArrayList<>();

        @Override
        public Node createChildNode(@NonNull String localName) {
            switch (localName) {
                case Constants.TAG_DICT:
                    return new FlipNode();
            }

            // Only dict children become flips; anything else in the array is ignored.
            return null;
        }

        @Override
        public void onElementEnd(String localName, Node childNode) {
            if(childNode instanceof FlipNode) {
                flipList.add((Flip) childNode.getData());
            }
        }

        @Override
        public Object getData() {
            return flipList;
        }
    }

    private class FlipNode extends DictNode {
        private Flip flip = new Flip();

        @Override
        protected boolean onStringKeyValue(String key, String data) {
            switch (key) {
                case KEY_DATA_BEAT:
                    // Text that is not an integer throws here; DictNode catches it and the Flip
                    // keeps its earlier value.
                    int beat = Integer.parseInt(data);
                    // Only positive beats are stored: "3" sets 3, while "0" or "-2" leaves the
                    // Flip as it was but still counts as handled.
                    if(beat > 0) {
                        flip.setBeat(beat);
                    }
                    return true;
            }

            return false;
        }

        @Override
        public Object getData() {
            return flip;
        }
    }
}
