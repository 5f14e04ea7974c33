/*
 * Turns one plist array of arrays into a list of lists of PreCount objects, keeping document order
 * at both levels. The parser asks each node for a child node per tag through createChildNode,
 * reports each finished child through onElementEnd, and reads the result through getData. The
 * outer node makes an ArrayNode per inner array, each ArrayNode makes a PreCountNode per dict, and
 * each PreCountNode fills one PreCount from the dict's keys. Keys the dict does not contain leave
 * the field at 0.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;

import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析PreCount
 */
class CdataPreCountNode extends Node {

    /**
     * CdataRootDictNode matches this key to create this node for an "array" tag.
     */
    static final String KEY_DATA_PRE_COUNT = "precount";
    /**
     * Holds one inner list per nested array, added as each array ends. It stays empty if the array
     * has no nested arrays.
     */
    private List<List<PreCount>> preCountArray = new ArrayList<>();
    private static final String KEY_DATA_SN = "sn";
    private static final String KEY_DATA_END_BEAT = "endBeat";
    private static final String KEY_DATA_SIGNATURE = "signature";
    private static final String KEY_DATA_START_BEAT = "startBeat";
    private static final String KEY_DATA_START_NUMBER = "startNumber";
    private static final String KEY_DATA_UNIT_PER_BEAT = "unitPerBeat";

    @Override
    public Node createChildNode(@NonNull String tagName) {
        // Only nested arrays get special handling here. Any other tag is passed to the base Node.
        switch (tagName) {
            case "array":
                return new ArrayNode();
            default:
                return super.createChildNode(tagName);
        }
    }

    @Override
    public void onElementEnd(String key, Node node) {
        // Children other than ArrayNode are ignored. The unchecked cast relies on
        // ArrayNode.getData returning its List<PreCount>.
        if (node instanceof ArrayNode) {
            preCountArray.add((List<PreCount>) node.getData());
        }
    }

    @Override
    public Object getData() {
        // Returns the field itself, so entries added later would also appear in a list that was
        // already handed out.
        return preCountArray;
    }

    private class ArrayNode extends Node {

        private List<PreCount> preCountList = new ArrayList<>();

        @Override
        public Node createChildNode(@NonNull String tagName) {
            switch (tagName) {
                case "dict":
                    return new PreCountNode();
            }
            // Any tag other than "dict" yields null here rather than being passed to the base
            // Node, unlike the outer node.
            return null;
        }

        @Override
        public void onElementEnd(String key, Node node) {
            if (node instanceof PreCountNode) {
                preCountList.add((PreCount) node.getData());
            }
        }

        @Override
        public Object getData() {
            return preCountList;
        }
    }

    /**
     * Each recognized key sets the matching PreCount field and returns true. An unrecognized key
     * returns false so DictNode handling decides what happens.
     */
    private class PreCountNode extends DictNode {

        private PreCount preCount = new PreCount();

        @Override
        protected boolean onIntegerKeyValue(String key, int value) {
            switch (key) {
                case KEY_DATA_END_BEAT:
                    preCount.setEndBeat(value);
                    return true;
                case KEY_DATA_SIGNATURE:
                    preCount.setSignature(value);
                    return true;
                case KEY_DATA_START_BEAT:
                    preCount.setStartBeat(value);
                    return true;
                case KEY_DATA_START_NUMBER:
                    preCount.setStartNumber(value);
                    return true;
                case KEY_DATA_SN:
                    preCount.setSn(value);
                    return true;
                case KEY_DATA_UNIT_PER_BEAT:
                    preCount.setUnitPerBeat(value);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        protected boolean onStringKeyValue(String key, String value) {

            switch (key) {
                case KEY_DATA_END_BEAT:
                    preCount.setEndBeat(Integer.parseInt(value));
                    return true;
                case KEY_DATA_SIGNATURE:
                    preCount.setSignature(Integer.parseInt(value));
                    return true;
                case KEY_DATA_START_BEAT:
                    preCount.setStartBeat(Integer.parseInt(value));
                    return true;
                case KEY_DATA_START_NUMBER:
                    preCount.setStartNumber(Integer.parseInt(value));
                    return true;
                case KEY_DATA_SN:
                    preCount.setSn(Integer.parseInt(value));
                    return true;
                case KEY_DATA_UNIT_PER_BEAT:
                    preCount.setUnitPerBeat(Integer.parseInt(value));
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public Object getData() {
            return preCount;
        }
    }
}
