/*
 * Collects MIDI notes from a plist value into one flat list. Each dict child becomes an
 * ItemDictNode, and its array under the key arrayAll becomes an ArrayAllNode. Each dict in that
 * array becomes a MidiTrackNode, which fills one MidiNote from string values for duration,
 * startTime, pitch, hand and strength. As children end, notes move up: ArrayAllNode collects them,
 * ItemDictNode keeps that list, and the outer node appends every item's notes in document order.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;

import com.milador.musicplayalong.player.PlistParser.Constants;
import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class CdataMidiTrack extends Node {
    static final String KEY_DATA_MIDI_TRACK = "midiTrack";
    private static final String KEY_DATA_ARRAY_ALL = "arrayAll";
    private static final String KEY_DATA_DURATION = "duration";
    private static final String KEY_DATA_START_TIME = "startTime";
    private static final String KEY_DATA_PITCH = "pitch";
    private static final String KEY_DATA_HAND = "hand";
    private static final String KEY_DATA_STRENGTH = "strength";

    /**
     * Notes from every item dict, appended in the order the dicts end.
     */
    private List<MidiNote> midiNoteList = new ArrayList<>();

    @Override
    protected Node createChildNode(@NonNull String localName) {
        switch (localName) {
            case Constants.TAG_DICT:
                return new ItemDictNode();
        }
        return super.createChildNode(localName);
    }

    @Override
    protected void onElementEnd(String localName, Node childNode) {
        if(childNode instanceof ItemDictNode) {
            List<MidiNote> items = (List<MidiNote>) childNode.getData();
            midiNoteList.addAll(items);
        }
    }

    @Override
    public Object getData() {
        return midiNoteList;
    }

    private class ItemDictNode extends DictNode {
        /**
         * Shadows the outer list and holds only this dict's notes. It stays null until an arrayAll
         * array ends here, and a later arrayAll array replaces it.
         */
        private List<MidiNote> midiNoteList;

        @Override
        protected Node createChildNode(@NonNull String localName) {
            switch (localName) {
                case Constants.TAG_ARRAY:
                    // The key before the array is used up here; an array under any other key falls
                    // to the base class, gets null and is skipped.
                    String key = popKey();
                    if(key == null) break;

                    switch (key) {
                        case KEY_DATA_ARRAY_ALL:
                            return new ArrayAllNode();
                    }
                    break;
            }

            return super.createChildNode(localName);
        }

        @Override
        protected void onElementEnd(String localName, Node childNode) {
            if(childNode instanceof ArrayAllNode) {
                this.midiNoteList = (List<MidiNote>) childNode.getData();
            }
            super.onElementEnd(localName, childNode);
        }

        @Override
        public Object getData() {
            return this.midiNoteList;
        }
    }

    private class ArrayAllNode extends Node {
        private List<MidiNote> midiNoteList = new ArrayList<>();

        @Override
        protected Node createChildNode(@NonNull String localName) {
            switch (localName) {
                case Constants.TAG_DICT:
                    return new MidiTrackNode();
            }
            // Only dict children become notes; other elements in the array are ignored.
            return null;
        }

        @Override
        protected void onElementEnd(String localName, Node childNode) {
            if(childNode instanceof MidiTrackNode) {
                midiNoteList.add((MidiNote) childNode.getData());
            }
        }

        @Override
        public Object getData() {
            return midiNoteList;
        }
    }

    private class MidiTrackNode extends DictNode {
        private MidiNote midiNote = new MidiNote();

        @Override
        protected boolean onStringKeyValue(String key, String data) {
            switch (key) {
                case KEY_DATA_DURATION:
                    // BigDecimal keeps the decimal text exact and shifts it six places before
                    // truncating, so "2.25" gives 2250000 and "0.0000015" gives 1.
                    midiNote.setDuration(new BigDecimal(data).movePointRight(6).longValue());
                    break;
                case KEY_DATA_START_TIME:
                    midiNote.setStartTime(new BigDecimal(data).movePointRight(6).longValue());
                    break;
                case KEY_DATA_PITCH:
                    // A value that fails to parse throws; DictNode catches it and this field keeps
                    // its earlier value.
                    midiNote.setPitch(Integer.parseInt(data));
                    break;
                case KEY_DATA_HAND:
                    midiNote.setHand(Integer.parseInt(data));
                    break;
                case KEY_DATA_STRENGTH:
                    midiNote.setStrength(Float.parseFloat(data));
                    break;
                // Unknown keys return false; every handled key breaks out to return true.
                default:
                    return false;
            }
            return true;
        }

        @Override
        public Object getData() {
            return midiNote;
        }
    }
}
