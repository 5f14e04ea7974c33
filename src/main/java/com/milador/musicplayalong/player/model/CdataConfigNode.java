/*
 * Fills one Config from a plist dict. startPage and endPage arrive as string elements and are
 * parsed as integers. An array keyed pageEnableArray is read by a BooleanArrayNode and stored as
 * the page enable list when it ends. Other keys and arrays are ignored.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;

import com.milador.musicplayalong.player.PlistParser.BooleanArrayNode;
import com.milador.musicplayalong.player.PlistParser.Constants;
import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;

import java.util.List;

class CdataConfigNode extends DictNode {
    static final String KEY_DATA_CONFIG = "config";
    private static final String KEY_DATA_END_PAGE = "endPage";
    private static final String KEY_DATA_PAGE_ENABLE_ARRAY = "pageEnableArray";
    private static final String KEY_DATA_START_PAGE = "startPage";

    private Config config = new Config();

    @Override
    protected boolean onStringKeyValue(String key, String data) {
        switch (key) {
            case KEY_DATA_START_PAGE:
                // Only string elements are read for these keys, because onIntegerKeyValue is not
                // overridden. A non-numeric value throws, DictNode catches it, and the page keeps
                // its earlier value.
                config.setStartPage(Integer.parseInt(data));
                return true;
            case KEY_DATA_END_PAGE:
                config.setEndPage(Integer.parseInt(data));
                return true;
        }

        return false;
    }

    @Override
    public Node createChildNode(@NonNull String localName) {
        switch (localName) {
            case Constants.TAG_ARRAY:
                // The key is used up here whatever it is, so an array under another key does not
                // leave it on the stack.
                String key = popKey();
                if(key == null) break;

                switch (key) {
                    case KEY_DATA_PAGE_ENABLE_ARRAY:
                        return new BooleanArrayNode(key);
                }
        }

        // For an array under any other key this returns null, so the array is skipped.
        return super.createChildNode(localName);
    }

    @Override
    public void onElementEnd(String localName, Node childNode) {
        if(childNode instanceof BooleanArrayNode) {
            if(childNode.getData() == null || ((BooleanArrayNode) childNode).getKey() == null) {
                return;
            }

            //noinspection SwitchStatementWithoutDefaultBranch
            switch (((BooleanArrayNode) childNode).getKey()) {
                case KEY_DATA_PAGE_ENABLE_ARRAY:
                    config.setPageEnableList((List<Boolean>) childNode.getData());
                    break;
            }
        }

        super.onElementEnd(localName, childNode);
    }

    @Override
    public Object getData() {
        return config;
    }
}
