/*
 * Turns one plist array of arrays into a list of lists of Song objects, keeping document order.
 * Each nested array becomes an ArrayNode, and each dict inside it becomes a SongNode that fills
 * one Song. Integer keys set the beat and sn fields. The string key silentInst is split on "|"
 * into a list of ints, so "3|5" becomes [3, 5]. Lists finish in onElementEnd and are returned by
 * getData.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CdataSongNode extends Node {

    /**
     * One inner list per nested array, appended as each array ends.
     */
    private List<List<Song>> songArray = new ArrayList<>();
    private static final String KEY_DATA_SN = "sn";
    private static final String KEY_DATA_BEAT = "beat";
    private static final String KEY_DATA_SILENT_INST = "silentInst";
    /**
     * CdataRootDictNode matches this key to create this node for an "array" tag.
     */
    static final String KEY_DATA_SONG = "song";

    @Override
    public Node createChildNode(@NonNull String tagName) {
        switch (tagName) {
            case "array":
                return new ArrayNode();
            default:
                return super.createChildNode(tagName);
        }
    }

    @Override
    public void onElementEnd(String key, Node node) {
        if (node instanceof ArrayNode) {
            songArray.add((List<Song>) node.getData());
        }
    }

    @Override
    public Object getData() {
        return songArray;
    }

    private class ArrayNode extends Node {

        private List<Song> songList = new ArrayList<>();

        @Override
        public Node createChildNode(@NonNull String tagName) {
            switch (tagName) {
                case "dict":
                    return new SongNode();
            }
            // Only dict children are parsed. Any other tag yields null rather than going to the
            // base Node.
            return null;
        }

        @Override
        public void onElementEnd(String key, Node node) {
            if (node instanceof SongNode) {
                songList.add((Song) node.getData());
            }
        }

        @Override
        public Object getData() {
            return songList;
        }
    }

    private class SongNode extends DictNode {

        private Song song = new Song();

        @Override
        protected boolean onIntegerKeyValue(String key, int value) {
            // Only beat and sn are read as integers. A string value for either key is not accepted
            // by onStringKeyValue and returns false.
            switch (key) {
                case KEY_DATA_BEAT:
                    song.setBeat(value);
                    return true;
                case KEY_DATA_SN:
                    song.setSn(value);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        protected boolean onStringKeyValue(String key, String value) {
            switch (key) {
                case KEY_DATA_SILENT_INST:
                    // A new list is created for every call, so an empty or null value still gives
                    // an empty list rather than a null one.
                    List<Integer> silentInstList = new ArrayList<>();
                    if (!TextUtils.isEmpty(value)) {
                        // The bar is escaped because split takes a regex. Trailing empty pieces
                        // are dropped, so "3|" gives [3]. An empty piece in the middle, as in
                        // "3||5", reaches parseInt as "" and throws NumberFormatException.
                        List<String> silentInstStringList = Arrays.asList(value.split("\\|"));
                        for (String s : silentInstStringList) {
                            silentInstList.add(Integer.parseInt(s));
                        }
                    }
                    song.setSilentInst(silentInstList);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public Object getData() {
            return song;
        }
    }
}
