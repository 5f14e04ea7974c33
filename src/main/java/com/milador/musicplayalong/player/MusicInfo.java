/*
 * Loads one product's play-along data: it parses an XML data file named by the music files into
 * per-sheet beat, flip, pre-count, song and player lists, then derives lookup tables from them. It
 * also sets each audio track's starting on/off state. prepare runs the steps in a fixed order,
 * because later steps read lists that earlier ones fill. isReady turns true only when the data
 * file loaded, so callers should check it before using beat or page queries. After that, the
 * player asks for beats by time, page or touch point, for play ranges, and for track indexes by
 * role (click, accompaniment, solo, piano hands).
 */
package com.milador.musicplayalong.player;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.milador.musicplayalong.common.appmodel.entity.MusicScoreMappingVM;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScoreMappingV3;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.player.model.CdataXMLHandler;
import com.milador.musicplayalong.player.model.Config;
import com.milador.musicplayalong.player.model.MidiNote;
import com.milador.musicplayalong.player.model.PreCount;
import com.milador.musicplayalong.player.model.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class MusicInfo {
	private static final String TAG = "MusicInfo";
	private static final String ID_INS_CLICK = "clk001";
	private static final String ID_INS_PIANO_LEFT_HAND = "pnol00";
	private static final String ID_INS_PIANO_RIGHT_HAND = "pnor00";

	private MusicFiles musicFiles;

	/**
	 * Instrument ids in the same order as the MP3 track list, so an index here is also a track
	 * index for getMusic and getDefaultVolume.
	 */
	private List<String> instrumentIdList = new ArrayList<String>();

	// CDATA XML 解析出來的資訊 ------------------------------------------------------
	private List<List<Beat>> beatArray;
	private List<List<PvPlayer>> pvPlayerArray;
	private List<List<Song>> songArray;
	private Config config;
	private List<String> sheetList;

	private List<MidiNote> midiNoteList;

	List<MidiNote> getMidiNoteList() {
		return midiNoteList;
	}

	/**
	 * Per sheet, the first beat's page and the highest page any beat reaches, or -1 for a sheet
	 * with no beats.
	 */
	private List<Integer> firstSheetPage = new ArrayList<Integer>();
	private List<Integer> lastSheetPage = new ArrayList<Integer>();

	/**
	 * Per sheet, a made-up lead-in beat that covers time 0 up to the first real beat, or null for
	 * an empty sheet.
	 */
	private List<Beat> firstBeatList = new ArrayList<Beat>();
	private List<List<PlayConfig>> playConfigListArray = new ArrayList<List<PlayConfig>>();
	/**
	 * Beats of the current sheet grouped by page number; the first page's list starts with the
	 * lead-in beat.
	 */
	private SparseArray<List<Beat>> pagedBeatArray = new SparseArray<List<Beat>>();

	private boolean isReady;

	public void clear() {

	}

	static MusicInfo loadMusicInfo(ProductV3 productV3) {
		// prepare can stop before finishing, so the result may not be ready; check isReady.
		final MusicInfo musicInfo = new MusicInfo(productV3);
		musicInfo.prepare();
		return musicInfo;
	}

	/**
	 * Older player: a trial product carries its music files the same way.
	 */
	static MusicInfo loadMusicInfo(ProductV3 productV3, boolean isTrial) {
		return loadMusicInfo(productV3);
	}

	private MusicInfo(ProductV3 productV3) {
		// Only keeps the music files; all parsing happens in prepare.
		this.musicFiles = productV3.getMusicFiles();
	}

	boolean isReady() {
		return isReady;
	}

	/**
	 * 確認是否有權限播放此譜面 page
	 */
	boolean isPlayable(int page) {
		if (config == null || config.getPageEnableList() == null) {
			return true;
		}
		// Pages past the end of the enable list count as playable: with 3 entries, page 5 gives 2
		// < 5 and returns true.
		if (config.getPageEnableList().size() - 1 < page) {
			return true;
		}
		return config.getPageEnableList().get(page);
	}

	// 樂譜相關 ---------------------------------------------------------------------------------------------

	private int sheetIndex = 1;

	List<Beat> getBeatListByPageIndex(int pageIndex) {
		// Null for a page with no beats, or when the current sheet index is past the last sheet.
		return pagedBeatArray.get(pageIndex);
	}

	List<PlayConfig> getPlayConfigList() {
		return playConfigListArray.get(sheetIndex);
	}

	/**
	 * Older player: the play configs of any sheet.
	 */
	List<PlayConfig> getPlayConfigList(int sheet) {
		return playConfigListArray.get(sheet);
	}

	/**
	 * Older player: the beat of that sheet whose area on the page holds the point, or null.
	 */
	Beat getBeatByPoint(int page, PointF point, int sheet) {
		for (Beat beat : beatArray.get(sheet)) {
			if (beat.getPage() == page && beat.getTouchRect().contains(point.x, point.y)) {
				return beat;
			}
		}
		return null;
	}

	void updateLastBeatDuration(long player_endPreCountTime) {
		for (List<Beat> beatList : beatArray) {
			if (beatList == null || beatList.isEmpty()) {
				continue;
			}

			final Beat lastBeat = beatList.get(beatList.size() - 1);
			// prepareBeatArray marks each sheet's last beat with duration -1. Here it becomes the
			// gap up to the end time, e.g. a beat at 90000 with end 96000 gets 6000. Beats already
			// set are left alone.
			if (lastBeat.getDuration() == -1) {
				lastBeat.setDuration(player_endPreCountTime - lastBeat.getTime());
			}
		}
	}

	int getFirstSheetPageIndex(int sheetIndex) {
		return firstSheetPage.get(sheetIndex);
	}

	int getLastSheetPageIndex(int sheetIndex) {
		return lastSheetPage.get(sheetIndex);
	}

	Beat getBeatByTime(long preTime) {
		return getBeatByTime(sheetIndex, preTime);
	}

	Beat getBeatByTime(int sheet, long preTime) {
		Beat result = null;
		// Returns the last beat whose time is not after preTime. With beats at 1000, 2000 and
		// 3000, a preTime of 2500 gives the 2000 beat, and a preTime of 500 falls back to the
		// sheet's lead-in beat.
		for (Beat beat : beatArray.get(sheet)) {
			if (beat.getTime() > preTime) {
				break;
			}
			result = beat;
		}
		if (result == null) {
			result = firstBeatList.get(sheet);
		}
		return result;
	}

	List<PvPlayer> getPvPlayerListByPage(int pageIndex) {
		// Null only when no player data was parsed; otherwise the list may be empty.
		if (pvPlayerArray == null) {
			return null;
		}

		List<PvPlayer> sheetPvPlayerList = new ArrayList<PvPlayer>();
		for (PvPlayer player : pvPlayerArray.get(sheetIndex)) {
			if (player.getPage() == pageIndex) {
				sheetPvPlayerList.add(player);
			}
		}
		return sheetPvPlayerList;
	}

	// 音源相關 ---------------------------------------------------------------------------------------------

	/**
	 * 回傳整首歌的 BPM.
	 */
	int getBpm() {
		// TextUtils.isEmpty also covers null, so a missing BPM gives 100. A non-numeric value
		// makes parseInt throw NumberFormatException.
		if (TextUtils.isEmpty(musicFiles.getBpm())) {
			return 100;
		}
		return Integer.parseInt(musicFiles.getBpm());
	}

	public int getPitch() {
		return this.musicFiles.getPitch();
	}

	// 準備階段 ---------------------------------------------------------------------------------------------

	private void prepare() {
		// A null handler means the data file was missing, so nothing is built and isReady stays
		// false.
		final CdataXMLHandler cdataXMLHandler = loadCdata();
		if (cdataXMLHandler == null) {
			return;
		}
		// The order matters. Beats, songs and players come first. The track ids are needed by the
		// mode queries. sheetList must exist before prepareFlipBeat. firstBeatList must exist
		// before preparePlayConfig and preparePagedBeatList.
		prepareBeatArray(cdataXMLHandler);
		prepareMusic();
		prepareSheet();
		preparePvPlayer();
		prepareFlipBeat();
		prepareFirstBeat();
		preparePlayConfig();
		preparePagedBeatList();
		config = cdataXMLHandler.getConfig();
		midiNoteList = cdataXMLHandler.getMidiTrackList();
		isReady = true;
	}

	private void checkSn() {
		for (List<Beat> beatList : beatArray) {
			for (int i = 0; i < beatList.size(); i++) {
				final Beat beat = beatList.get(i);
				// A sn of 0 is replaced by the beat's 1-based position, so the third beat gets 3.
				// preparePagedBeatList needs sn 1 on a first beat.
				if (beat.getSn() == 0) {
					beat.setSn(i + 1);
				}
			}
		}
	}

	private void preparePagedBeatList() {
		if (sheetIndex > beatArray.size() - 1) {
			return;
		}
		for (Beat beat : beatArray.get(sheetIndex)) {
			int currentPage = beat.getPage();
			List<Beat> pageBeatList = pagedBeatArray.get(currentPage);
			if (pageBeatList == null) {
				pageBeatList = new ArrayList<Beat>();
				// Only the page that holds sn 1 gets the lead-in beat in front of its beats.
				if (beat.getSn() == 1) {
					pageBeatList.add(firstBeatList.get(sheetIndex));
				}
				pagedBeatArray.put(currentPage, pageBeatList);
			}
			pageBeatList.add(beat);
		}
	}

	private void preparePlayConfig() {
		for (int i = 0; i < beatArray.size(); i++) {
			List<PlayConfig> list = new ArrayList<PlayConfig>();
			// An empty sheet still gets a list, holding one null, so list indexes stay aligned
			// with sheet indexes.
			if (beatArray.get(i).isEmpty()) {
				list.add(null);
			} else {
				Beat startBeat = firstBeatList.get(i);
				Beat endBeat = beatArray.get(i).get(beatArray.get(i).size() - 1);
				// The first entry spans the whole sheet, from the lead-in beat to the last beat.
				// The sheet's players follow it, which compiles only because PvPlayer is a
				// PlayConfig.
				list.add(new PlayConfig(startBeat, endBeat));
				if (pvPlayerArray != null) {
					list.addAll(pvPlayerArray.get(i));
				}
			}
			playConfigListArray.add(list);
		}
	}

	private void prepareFirstBeat() {
		for (List<Beat> beatList : beatArray) {
			if (beatList.isEmpty()) {
				firstBeatList.add(null);
				continue;
			}
			final Beat firstBeat = beatList.get(0);
			Beat beat = new Beat(firstBeat);
			// The lead-in beat takes the left half of the first beat: x 200 and width 40 become x
			// 180 and width 20. It starts at time 0 and lasts until the first beat's time.
			beat.setX(firstBeat.getX() - firstBeat.getWidth() / 2);
			beat.setWidth(firstBeat.getWidth() / 2);
			beat.setTime(0);
			beat.setDuration(firstBeat.getTime());
			beat.setSn(firstBeat.getSn() - 1);
			beat.setPreCount(null);
			firstBeatList.add(beat);
		}
	}

	private void prepareFlipBeat() {
		for (List<Beat> beatList : beatArray) {
			for (Beat beat : beatList) {
				// A flip page outside the sheet list gets no path.
				if (beat.isFlip() && beat.getFlipPage() <= sheetList.size() - 1) {
					beat.setFlipPagePath(sheetList.get(beat.getFlipPage()));
				}
			}
		}
	}

	/**
	 * 建立 song.startBeat 與 song.stopBeat
	 */
	private void preparePvPlayer() {
		if (pvPlayerArray == null) {
			return;
		}
		for (List<Song> songList : songArray) {
			if (songList.isEmpty()) {
				continue;
			}
			Song lastSong = null;
			final List<Beat> beatList = beatArray.get(songArray.indexOf(songList));
			for (Song song : songList) {
				// song.getBeat() is a 0-based beat index. Each song stops just before the next one
				// starts, and the last stops at the sheet's final beat: songs at 0 and 8 with 20
				// beats cover 0–7 and 8–19.
				song.setStartBeat(beatList.get(song.getBeat()));
				if (lastSong != null) {
					lastSong.setStopBeat(beatList.get(song.getBeat() - 1));
				}
				lastSong = song;
			}
			if (lastSong != null) {
				lastSong.setStopBeat(beatList.get(beatList.size() - 1));
			}
		}
		for (List<PvPlayer> pvPlayerList : pvPlayerArray) {
			for (PvPlayer pvPlayer : pvPlayerList) {
				// Players are linked to songs by sn across all sheets; an unknown sn links null.
				pvPlayer.setSong(getSongBySn(pvPlayer.getSongSn()));
			}
		}
	}

	private Song getSongBySn(int songSn) {
		Song song = null;
		for (List<Song> songList : songArray) {
			for (Song s : songList) {
				if (s.getSn() == songSn) {
					song = s;
					// The break leaves only the inner loop. So when several sheets hold the same
					// sn, the match in the latest sheet wins; null if none matches.
					break;
				}
			}
		}
		return song;
	}

	private void prepareSheet() {
		final List<MusicScore> musicScoreList = musicFiles.getMusicScore();
		List<String> sheetList = new ArrayList<String>();
		for (MusicScore musicScore : musicScoreList) {
			// Only the path part of each score image URI is kept. The list position is the page
			// index that flip pages refer to.
			sheetList.add(Uri.parse(musicScore.getImageUrl()).getPath());
		}
		this.sheetList = sheetList;
	}

	private void prepareMusic() {
		List<MusicMp3V3> musicMP3List = musicFiles.getMusicMP3();
		if (musicMP3List == null) {
			return;
		}
		for (MusicMp3V3 musicMP3 : musicMP3List) {
			// Click tracks start muted and all others start on.
			if (musicMP3.getInstrumentId().contains("clk")){
				musicMP3.setOn(false);
			}else {
				musicMP3.setOn(true);
			}
			instrumentIdList.add(musicMP3.getInstrumentId());
		}
		// In mode 2 only the solo tracks start on, overriding the settings above.
		if (musicFiles.isMode2()) {
			List<Integer> soloIndexList = findSoloIndexList();
			for (MusicMp3V3 musicMP3 : musicMP3List) {
				if (soloIndexList.contains(musicMP3List.indexOf(musicMP3))) {
					musicMP3.setOn(true);
				} else {
					musicMP3.setOn(false);
				}
			}
		}
	}

	// 播放控制開始 ---------------------------------------------------------------------------------------------

	int getClickIndex() {
		// -1 when the piece has no click track.
		return instrumentIdList.indexOf(ID_INS_CLICK);
	}

	/**
	 * 找出伴奏音軌的 index
	 */
	int findAccIndex() {
		final List<String> accIdList = new ArrayList<String>(instrumentIdList);
		if (isPianoMode()) {
			accIdList.remove(ID_INS_CLICK);
			accIdList.remove(ID_INS_PIANO_LEFT_HAND);
			accIdList.remove(ID_INS_PIANO_RIGHT_HAND);
		} else {
			accIdList.remove(ID_INS_CLICK);
		}
		int accIndex = -1;
		if (accIdList.size() > 0) {
			// The accompaniment is the last id left after removing the click and, for piano
			// pieces, both hands. For ids click, X, Y it is Y at index 2; it is -1 when nothing is
			// left.
			final String accID = accIdList.get(accIdList.size() - 1);
			accIndex = instrumentIdList.indexOf(accID);
		}
		return accIndex;
	}

	List<Integer> findSoloIndexList() {
		final List<String> soloIdList = new ArrayList<String>(instrumentIdList);

		final int accIndex = findAccIndex();
		if (accIndex != -1) {
			// Removing by index must come before removing the click by value. The index is valid
			// only while the copy still matches instrumentIdList; the int argument picks
			// remove(int).
			soloIdList.remove(accIndex);
		}
		soloIdList.remove(ID_INS_CLICK);

		final List<Integer> soloIndexList = new ArrayList<Integer>();

		for (String soloId : soloIdList) {
			soloIndexList.add(instrumentIdList.indexOf(soloId));
		}
		return soloIndexList;
	}

	/**
	 * Older player: index of the piano's left-hand track, or -1.
	 */
	int getPianoLeftHandIndex() {
		return instrumentIdList.indexOf(ID_INS_PIANO_LEFT_HAND);
	}

	int getPianoRightHandIndex() {
		return instrumentIdList.indexOf(ID_INS_PIANO_RIGHT_HAND);
	}

	/**
	 * Older player's playing modes: piano pieces offer all, accompaniment, right hand, left hand
	 * and click only; other pieces all, click, accompaniment and solo.
	 */
	List<Integer> getModeList() {
		List<Integer> modeList = new ArrayList<Integer>();
		if (isPianoMode()) {
			modeList.add(0);
			modeList.add(2);
			modeList.add(3);
			modeList.add(4);
			modeList.add(6);
		} else {
			modeList.add(0);
			modeList.add(1);
			modeList.add(2);
			modeList.add(5);
		}
		return modeList;
	}

	/**
	 * Mode 2 pieces start with only the solo tracks on, as prepareMusic sets them.
	 */
	int getDefaultPlayingMode() {
		return !isPianoMode() && isMode2() ? 5 : 0;
	}

	int getNextPlayingMode(int playingMode) {
		List<Integer> modeList = getModeList();
		int index = modeList.indexOf(playingMode);
		// Moves to the next mode and wraps at the end: for a non-piano piece 5 goes to 0. A mode
		// not in the list gives index -1, so the first mode is returned.
		return modeList.get((index + 1) % modeList.size());
	}

	/**
	 * Older player: the instrument images of the product's score mapping.
	 */
	List<MusicScoreMappingVM> getMusicScoreMapping() {
		List<MusicScoreMappingVM> mappingList = new ArrayList<MusicScoreMappingVM>();
		if (musicFiles.getScoreMapping() != null) {
			for (MusicScoreMappingV3 mapping : musicFiles.getScoreMapping()) {
				MusicScoreMappingVM vm = new MusicScoreMappingVM();
				vm.setInsID(mapping.getInstrumentId());
				vm.setInsImage(mapping.getInstrumentIcon());
				vm.setSort(mapping.getSort());
				mappingList.add(vm);
			}
		}
		return mappingList;
	}

	int getDefaultVolume(int instrumentIndex) {
		// The index is a position in the MP3 track list; instrumentIdList uses the same order.
		return musicFiles.getMusicMP3().get(instrumentIndex).getVolume();
	}

	// 播放控制結束 ---------------------------------------------------------------------------------------------

	/**
	 * 是否为鋼琴曲
	 */
	boolean isPianoMode() {
		// Depends on instrumentIdList, so this is false until prepareMusic has run.
		return instrumentIdList.contains(ID_INS_PIANO_LEFT_HAND) && instrumentIdList.contains(ID_INS_PIANO_RIGHT_HAND);
	}

	// CDATA XML ---------------------------------------------------------------------------------------------

	private void prepareBeatArray(CdataXMLHandler cdataXMLHandler) {
		beatArray = cdataXMLHandler.getBeatArray() != null ? cdataXMLHandler.getBeatArray() : new ArrayList<List<Beat>>();
		checkSn();
		final List<List<Flip>> flipArray = cdataXMLHandler.getFlipArray() != null ? cdataXMLHandler.getFlipArray() : new ArrayList<List<Flip>>();
		for (List<Flip> flipList : flipArray) {
			final List<Beat> beatList = beatArray.get(flipArray.indexOf(flipList));
			for (Flip flip : flipList) {
				// The flip starts at beat flip.getBeat(); collect the beats up to the first beat on another page,
				// which becomes the stop beat of the flip range.
				int startBeatIndex = flip.getBeat() - 1;
				if (startBeatIndex < 0) {
					continue;
				}
				Beat startBeat = beatList.get(startBeatIndex);
				int currentPage = startBeat.getPage();
				Beat stopBeat = null;
				final ArrayList<Beat> startEndBeatList = new ArrayList<Beat>();
				while (startBeatIndex < beatList.size()) {
					startEndBeatList.add(startBeat);
					startBeatIndex++;
					if (startBeatIndex > beatList.size() - 1) {
						break;
					}
					startBeat = beatList.get(startBeatIndex);
					if (startBeat.getPage() == currentPage) {
						continue;
					}
					stopBeat = startBeat;
					break;
				}
				// Re-read because the loop above moved startBeat forward.
				startBeat = beatList.get(flip.getBeat() - 1);
				if (startBeat != null && stopBeat != null) {
					startBeat.setFlip(true);
					for (Beat beat : startEndBeatList) {
						beat.setFlipBeatRange(startBeat, stopBeat);
					}
				}

			}
		}

		final List<List<PreCount>> preCountArray = cdataXMLHandler.getPreCountArray();
		if (preCountArray != null) {
			for (List<PreCount> preCountList : preCountArray) {
				// This local shadows the sheetIndex field; it is the position of the pre-count
				// list.
				int sheetIndex = preCountArray.indexOf(preCountList);
				List<Beat> sheetBeatList = beatArray.get(sheetIndex);
				for (PreCount preCount : preCountList) {
					// Beat bounds are 0-based and inclusive: start 0 and end 3 tag beats 0 to 3.
					for (int i = preCount.getStartBeat(); i <= preCount.getEndBeat(); i++) {
						sheetBeatList.get(i).setPreCount(preCount);
					}
				}
			}
		}

		pvPlayerArray = cdataXMLHandler.getPvPlayerArray();
		songArray = cdataXMLHandler.getSongArray();

		for (List<Beat> beatList : beatArray) {
			// fill firstSheetPage / lastSheetPage
			if (beatList.isEmpty()) {
				firstSheetPage.add(-1);
				lastSheetPage.add(-1);
				continue;
			}
			firstSheetPage.add(beatList.get(0).getPage());
			int lastSheetPageIndex = beatList.get(0).getPage();
			Beat lastBeat = null;
			for (Beat beat : beatList) {
				// update lastSheetpage
				lastSheetPageIndex = Math.max(lastSheetPageIndex, beat.getPage());

				// update duration
				if (lastBeat != null) {
					// Each beat lasts until the next beat's time.
					lastBeat.setDuration(beat.getTime() - lastBeat.getTime());
				}
				lastBeat = beat;
			}
			lastSheetPage.add(lastSheetPageIndex);
			if (lastBeat != null) {
				// -1 marks the last beat's duration as unknown until updateLastBeatDuration sets
				// it.
				lastBeat.setDuration(-1);
			}
		}
	}

	@SuppressLint("SdCardPath")
	private CdataXMLHandler loadCdata() {
		String songId = musicFiles.getSecond();

		SAXParserFactory spf;
		SAXParser sp;
		InputSource sourceFile = null;
		FileInputStream fileInputStream = null;
		CdataXMLHandler handler = null;
		try {
			spf = SAXParserFactory.newInstance();
			// The plist nodes match on localName, which a parser only reports with namespaces on.
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			final XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				// the parser does not support these features
			}
			handler = new CdataXMLHandler();
			xr.setContentHandler(handler);
			// The file is opened only after EncryptUtils.decryptFile has run on songId. The
			// finally block calls clearDecryptedFile on every exit, including the early return.
			EncryptUtils.decryptFile(songId);
			final File file = new File(songId);
			if (!file.exists()) {
				return null;
			}
			fileInputStream = new FileInputStream(file);
			sourceFile = new InputSource(fileInputStream);
			xr.parse(sourceFile);
		} catch (Exception e) {
			// Failures are only logged. If the handler already exists, it is still returned with
			// whatever it collected.
			Log.w(TAG, "loadCdata fail:" + e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			EncryptUtils.clearDecryptedFile(songId);
		}
		return handler;
	}

	boolean isMode2() {
		return musicFiles.isMode2();
	}

	boolean isMode3() {
		return musicFiles.isMode3();
	}

	public List<MusicMp3V3> getMusic() {
		return musicFiles.getMusicMP3();
	}

	List<String> getSheets() {
		return sheetList;
	}
}
