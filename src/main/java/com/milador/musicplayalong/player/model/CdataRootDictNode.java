/*
 * Acts as the top-level dict of the document and sends each known section to a dedicated node. For
 * an "array" or "dict" tag it takes the pending key with popKey and picks the node from that key.
 * When the child ends, it stores the child's result in the matching field. The handler's getters
 * read these fields afterwards, and any section the document lacks leaves its field null.
 */
package com.milador.musicplayalong.player.model;

import android.support.annotation.NonNull;

import com.milador.musicplayalong.player.Beat;
import com.milador.musicplayalong.player.Flip;
import com.milador.musicplayalong.player.PlistParser.DictNode;
import com.milador.musicplayalong.player.PlistParser.Node;
import com.milador.musicplayalong.player.PvPlayer;

import java.util.List;

class CdataRootDictNode extends DictNode {

    /**
     * These fields are package-visible so CdataXMLHandler can read them directly. Each one is null
     * until its section has been parsed.
     */
    List<List<Beat>> beatArray;
    List<List<Flip>> flipArray;
    List<List<PreCount>> preCountArray;
    List<List<PvPlayer>> pvPlayerArray;
    List<List<Song>> songArray;
    Config config;
    List<MidiNote> midiNoteList;

    @Override
    public Node createChildNode(@NonNull String tagName) {
        switch (tagName) {
            case "array":
                // The key that came before this array decides which node parses it. With no
                // pending key, the tag goes to the base DictNode.
                String key = popKey();
                if (key == null) {
                    break;
                }

                switch (key) {
                    case "beat":
                        return new CdataBeatNode();
                    case "flip":
                        return new CdataFlipNode();
                    case CdataPreCountNode.KEY_DATA_PRE_COUNT:
                        return new CdataPreCountNode();
                    case CdataPvPlayerNode.KEY_DATA_PV_PLAYER:
                        return new CdataPvPlayerNode();
                    case CdataSongNode.KEY_DATA_SONG:
                        return new CdataSongNode();
                    case "midiTrack":
                        return new CdataMidiTrack();
                    default:
                        break;
                }

                // An array whose key matches no case goes to the base DictNode.
                break;
            case "dict":
                key = popKey();
                if (key == null) {
                    break;
                }

                // "config" is the only key handled for dicts. Any other key, and a missing one,
                // falls out to the base DictNode.
                switch (key) {
                    case "config":
                        return new CdataConfigNode();
                }
        }
        return super.createChildNode(tagName);
    }

    @Override
    public void onElementEnd(String key, Node node) {
        // Each check is independent, so a child of one of these types sets exactly its own field.
        // A second section with the same key replaces the earlier value.
        if (node instanceof CdataBeatNode) {
            beatArray = (List<List<Beat>>) node.getData();
        }
        if (node instanceof CdataFlipNode) {
            flipArray = (List<List<Flip>>) node.getData();
        }
        if (node instanceof CdataPreCountNode) {
            preCountArray = (List<List<PreCount>>) node.getData();
        }
        if (node instanceof CdataPvPlayerNode) {
            pvPlayerArray = (List<List<PvPlayer>>) node.getData();
        }
        if (node instanceof CdataSongNode) {
            songArray = (List<List<Song>>) node.getData();
        }
        if (node instanceof CdataConfigNode) {
            config = (Config) node.getData();
        }
        if (node instanceof CdataMidiTrack) {
            midiNoteList = (List<MidiNote>) node.getData();
        }
        // Every child, whether recognized or not, is also passed on to DictNode handling.
        super.onElementEnd(key, node);
    }
}
