/*
 * Turns one plist array of arrays into a list of lists of PvPlayer objects, keeping document order
 * at both levels. An ArrayNode is created for each nested array, and each dict inside it becomes a
 * PvPlayerNode that fills one PvPlayer. Each finished child is collected in onElementEnd and
 * exposed through getData. Position, size, page and song number are accepted only as integers. The
 * six button-state values are accepted only as strings, so a string "x" or an integer
 * "playbutton_normal" falls through to the false return.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;

import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;
import com.milador.musicplayalong.player.PvPlayer;

import java.util.ArrayList;
import java.util.List;

class CdataPvPlayerNode extends Node {

    /**
     * CdataRootDictNode matches this key to create this node for an "array" tag.
     */
    static final String KEY_DATA_PV_PLAYER = "pvPlayer";
    /**
     * Holds one inner list per nested array, in the order the arrays end.
     */
    private List<List<PvPlayer>> pvPlayerArray = new ArrayList<>();
    private static final String KEY_DATA_X = "x";
    private static final String KEY_DATA_Y = "y";
    private static final String KEY_DATA_PAGE = "page";
    private static final String KEY_DATA_WIDTH = "width";
    private static final String KEY_DATA_HEIGHT = "height";
    private static final String KEY_DATA_SONG_SN = "songSN";
    private static final String KEY_DATA_PAUSE_BUTTON_DISABLED = "pausebutton_disabled";
    private static final String KEY_DATA_PLAY_BUTTON_DISABLED = "playbutton_disabled";
    private static final String KEY_DATA_PAUSE_BUTTON_NORMAL = "pausebutton_normal";
    private static final String KEY_DATA_PLAY_BUTTON_NORMAL = "playbutton_normal";
    private static final String KEY_DATA_PAUSE_BUTTON_HIGHLIGHTED = "pausebutton_highlighted";
    private static final String KEY_DATA_PLAY_BUTTON_HIGHLIGHTED = "playbutton_highlighted";

    @Override
    public Node createChildNode(@NonNull String tagName) {
        // Only nested arrays are handled here. Other tags are passed to the base Node.
        switch (tagName) {
            case "array":
                return new ArrayNode();
            default:
                return super.createChildNode(tagName);
        }
    }

    @Override
    public void onElementEnd(String key, Node node) {
        // The unchecked cast relies on ArrayNode.getData returning its List<PvPlayer>. Other child
        // types are ignored.
        if (node instanceof ArrayNode) {
            pvPlayerArray.add((List<PvPlayer>) node.getData());
        }
    }

    @Override
    public Object getData() {
        // Returns the live field rather than a copy.
        return pvPlayerArray;
    }

    private class ArrayNode extends Node {

        private List<PvPlayer> pvPlayerList = new ArrayList<>();

        @Override
        public Node createChildNode(@NonNull String tagName) {
            switch (tagName) {
                case "dict":
                    return new PvPlayerNode();
            }
            // Any tag other than "dict" yields null instead of going to the base Node.
            return null;
        }

        @Override
        public void onElementEnd(String key, Node node) {
            if (node instanceof PvPlayerNode) {
                pvPlayerList.add((PvPlayer) node.getData());
            }
        }

        @Override
        public Object getData() {
            return pvPlayerList;
        }
    }

    /**
     * Each dict builds exactly one PvPlayer, and getData returns it once the dict ends.
     */
    private class PvPlayerNode extends DictNode {

        private PvPlayer pvPlayer = new PvPlayer();

        @Override
        protected boolean onIntegerKeyValue(String key, int value) {
            switch (key) {
                case KEY_DATA_X:
                    pvPlayer.setX(value);
                    return true;
                case KEY_DATA_Y:
                    pvPlayer.setY(value);
                    return true;
                case KEY_DATA_PAGE:
                    pvPlayer.setPage(value);
                    return true;
                case KEY_DATA_WIDTH:
                    pvPlayer.setWidth(value);
                    return true;
                case KEY_DATA_HEIGHT:
                    pvPlayer.setHeight(value);
                    return true;
                case KEY_DATA_SONG_SN:
                    pvPlayer.setSongSn(value);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        protected boolean onStringKeyValue(String key, String value) {
            switch (key) {
                case KEY_DATA_PAUSE_BUTTON_DISABLED:
                    pvPlayer.setPauseButtonDisabled(value);
                    return true;
                case KEY_DATA_PLAY_BUTTON_DISABLED:
                    pvPlayer.setPlayButtonDisabled(value);
                    return true;
                case KEY_DATA_PAUSE_BUTTON_NORMAL:
                    pvPlayer.setPauseButtonNormal(value);
                    return true;
                case KEY_DATA_PLAY_BUTTON_NORMAL:
                    pvPlayer.setPlayButtonNormal(value);
                    return true;
                case KEY_DATA_PAUSE_BUTTON_HIGHLIGHTED:
                    pvPlayer.setPauseButtonHighlighted(value);
                    return true;
                case KEY_DATA_PLAY_BUTTON_HIGHLIGHTED:
                    pvPlayer.setPlayButtonHighlighted(value);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public Object getData() {
            return pvPlayer;
        }
    }
}
