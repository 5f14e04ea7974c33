/*
 * Plist handler that parses one document into a single CdataRootDictNode and exposes that node's
 * parsed sections. getRootDictNode gives the base PlistHandler the same instance these getters
 * read. Each getter returns null until its section has been parsed, and also when the document has
 * no such section.
 */
package com.milador.musicplayalong.player.model;

import com.milador.musicplayalong.player.Beat;
import com.milador.musicplayalong.player.Flip;
import com.milador.musicplayalong.player.PlistParser.Node;
import com.milador.musicplayalong.player.PlistParser.PlistHandler;
import com.milador.musicplayalong.player.PvPlayer;

import java.util.List;

public class CdataXMLHandler extends PlistHandler {

    /**
     * Created once per handler, so values from a second parse with the same handler land in the
     * same node and replace the earlier ones.
     */
    private CdataRootDictNode rootDictNode = new CdataRootDictNode();

    public List<List<Beat>> getBeatArray() {
        return rootDictNode.beatArray;
    }

    public List<List<Flip>> getFlipArray() {
        return rootDictNode.flipArray;
    }

    public List<List<PreCount>> getPreCountArray() {
        return rootDictNode.preCountArray;
    }

    public List<List<PvPlayer>> getPvPlayerArray() {
        return rootDictNode.pvPlayerArray;
    }

    public List<List<Song>> getSongArray() {
        return rootDictNode.songArray;
    }

    public Config getConfig() {
        return rootDictNode.config;
    }

    @Override
    protected Node getRootDictNode() {
        return rootDictNode;
    }

    public List<MidiNote> getMidiTrackList() {
        return rootDictNode.midiNoteList;
    }
}
