/*
 * Turns a plist value holding arrays of dicts into a list of beat lists, one inner list per array.
 * Each array gets an ArrayNode, and each dict in it gets a BeatNode that fills one Beat from its
 * key and value pairs. When a child ends, its parent appends the child's data, so beats keep
 * document order. Integer keys sn, page, x, y, width and height are read, as are string keys speed
 * and time; other keys are ignored.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;

import com.milador.musicplayalong.player.Beat;
import com.milador.musicplayalong.player.PlistParser.Constants;
import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;

import java.util.ArrayList;
import java.util.List;

class CdataBeatNode extends Node {
    static final String KEY_DATA_BEAT = "beat";
    private static final String KEY_DATA_PAGE = "page";
    private static final String KEY_DATA_WIDTH = "width";
    private static final String KEY_DATA_HEIGHT = "height";
    private static final String KEY_DATA_X = "x";
    private static final String KEY_DATA_Y = "y";
    private static final String KEY_DATA_SPEED = "speed";
    private static final String KEY_DATA_TIME = "time";
    private static final String KEY_DATA_SN = "sn";

    /**
     * One inner list per array child, in the order the arrays end.
     */
    private List<List<Beat>> beatArray = new ArrayList<>();

    @Override
    public Node createChildNode(@NonNull String localName) {
        switch (localName) {
            case Constants.TAG_ARRAY:
                return new ArrayNode();
        }

        // Non-array children get null from the base class, so they are skipped.
        return super.createChildNode(localName);
    }

    private class ArrayNode extends Node {
        private List<Beat> beatList = new ArrayList<>();

        @Override
        public Node createChildNode(@NonNull String localName) {
            switch (localName) {
                case Constants.TAG_DICT:
                    return new BeatNode();
            }

            // Only dict children become beats; anything else in the array is ignored.
            return null;
        }

        @Override
        public void onElementEnd(String localName, Node childNode) {
            if(childNode instanceof BeatNode) {
                beatList.add((Beat) childNode.getData());
            }
        }

        @Override
        public Object getData() {
            return beatList;
        }
    }

    @Override
    public void onElementEnd(String localName, Node childNode) {
        if(childNode instanceof ArrayNode) {
            beatArray.add((List<Beat>) childNode.getData());
        }
    }

    private class BeatNode extends DictNode {
        /**
         * One Beat per dict; the setters fill it as each value element ends, and getData returns
         * it once the dict ends.
         */
        private Beat beat = new Beat();

        @Override
        protected boolean onIntegerKeyValue(String key, int data) {
            switch (key) {
                case KEY_DATA_SN:
                    beat.setSn(data);
                    return true;
                case KEY_DATA_PAGE:
                    beat.setPage(data);
                    return true;
                case KEY_DATA_X:
                    beat.setX(data);
                    return true;
                case KEY_DATA_Y:
                    beat.setY(data);
                    return true;
                case KEY_DATA_WIDTH:
                    beat.setWidth(data);
                    return true;
                case KEY_DATA_HEIGHT:
                    beat.setHeight(data);
                    return true;
            }

            // Unknown integer keys return false and change nothing.
            return false;
        }

        @Override
        protected boolean onStringKeyValue(String key, String data) {
            switch (key) {
                case KEY_DATA_SPEED:
                    // A speed that is not a number makes parseFloat throw; DictNode catches it, so
                    // that field keeps its earlier value.
                    beat.setSpeed(Float.parseFloat(data));
                    return true;
                case KEY_DATA_TIME:
                    // The time string is parsed as a float and multiplied by 1000 before
                    // truncation, so "1.25" gives 1250 and "0.0015" gives 1.
                    beat.setTime((long) (Float.parseFloat(data) * 1000));
                    return true;
            }

            return false;
        }

        @Override
        public Object getData() {
            return beat;
        }
    }

    @Override
    public Object getData() {
        return beatArray;
    }
}
