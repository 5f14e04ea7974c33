/*
 * Parses a plist-style XML stream with SAX into per-section lists of Beat, Flip, PreCount,
 * PreCountRange, PvPlayer and Song items, plus one CdataConfig. The last key read chooses the
 * section when an outer array or the config dict opens. Each nested array becomes one inner list,
 * and each dict inside it becomes one item whose fields come from the leaf values that follow its
 * keys. startElement creates the containers, endElement fills and attaches them, and characters
 * collects the text between. The getters are meant to be read after parsing ends, and a getter
 * returns null for a section the input never contained.
 */
package com.milador.musicplayalong.player;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class CdataXMLHandler extends DefaultHandler {
  /**
   * Set by every start tag and cleared by every end tag, so characters() drops text that follows
   * an end tag, such as whitespace between a key and its value.
   */
  private Boolean currentElement = false;
  /**
   * Reset at each start tag and read when the leaf element closes.
   */
  private String currentValue = "";
  /**
   * Text of the most recent key element. It stays in force for the value after it, and when an
   * outer array opens it picks the section.
   */
  private String key;
  /**
   * Name of the section being parsed ("beat", "flip", "precount", "precountRange", "pvPlayer",
   * "song" or "config"), or null between sections; every branch below depends on it.
   */
  private String wArray;
  /**
   * True right after an array closes or a section opens, so the next array close ends the whole
   * section instead of an inner list.
   */
  private Boolean endArray;

  /**
   * One outer list per section, holding one inner list for each nested array. It is created only
   * when that section's outer array opens.
   */
  private ArrayList<ArrayList<Beat>> beatArray;
  private ArrayList<ArrayList<Flip>> flipArray;
  private ArrayList<ArrayList<PreCount>> preCountArray;
  private ArrayList<ArrayList<PreCountRange>> preCountRangeArray;
  private ArrayList<ArrayList<PvPlayer>> pvPlayerArray;
  private ArrayList<ArrayList<Song>> songArray;

  private CdataConfig config;

  /**
   * Inner list being filled, added to its outer list when the nested array closes.
   */
  private ArrayList<Beat> beatList;
  private ArrayList<Flip> flipList;
  private ArrayList<PreCount> preCountList;
  private ArrayList<PreCountRange> preCountRangeList;
  private ArrayList<PvPlayer> pvPlayerList;
  private ArrayList<Song> songList;

  /**
   * Item being filled, created when its dict opens and added to the current inner list when the
   * dict closes.
   */
  private Beat beat;
  private Flip flip;
  private PreCount preCount;
  private PreCountRange preCountRange;
  private PvPlayer pvPlayer;
  private Song song;

  ArrayList<ArrayList<Beat>> getBeatArray() {
    return beatArray;
  }

  ArrayList<ArrayList<Flip>> getFlipArray() {
    return flipArray;
  }

  ArrayList<ArrayList<PreCount>> getPreCountArray() {
    return preCountArray;
  }

  ArrayList<ArrayList<PvPlayer>> getPvPlayerArray() {
    return pvPlayerArray;
  }

  ArrayList<ArrayList<Song>> getSongArray() {
    return songArray;
  }

  CdataConfig getConfig() {
    return config;
  }

  CdataXMLHandler() {
    key = null;
    wArray = null;
    endArray = false;
    flip = new Flip();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    currentElement = true;
    currentValue = "";
    switch (localName) {
      case "array":
        // Trace for key "beat": the outer array opens with wArray null, so endArray becomes true,
        // beatArray is created and wArray becomes "beat". A nested array sets endArray false and
        // starts beatList. Each dict adds one Beat. The nested close adds beatList to beatArray,
        // and the outer close then finds endArray true and resets wArray to null.
        endArray = (wArray == null);
        if (wArray == null) {
          // A key that matches none of these leaves wArray null, so that array's contents are
          // ignored.
          if (key.equals("beat")) {
            beatArray = new ArrayList<>();
            wArray = "beat";
          } else if (key.equals("flip")) {
            flipArray = new ArrayList<>();
            wArray = "flip";
          } else if (key.equals("precount")) {
            preCountArray = new ArrayList<>();
            wArray = "precount";
          } else if (key.equals("precountRange")) {
            preCountRangeArray = new ArrayList<>();
            wArray = "precountRange";
          } else if (key.equals("pvPlayer")) {
            pvPlayerArray = new ArrayList<>();
            wArray = "pvPlayer";
          } else if (key.equals("song")) {
            songArray = new ArrayList<>();
            wArray = "song";
          }
        } else {
          if (wArray.equals("beat")) {
            beatList = new ArrayList<>();
          } else if (wArray.equals("flip")) {
            flipList = new ArrayList<>();
          } else if (wArray.equals("precount")) {
            preCountList = new ArrayList<>();
          } else if (wArray.equals("precountRange")) {
            preCountRangeList = new ArrayList<>();
          } else if (wArray.equals("pvPlayer")) {
            pvPlayerList = new ArrayList<>();
          } else if (wArray.equals("song")) {
            songList = new ArrayList<>();
          } else if (TextUtils.equals(wArray, "config")) {
            config.pageEnableList = new ArrayList<>();
          }
        }
        break;
      case "dict":
        if (wArray == null) {
          // TextUtils.equals accepts a null key, so a dict that opens before any key has been read
          // falls through without error.
          if (TextUtils.equals(key, "config")) {
            config = new CdataConfig();
            wArray = "config";
          }
        } else {
          // Each dict starts a fresh item, so items already added to the list are not overwritten.
          if (wArray.equals("beat")) {
            beat = new Beat();
          } else if (wArray.equals("flip")) {
            flip = new Flip();
          } else if (wArray.equals("precount")) {
            preCount = new PreCount();
          } else if (wArray.equals("precountRange")) {
            preCountRange = new PreCountRange();
          } else if (wArray.equals("pvPlayer")) {
            pvPlayer = new PvPlayer();
          } else if (wArray.equals("song")) {
            song = new Song();
          }
        }
        break;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    currentElement = false;
    switch (localName) {
      case "key":
        key = currentValue;
        break;
      case "array":
        // True means no inner array has opened since the last close or since the outer open, so
        // this tag closes the whole section.
        if (endArray) {
          wArray = null;
        } else {
          // A switch on a null String throws NullPointerException, so null is mapped to "", which
          // matches no case.
          switch (wArray == null ? "" : wArray) {
            case "beat":
              beatArray.add(beatList);
              break;
            case "flip":
              flipArray.add(flipList);
              break;
            case "precount":
              preCountArray.add(preCountList);
              break;
            case "precountRange":
              preCountRangeArray.add(preCountRangeList);
              break;
            case "pvPlayer":
              pvPlayerArray.add(pvPlayerList);
              break;
            case "song":
              songArray.add(songList);
              break;
          }
        }
        // After any array close, the next close is the outer one unless another inner array opens
        // first and clears the flag in startElement.
        endArray = true;
        break;
      case "dict":
        // A config dict closing ends the config section. Dicts that close while wArray is null do
        // nothing.
        switch (wArray == null ? "" : wArray) {
          case "beat":
            beatList.add(beat);
            break;
          case "flip":
            flipList.add(flip);
            break;
          case "precount":
            preCountList.add(preCount);
            break;
          case "precountRange":
            preCountRangeList.add(preCountRange);
            break;
          case "pvPlayer":
            pvPlayerList.add(pvPlayer);
            break;
          case "song":
            songList.add(song);
            break;
          case "config":
            wArray = null;
            break;
        }
        break;
      default:
        // Leaf values are assigned by section and key, and unknown keys are ignored.
        // Integer.parseInt throws NumberFormatException on non-integer text, and that exception
        // leaves this callback.
        if (wArray != null && wArray.equals("beat")) {
          if (key.equals("height")) {
            beat.setHeight(Integer.parseInt(currentValue));
          } else if (key.equals("page")) {
            beat.setPage(Integer.parseInt(currentValue));
          } else if (key.equals("sn")) {
            beat.setSn(Integer.parseInt(currentValue));
          } else if (key.equals("width")) {
            beat.setWidth(Integer.parseInt(currentValue));
          } else if (key.equals("x")) {
            beat.setX(Integer.parseInt(currentValue));
          } else if (key.equals("y")) {
            beat.setY(Integer.parseInt(currentValue));
          } else if (key.equals("time")) {
            // Scaled by 1000 and truncated toward zero: "2.5" gives 2500 and "0.0125" gives 12.
            beat.setTime((long) (Float.parseFloat(currentValue) * 1000f));
          }
        } else if (wArray != null && wArray.equals("flip")) {
          if (key.equals("beat")) {
            flip.setBeat(Integer.parseInt(currentValue));
          }
        } else if (wArray != null && wArray.equals("precount")) {
          if (key.equals("endBeat")) {
            preCount.setEndBeat(Integer.parseInt(currentValue));
          } else if (key.equals("signature")) {
            preCount.setSignature(Integer.parseInt(currentValue));
          } else if (key.equals("sn")) {
            preCount.setSn(Integer.parseInt(currentValue));
          } else if (key.equals("startBeat")) {
            preCount.setStartBeat(Integer.parseInt(currentValue));
          } else if (key.equals("startNumber")) {
            preCount.setStartNumber(Integer.parseInt(currentValue));
          } else if (key.equals("unitPerBeat")) {
            preCount.setUnitPerBeat(Integer.parseInt(currentValue));
          }
        } else if (wArray != null && wArray.equals("precountRange")) {
          if (key.equals("height")) {
            preCountRange.setHeight(Integer.parseInt(currentValue));
          } else if (key.equals("page")) {
            preCountRange.setPage(Integer.parseInt(currentValue));
          } else if (key.equals("precountSN")) {
            preCountRange.setPrecountSN(Integer.parseInt(currentValue));
          } else if (key.equals("width")) {
            preCountRange.setWidth(Integer.parseInt(currentValue));
          } else if (key.equals("x")) {
            preCountRange.setX(Integer.parseInt(currentValue));
          } else if (key.equals("y")) {
            preCountRange.setY(Integer.parseInt(currentValue));
          }
        } else if (wArray != null && wArray.equals("pvPlayer")) {
          if (key.equals("page")) {
            pvPlayer.setPage(Integer.parseInt(currentValue));
          } else if (key.equals("width")) {
            pvPlayer.setWidth(Integer.parseInt(currentValue));
          } else if (key.equals("height")) {
            pvPlayer.setHeight(Integer.parseInt(currentValue));
          } else if (key.equals("x")) {
            pvPlayer.setX(Integer.parseInt(currentValue));
          } else if (key.equals("y")) {
            pvPlayer.setY(Integer.parseInt(currentValue));
          } else if (key.equals("playbutton_normal")) {
            // The play and pause button values are stored as raw strings.
            pvPlayer.setPlayButtonNormal(currentValue);
          } else if (key.equals("playbutton_highlighted")) {
            pvPlayer.setPlayButtonHighlighted(currentValue);
          } else if (key.equals("playbutton_disabled")) {
            pvPlayer.setPlayButtonDisabled(currentValue);
          } else if (key.equals("pausebutton_normal")) {
            pvPlayer.setPauseButtonNormal(currentValue);
          } else if (key.equals("pausebutton_highlighted")) {
            pvPlayer.setPauseButtonHighlighted(currentValue);
          } else if (key.equals("pausebutton_disabled")) {
            pvPlayer.setPauseButtonDisabled(currentValue);
          } else if (key.equals("songSN")) {
            // songSN is kept as a String, while the numeric keys of other sections are parsed to
            // int.
            pvPlayer.setSongSN(currentValue);
          }
        } else if (wArray != null && wArray.equals("song")) {
          if (key.equals("sn")) {
            song.setSn(currentValue);
          } else if (key.equals("beat")) {
            song.setBeat(Integer.parseInt(currentValue));
          } else if (key.equals("silentInst")) {
            // "3|7" gives [3, 7]. The pipe is escaped because split takes a regex. The empty check
            // matters because "".split yields [""], which parseInt rejects, so an empty value
            // gives an empty list rather than an exception.
            List<Integer> instList = new ArrayList<>();
            if (!TextUtils.isEmpty(currentValue)) {
              List<String> stringList = Arrays.asList(currentValue.split("\\|"));
              for (String s : stringList) {
                instList.add(Integer.parseInt(s));
              }
            }
            song.setSilentInst(instList);
          }
        } else if (TextUtils.equals(wArray, "config")) {
          switch (key) {
            case "startPage":
              config.startPage = Integer.parseInt(currentValue);
              break;
            case "endPage":
              config.endPage = Integer.parseInt(currentValue);
              break;
            case "pageEnableArray":
              // Flags arrive as true and false elements, so the tag name carries the value, not
              // the text. Other value tags under this key add nothing.
              if (TextUtils.equals(localName, "true")) {
                config.pageEnableList.add(true);
              }
              if (TextUtils.equals(localName, "false")) {
                config.pageEnableList.add(false);
              }
              break;
          }
        }
        break;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (currentElement) {
      // SAX may deliver one text node in several chunks, so the chunks are appended rather than
      // replaced.
      currentValue = currentValue + new String(ch, start, length);
    }
  }
}
