/*
 * SAX handler that reads an XML document of key, array and dict elements into lists of Beat, Flip,
 * PreCount, PreCountRange, PvPlayer and Song objects. The text of a key element picks which
 * section an outer array opens, held in wArray. Each inner array starts a fresh list, each dict
 * starts a fresh object, and each value element after a key sets one field of that object. Closing
 * a dict appends the object to the current list, closing an inner array appends that list to the
 * section's outer list, and closing the outer array resets wArray. Results are read through the
 * getters after parsing, and a section absent from the input leaves its getter returning null.
 */
package com.milador.musicplayalong.music;

import android.text.TextUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CdataXMLHandler extends DefaultHandler {
    /**
     * Per section, an outer list holding one inner list for each inner array element.
     */
    private ArrayList<ArrayList> beatArray;
    private ArrayList<ArrayList> flipArray;
    private ArrayList<ArrayList> precountArray;
    private ArrayList<ArrayList> precountRangeArray;
    private ArrayList<ArrayList> pvPlayerArray;
    private ArrayList<ArrayList> songArray;

    /**
     * Inner lists currently being filled, one per section type and replaced at each inner array.
     */
    private ArrayList<Beat> beatList;
    private ArrayList<Flip> flipList;
    private ArrayList<PreCount> preCountList;
    private ArrayList<PreCountRange> preCountRangeList;
    private ArrayList<PvPlayer> pvPlayerList;
    private ArrayList<Song> songList;

	Beat beat;
	PreCount preCount;
	PreCountRange preCountRange;
	PvPlayer pvPlayer;
	Song song;
	
	/**
	 * Text is collected only while this is true. endElement clears it, so text between elements is
	 * not added to a value.
	 */
	Boolean currentElement = false;
	String currentValue = "";
	/**
	 * Created up front, unlike the other current objects, and replaced at each dict in a flip
	 * section.
	 */
	Flip flip = new Flip();

	/**
	 * Text of the most recent key element. It chooses the section at an outer array and the field
	 * at a value element.
	 */
	String key = null;
	/**
	 * Name of the section being read, or null outside any section.
	 */
	String wArray = null;
	Boolean endArray = false;
	/**
	 * Running position given to each beat in the current inner list.
	 */
	int index = 0;
	
	public ArrayList<ArrayList> getBeatArray(){
		return beatArray;
	}
	public ArrayList<ArrayList> getFlipArray(){
		return flipArray;
	}
	public ArrayList<ArrayList> getPrecountArray(){
		return precountArray;
	}
	public ArrayList<ArrayList> getPrecountRangeArray(){
		return precountRangeArray;
	}
	public ArrayList<ArrayList> getPvPlayerArray(){
		return pvPlayerArray;
	}
	public ArrayList<ArrayList> getSongArray(){
		return songArray;
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Reset the current element and  value
		currentElement = true;
		// Each element starts with empty text, so characters from several callbacks join into one
		// value.
		currentValue = "";
		
    	// If 'array' is starting, we have
    	// to create a new list depending key
		if (localName.equals("array")) {
			endArray = (wArray == null);
			if(wArray==null){
				// A key matching none of the six names leaves wArray null, so the whole array and
				// its dicts are skipped.
				if(key.equals("beat")){
		    		beatArray = new ArrayList<ArrayList>();
		    		wArray = "beat";
		    	}
				else if(key.equals("flip")){
		    		flipArray = new ArrayList<ArrayList>();
		    		wArray = "flip";
		    	}
				else if(key.equals("precount")){
		    		precountArray = new ArrayList<ArrayList>();
		    		wArray = "precount";
		    	}
				else if(key.equals("precountRange")){
		    		precountRangeArray = new ArrayList<ArrayList>();
		    		wArray = "precountRange";
		    	}
				else if(key.equals("pvPlayer")){
		    		pvPlayerArray = new ArrayList<ArrayList>();
		    		wArray = "pvPlayer";
		    	}
				else if(key.equals("song")){
		    		songArray = new ArrayList<ArrayList>();
		    		wArray = "song";
		    	}
			}
			else{
				// Each inner array opens a new list for the section's objects.
				if(wArray.equals("beat"))
					beatList	   	= new ArrayList<Beat>();
				else if(wArray.equals("flip"))
					flipList 		= new ArrayList<Flip>();
				
				else if(wArray.equals("precount"))
					preCountList 	= new ArrayList<PreCount>();
				else if(wArray.equals("precountRange"))
					preCountRangeList 	= new ArrayList<PreCountRange>();
				else if(wArray.equals("pvPlayer"))
					pvPlayerList 	= new ArrayList<PvPlayer>();
				else if(wArray.equals("song"))
					songList 		= new ArrayList<Song>();
			}
				
    	// If 'dict' is starting, let's set 
    	// our current dict
		} else if(localName.equals("dict")){
			// Dicts outside a section are ignored.
			if(wArray!=null){
				if(wArray.equals("beat")){
					beat = new Beat();
				}
				else if(wArray.equals("flip")){
					flip = new Flip();
				}
				else if(wArray.equals("precount"))
					preCount = new PreCount();
				else if(wArray.equals("precountRange"))
					preCountRange = new PreCountRange();
				else if(wArray.equals("pvPlayer"))
					pvPlayer = new PvPlayer();
				else if(wArray.equals("song"))
					song = new Song();
			}
		}
    }
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		currentElement = false;

		// if 'key tag' is ending
		if (localName.equals("key")) {
			// The key text is kept until the next key element ends, so each value element uses the
			// latest key.
			key = currentValue;
		} else if(localName.equals("dict")){
			if(wArray!=null){
				if(wArray.equals("beat")){
	    			// Beat indexes count from 0 within the inner list, so the third dict gets
	    			// index 2.
	    			beat.setIndex(index);
					index++;
					beatList.add(beat);
				}
	    		else if(wArray.equals("flip"))
	    			flipList.add(flip);
	    		else if(wArray.equals("precount"))
	    			preCountList.add(preCount);
	    		else if(wArray.equals("precountRange"))
	    			preCountRangeList.add(preCountRange);
	    		else if(wArray.equals("pvPlayer"))
	    			pvPlayerList.add(pvPlayer);
	    		else if(wArray.equals("song"))
	    			songList.add(song);
			}
    		
		} else if (localName.equals("array")) {
			
			// endArray is true only if an array closed, or a section opened, with no nested array
			// opening since. So in
			// <array><array/><array/></array>, each inner close adds its list, and the outer close
			// ends the section.
			if(endArray){
				// Leaves the section, so dicts are ignored until another key opens a new section.
				wArray = null;
			}
			else{
				if(wArray!=null){
					if(wArray.equals("beat")){
						beatArray.add(beatList);
						// Reset so that the beats in the next inner list start again at 0.
						index = 0;
						}
					else if(wArray.equals("flip")){
						flipArray.add(flipList);
						index = 0;
					}
					else if(wArray.equals("precount"))
						precountArray.add(preCountList);
					else if(wArray.equals("precountRange"))
						precountRangeArray.add(preCountRangeList);
					else if(wArray.equals("pvPlayer"))
						pvPlayerArray.add(pvPlayerList);
					else if(wArray.equals("song"))
						songArray.add(songList);
				}
			}
			endArray = true;			
			
		}else{ // value of the current dict -> assign to the respective object
			// Any other closing element is treated as the value for the latest key; string,
			// integer and real tags are not told apart.
			if(wArray!=null){
				if(wArray.equals("beat")){
					if (key.equals("height")) {
		    			// Geometry values must be integer text. A value such as "12.5" makes
		    			// Integer.parseInt throw NumberFormatException, which propagates out of
		    			// the parse.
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
		    			// Time is scaled by 1000, so "1.25" becomes 1250.
		    			beat.setTime(Float.parseFloat(currentValue) * 1000);
		    		}
				}
				else if(wArray.equals("flip")){
					if (key.equals("beat")) {
		    			flip.setBeat(Integer.parseInt(currentValue));
		    		}
				}
				else if(wArray.equals("precount")){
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
				}
				else if(wArray.equals("precountRange")){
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
				}
				else if(wArray.equals("pvPlayer")){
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
		    			// Button values are stored as raw strings.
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
		    			pvPlayer.setSongSN(currentValue);
		    		}
				}
				else if(wArray.equals("song")){
					if (key.equals("sn")) {
						song.setSn(currentValue);
		    		} else if (key.equals("beat")) {
		    			song.setBeat(Integer.parseInt(currentValue));
		    		} else if (key.equals("silentInst")) {
		    			// An empty silentInst value maps to 0 instead of failing to parse.
		    			song.setSilentInst(TextUtils.isEmpty(currentValue) ? 0 : Integer.parseInt(currentValue));
		    		} 
				}
			}
		}
	}
		
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		 if (currentElement) {
	            // One element's text may arrive in several chunks, so each chunk is appended.
	            currentValue = currentValue + new String(ch, start, length);
	        }
	}
}
