/*
 * Holds the loaded content of one product: its tracks, sheet images, cover, demo mix and score
 * mappings, plus per-sheet lists of beats, flips, precounts, precount ranges, practice players and
 * songs parsed from the cdata file. prepare does the work on a new thread. It decrypts the product
 * directory, parses cdata and turns each remote URL into a local path. It then links each practice
 * player to its song and each song to its start beat and next song. The outer lists are indexed by
 * sheet, and the index-based getters need prepare to have finished. updateScale rescales the touch
 * geometry that the hit-test methods read.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;

import com.milador.musicplayalong.EncryptUtils;
import com.milador.musicplayalong.MusicScoreMapping;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.api.ProductFiles;

import java.util.ArrayList;

public class MusicInfo {
	public static final int ERROR_NO_ZIP_FILE = 1;
	public static final int ERROR_PRODUCT_NOT_READY = 2;

	private static final String TAG = "MusicInfo";
		
	private Context mContext;

	private Music[] mMusics;
	/**
	 * Each outer list holds one inner list per sheet; a null list of practice players means the
	 * product has no practice mode.
	 */
	private ArrayList<ArrayList> mPvPlayerArray;
	private ArrayList<ArrayList> mBeatArray;
	private ArrayList<ArrayList> mFlipArray;
	private ArrayList<ArrayList> mPrecountArray;
	private ArrayList<ArrayList> mPrecountRangeArray;
	private ArrayList<ArrayList> mSongArray;
	
	private String[] mSheets;
	private String mCover,mDemoFilePath;
	private ProductFiles mProductFiles;
	private Handler mHandler;

	private MusicScoreMapping[] mMusicScoreMappingArray;

	public MusicInfo(Context context, ProductFiles productFiles) {
		mContext = context;
		mProductFiles = productFiles;
		mHandler = new Handler();
		mScale = 1;
	}

	public ArrayList<PvPlayer> getPvPlayerListBySheetIndex(int sheetIndex){
		// Returns null until cdata has been parsed or when the product has no practice players.
		return mPvPlayerArray==null?null:(ArrayList<PvPlayer>)mPvPlayerArray.get(sheetIndex);
	}

	public PvPlayer getPvPlayerByPoint(int page, Point pt, int sheetIndex) {
		if (mPvPlayerArray != null){
			ArrayList<PvPlayer> pvPlayerList = (ArrayList<PvPlayer>) mPvPlayerArray
					.get(sheetIndex);
			// Only players on the given page are tested, and the first one whose touch rect holds
			// the point wins.
			for (PvPlayer pvPlayer : pvPlayerList) {
				if (pvPlayer.getPage() == page) {
					if (pvPlayer.getTouchRect().contains(pt.x, pt.y)) {
						return pvPlayer;
					}
				}
			}
		}
		return null;
	}
	
	public boolean isPractice(){
		return mPvPlayerArray!=null;
	}

	public ArrayList<PvPlayer> getPvPlayerListByPage(int page){
		// Gathers players from every sheet; returns null without practice data and an empty list
		// when none are on the page.
		ArrayList<PvPlayer> out = null;
		if(mPvPlayerArray!=null){
			out = new ArrayList<PvPlayer>();
			for(ArrayList<PvPlayer> pvPlayerList:mPvPlayerArray){
				for(PvPlayer pvPlayer:pvPlayerList){
					if(pvPlayer.getPage()==page)
						out.add(pvPlayer);
				}
			}
		}
		return out;
	}

	public Beat getPrecountStartBeat(Beat beat, int sheetIndex){
		Beat startBeat = null;
		PreCount precount = beat.getPrecount();
		if(precount != null){
			// The precount's start beat is an index into that same sheet's beat list.
			ArrayList<Beat> beats = mBeatArray.get(sheetIndex);
			startBeat = beats.get(precount.getStartBeat());				
		}
		return startBeat;
	}

	public int getPitch() {
		return mProductFiles.getPitch();
	}

	public void clear(final OnDataReadyListener listener){
		final String dir = getProductDir();
		// Runs on the thread whose Looper the constructor's Handler was bound to, and the listener
		// is called there too.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				EncryptUtils.clearDecryptedFiles(dir);
				if(listener!=null) listener.onDataReady(MusicInfo.this);
			}
		});
	}
	
	public void prepare(final OnDataReadyListener listener) {
		final String dir = getProductDir();
		final String zip = dir + ".zip";
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Steps run in order on the worker thread: parseCdata must come first because it
				// fills the beat, song and player lists that preparePvPlayer links. The listener
				// is called from this thread.
				EncryptUtils.decrypt(dir);
				
				parseCdata();
				prepareMusic();
				prepareSheet();
				prepareCover();
				prepareDemo();
				preparePvPlayer();
				
				
				listener.onDataReady(MusicInfo.this);
			}
		}).start();
	}

	

	private void preparePvPlayer() {
		if (mPvPlayerArray != null) {
			String dir = getProductDir();
			// Songs are looked up by serial across all sheets, so a player can get a song from
			// another sheet.
			for (ArrayList<PvPlayer> pvPlayerList : mPvPlayerArray) {
				for (PvPlayer pvPlayer : pvPlayerList) {
					Song song = getSongBySn(pvPlayer.getSongSN());
					pvPlayer.setSong(song);
				}
			}

			for (ArrayList<Song> songList : mSongArray) {
				Song prevSong = null;
				// Songs and beats of one sheet share a sheet index; song.getBeat() is an index
				// into that sheet's beat list.
				ArrayList<Beat> beats = mBeatArray.get(mSongArray.indexOf(songList));
				for (Song song : songList) {
					Beat startBeat = beats.get(song.getBeat());
					song.setStartBeat(startBeat);
					if(prevSong!=null){
						// Chains each sheet's songs in order; the last song's next song is never
						// set.
						prevSong.setNextSong(song);
					}
					prevSong = song;
				}				
			}			
		}
	}

	// a match in a later sheet replaces an earlier one
	private Song getSongBySn(String songSn) {
		Song found = null;
		for (ArrayList<Song> songList : mSongArray) {
			for (Song song : songList) {
				if (song.getSn().equals(songSn)) {
					found = song;
					break;
				}
			}
		}
		return found;
	}

	private void prepareDemo() {
		String demoURL = mProductFiles.getMix();
		mDemoFilePath = Utils.getLocalFileFromURL(getProductDir(), demoURL);
	}

	private void prepareCover() {
		String coverURL = mProductFiles.getCover();
		mCover =  Utils.getLocalFileFromURL(getProductDir(), coverURL);
	}

	private void prepareSheet() {
		// Each entry of the returned array is overwritten with its local path, and that same array
		// is kept.
		String sheets[] = mProductFiles.getMusicScore();
		for (int i = 0; i < sheets.length; i++) {
			String sheetURL = sheets[i];
			String sheetLocalPath = Utils.getLocalFileFromURL(
					getProductDir(), sheetURL);
			sheets[i] = sheetLocalPath;
		}
		mSheets = sheets;
	}

	private void prepareMusic() {
		Music[] musicArray = mProductFiles.getMusicMP3();
		for (Music music : musicArray) {
			String mp3URL = music.getMp3File();
			String mp3LocalPath = Utils.getLocalFileFromURL(getProductDir(), mp3URL);
			music.setMp3File(mp3LocalPath);

			String imageURL = music.getInsImage();
			String imageLocalPath = Utils.getLocalFileFromURL(getProductDir(), imageURL);
			music.setInsImage(imageLocalPath);
			
			String insID = music.getInsID();
			// Tracks whose InsID contains "clk" start off. MODE_SINGLE_INS overrides this so that only
			// tracks with Sort 1 are on.
			if(insID.contains("clk")){
				music.setOn(false);
			}else{
				music.setOn(true);
			}
			if(mProductFiles.getMode().equals(ProductFiles.MODE_SINGLE_INS)){
				if(music.getSort()==1){
					music.setOn(true);
				}else{
					music.setOn(false);
				}
			}
		}
		mMusics = musicArray;
		
		// Score mappings are rewritten the same way: only their image URL is mapped to a local
		// path.
		MusicScoreMapping[] msmArray = mProductFiles.getMusicScoreMapping();
		for(MusicScoreMapping msm:msmArray){
			String imageURL = msm.getInsImage();
			String imageLocalPath = Utils.getLocalFileFromURL(getProductDir(), imageURL);
			msm.setInsImage(imageLocalPath);
			
		}
		mMusicScoreMappingArray = msmArray;
	}

	private void parseCdata() {
		String cdataURL = mProductFiles.getSecond();
		String cdataLocalPath = Utils.getLocalFileFromURL(getProductDir(), cdataURL);		
		CdataXMLHandler cdata = Utils.loadCdata(cdataLocalPath);
		
		mBeatArray = cdata.getBeatArray();
		mFlipArray = cdata.getFlipArray();
		for (ArrayList<Flip> flipList : cdata.getFlipArray()){
			ArrayList<Beat> beatList = mBeatArray.get(mFlipArray.indexOf(flipList));
			for (Flip flip : flipList){
				// flip.beat is 1-based. Beats from the flip's beat to the end of its page get the
				// range (flip beat, first beat of the next page). With pages [1,1,1,2,2] and
				// flip.beat 2, beats 1 and 2 get end beat 3. If the run reaches the last beat, the
				// end stays null.
				int i = flip.beat -1;
				Beat startBeat;
				Beat endBeat = null;
				int beatPage;
				startBeat = beatList.get(i);
				beatPage = startBeat.getPage();
				
				ArrayList<Beat> modifiedBeats = new ArrayList<Beat>();
				while (i < beatList.size()){
					modifiedBeats.add(startBeat);
					i++;
					if (i>beatList.size()-1){
						beatPage++;
						break;
					}
					startBeat = beatList.get(i);
					if (startBeat.getPage()!=beatPage){
						endBeat = startBeat;
						beatPage = endBeat.getPage();
						break;
					}
				}
				for (Beat beat : modifiedBeats){
					Beat newStartBeat = beatList.get(flip.beat-1);
					beat.setFlipBeatRange(newStartBeat, endBeat);
				}
			}

		}

			mPrecountArray = cdata.getPrecountArray();
			mPrecountRangeArray = cdata.getPrecountRangeArray();		
			if(mPrecountArray!=null){
				for (ArrayList<PreCount> precountList : mPrecountArray){
					int sheetIndex = mPrecountArray.indexOf(precountList);
					ArrayList<Beat> beats = mBeatArray.get(sheetIndex);
					for (PreCount precount : precountList){
						// Start and end are 0-based beat indices and both are included; where
						// precounts overlap, the later one is the one kept.
						for(int i=precount.getStartBeat();i<=precount.getEndBeat();i++){
							Beat beat = beats.get(i);
							beat.setPrecount(precount);
						}
					}
				}
			}
			
			// Both may be null; isPractice and the player lookups test the player list for that.
			mPvPlayerArray = cdata.getPvPlayerArray();
			mSongArray = cdata.getSongArray();
	}

	public String getDemoFilePath() {
		return mDemoFilePath;
	}
	
	public MusicScoreMapping[] getMusicScoreMapping(){
		return mMusicScoreMappingArray;
	}

	public String getCover() {
		return mCover;
	}

	public ProductFiles getProductFiles() {
		return mProductFiles;
	}

	private String getProductDir() {
		return Utils.getProductDir(mContext, mProductFiles.getProductID());
	}

	public Music[] getMusic() {
		return mMusics;
	}

	public ArrayList<Beat> getBeats(int sheetIndex) {
		return (ArrayList<Beat>) mBeatArray.get(sheetIndex);
	}

	public String[] getSheets() {
		return mSheets;
	}
		
	private float mScale;
	public void updateScale(float scale, float transX, float transY){
		// Nothing is rescaled when only the translation changes and the scale stays the same.
		if (mScale!= scale){
			mScale = scale;
			for (int i=0; i<mBeatArray.size(); i++) {
				ArrayList<Beat> beats = mBeatArray.get(i);
				for (int j=0; j<beats.size(); j++) {
					Beat beat = beats.get(j);
					beat.scale(scale, transX, transY);
				}
			}
			if(mPrecountRangeArray!=null){
				for (ArrayList<PreCountRange> precountRangeList : mPrecountRangeArray) {
					for (PreCountRange precountRange : precountRangeList) {
						precountRange.scale(scale, transX, transY);
					}
				}				
			}
			if(mPvPlayerArray!=null){
				for (ArrayList<PvPlayer> pvPlayerList : mPvPlayerArray){
					for (PvPlayer pvPlayer : pvPlayerList) {
						pvPlayer.scale(scale, transX, transY);
					}
				}
			}
		}
	}
	
	public Beat getBeatByPoint(int page, Point pt, int sheetIndex) {		
		Beat touchedBeat = null;
		// Precount ranges are tested first: a touched range maps to the start beat of the precount
		// with the matching serial, and this takes priority over any beat under the point.
		if(mPrecountRangeArray!=null){
			ArrayList<PreCountRange> precountRangeList = (ArrayList<PreCountRange>) mPrecountRangeArray.get(sheetIndex);
			for (PreCountRange precountRange : precountRangeList) {
				if (precountRange.getPage() == page) {
					if (precountRange.getTouchRect().contains(pt.x, pt.y)) {
						ArrayList<PreCount> precountList = (ArrayList<PreCount>) mPrecountArray.get(sheetIndex);
						for (PreCount precount : precountList) {
							if (precount.getSn() == precountRange.getPrecountSN()) {
								ArrayList<Beat> beats = (ArrayList<Beat>) mBeatArray.get(sheetIndex);
								touchedBeat = beats.get(precount.getStartBeat());
							}
						}
					}
				}
			}
			if (touchedBeat != null)
				return touchedBeat;
		}
		
		ArrayList<Beat> beats = (ArrayList<Beat>) mBeatArray.get(sheetIndex);
		// Otherwise the first beat on the page whose touch rect holds the point is returned, or
		// null.
		for (Beat beat : beats) {
			if (beat.getPage() == page) {
				if (beat.getTouchRect().contains(pt.x, pt.y)) {
					touchedBeat = beat;
					break;
				}
			}
		}		
		return touchedBeat;
	}

	public Beat getFirstBeat(int sheetIndex) {
		Beat beat = (Beat) mBeatArray.get(sheetIndex).get(0);
		// Builds a lead-in beat one width to the left of the first beat at time 0: x 120 with
		// width 40 gives x 80.
		Beat first = new Beat(beat);
		first.setX(beat.getX() - beat.getWidth());
		first.setTime(0);
		return first;
	}
	
	/**
	 * onDataReady receives the MusicInfo itself as its argument.
	 */
	public interface OnDataReadyListener {
		void onDataReady(Object info);
		void onError(int errorCode);
	}
	
}
