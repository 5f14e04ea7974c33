/*
 * Supplies one SheetView per sheet image path to a ViewPager. The path serves as the page key and
 * as the view tag, so isViewFromObject, destroyItem and every findViewWithTag lookup find pages by
 * path, and the lookups reach only pages that are currently attached. Bitmaps decoded from the
 * paths go through an LruCache, which is also handed to each SheetNote. Notes are kept per path
 * until saveSheetNoteAndClearCache saves and drops them. Playback drives updatePlayingPage and
 * updatePlayingBeat, and repeat markers go through the private updateReplayViewPosition, which
 * enlarges them around the beat.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.music.Beat;
import com.milador.musicplayalong.music.MusicInfo;
import com.milador.musicplayalong.music.PlayController;
import com.milador.musicplayalong.music.PvPlayer;

import java.util.HashMap;

/**
 * 여러장의 악보를 멤버변수에 저장하고 페이지 조정하면서 나오게 해주는 클래스
 */
public class SheetViewPagerAdapter extends PagerAdapter {

	private static final String TAG = "SheetViewPagerAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	private ViewPager mViewPager;
	private String[] mSheets;
	private MusicInfo mMusicInfo;
	private int mPlayingPage;
	private int mLineColor;
	private boolean mDisplayLine;

	private PlayController mPlayer;

	private int mPlayerReplayLineWidth;

	/**
	 * Sized in kilobytes, matching sizeOf below.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	private HashMap<String, SheetNote> mSheetNoteCache = new HashMap<String, SheetNote>();

	public SheetViewPagerAdapter(Context context, ViewPager viewPager, String[] sheets, PlayController player, MusicInfo musicInfo) {
		mContext = context;
		mViewPager = viewPager;
		mSheets = sheets;
		mPlayer = player;
		mMusicInfo = musicInfo;

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPlayerReplayLineWidth = context.getResources().getDimensionPixelSize(R.dimen.player_repeat_line_width);

		// Example: a 256 MB heap limit gives 262144 KB, so the cache holds about 32768 KB of
		// bitmaps.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};

		SharedPrefManager prefMgr = SharedPrefManager.shared();
		mLineColor = prefMgr.getPlayerCursorColor();
		mDisplayLine = prefMgr.isDisplayPlayerCursor();
		// No pages exist yet, so this mainly stores the chosen colour, transparent if the cursor
		// is hidden. instantiateItem later applies it.
		updateLineColor();

		// Runs last because setting the adapter may create pages at once, and those need every
		// field set above.
		viewPager.setAdapter(this);
	}

	/**
	 * 재생중인 페이지를 변경한다. 재생중이던 악보라인을 지우고 플레이를 위해 다음 악보를 보여준다.
	 */
	public void updatePlayingPage(Beat beat) {
		int page = beat.getPage();

		// 새로 재생할 악보 페이지를 보여있게 하고, 이전 재생 악보 페이지는 지운다.
		if (mPlayingPage != page) {

			// 이전 악보 라인 지우기
			SheetView currentSheetView = (SheetView) mViewPager.findViewWithTag(mSheets[mPlayingPage]);
			// The old page may have been destroyed by the pager; then there is nothing to reset.
			if (currentSheetView != null) {
				currentSheetView.reset();
			}

			// 새로운 악보 페이지 보여주기
			if (mViewPager.getCurrentItem() == mPlayingPage) {
				// The pager follows playback only if the user was viewing the playing page. A page
				// the user browsed to is left alone.
				mViewPager.setCurrentItem(page, false);
			}

			mPlayingPage = page;
		}
	}

	public void updatePlayingBeat(Beat beat, boolean flipPageProgress) {
		// Beats on pages the user is not viewing are ignored.
		if (mViewPager.getCurrentItem() == beat.getPage()) {
			SheetView sheet = getCurrentSheetImage();
			if (flipPageProgress && beat.isFlip()) {
				int flipPageIndex = beat.getFlipPage();
				sheet.setTurnPageBitmap(loadBitmap(flipPageIndex), flipPageIndex);
				sheet.setTurnPageProgress(beat.getFlipProgress());
			} else {
				// Progress 0 makes the view draw the plain sheet.
				sheet.setTurnPageProgress(0);
			}
			// The precount text replaces the position bar only while playing and only if the beat
			// has a precount.
			if (mPlayer.isPlaying() && beat.getPrecount() != null) {
				sheet.setPrecountString(beat.getPrecountString());
			} else {
				sheet.updatePlayerLinePosition(beat.getX(), beat.getY(), beat.getHeight());
			}
		}
	}

	public void updatePvPlayer(PvPlayer pvPlayer) {
		// Because getItemPosition returns POSITION_NONE, this rebuilds every attached page, and
		// each one reloads its player list.
		notifyDataSetChanged();
	}

	private View getCurrentSheetView() {
		int position = mViewPager.getCurrentItem();
		return mViewPager.findViewWithTag(mSheets[position]);
	}

	private void updateLineColor() {
		if (mDisplayLine) {
			updatePlayingLineViewColor(mLineColor);
		} else {
			updatePlayingLineViewColor(Color.TRANSPARENT);
		}
	}

	private void updatePlayingLineViewColor(int color) {
		// Stored, so pages created later get the same colour.
		mLineColor = color;
		for (String sheet : mSheets) {
			SheetView lineView = (SheetView) mViewPager.findViewWithTag(sheet);
			if (lineView != null) {
				lineView.setColor(color);
			}
		}
	}

	public SheetView getCurrentSheetImage() {
		int position = mViewPager.getCurrentItem();
		return (SheetView) mViewPager.findViewWithTag(mSheets[position]);
	}

	/**
	 * 표시된 REPLAY 라인을 모두 지운다.
	 */
	public void clearReplayLineView() {
		for (String sheet : mSheets) {
			View view = mViewPager.findViewWithTag(sheet);
			if (view != null) {
				// A height of 0 stays 0 after enlarging, so both markers become empty rectangles
				// and are not drawn.
				updateReplayViewPosition((SheetView) view, 0, 0, 0, true);
				updateReplayViewPosition((SheetView) view, 0, 0, 0, false);
			}
		}
	}

	/**
	 * 저장된 REPLAY Start Beat와 End Beat를 Replay Line View에 표시해준다.
	 *
	 * @param start
	 *            Start Beat
	 * @param end
	 *            End Beat
	 */
	public void initReplayLine(Beat start, Beat end) {
		// Start Line
		if (start != null) {
			int page = start.getPage();
			View view = mViewPager.findViewWithTag(mSheets[page]);
			if (view != null) {
				updateReplayViewPosition((SheetView) view, start.getX(), start.getY(), start.getHeight(), true);
			}

			// The end beat is shown only when a start beat exists. Pages not attached are skipped;
			// instantiateItem restores their markers when they are created.
			if (end != null) {
				// End Line
				page = end.getPage();
				view = mViewPager.findViewWithTag(mSheets[page]);
				if (view != null) {
					updateReplayViewPosition((SheetView) view, end.getX(), end.getY(), end.getHeight(), false);
				}
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SheetView sheetView = new SheetView(mContext);
		sheetView.setSheetBackground(mPlayer.getBackground());

		Bitmap bitmap = loadBitmap(position);
		sheetView.setSheetBitmap(bitmap);

		// The note is sized to the decoded page bitmap. For a given path, the first size seen wins
		// for as long as the note stays cached.
		sheetView.setSheetNote(getSheetNote(position, bitmap.getWidth(), bitmap.getHeight()));
		// The tag must be set before the view is added, because every other lookup finds pages by
		// this path.
		sheetView.setTag(mSheets[position]);
		container.addView(sheetView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// 현재 리플레이되는 중이면, Replay View Update.
		initReplayLine(sheetView, position);

		// 현재 진행되는 비트 표시.
		Beat beat = mPlayer.getPlayingBeat();
		// Uses the beat without a null check, so the player must always have a playing beat.
		if (beat.getPage() == position) {
			sheetView.updatePlayerLinePosition(beat.getX(), beat.getY(), beat.getHeight());
		}

		sheetView.setColor(mLineColor);

		// PvPlayer
		updatePvPlayer(sheetView, position);

		// Returns the path rather than the view. The pager passes it back as the key object to
		// isViewFromObject and destroyItem.
		return mSheets[position];
	}

	public void saveSheetNoteAndClearCache() {
		for (SheetNote note : mSheetNoteCache.values()) {
			// Each note is saved before the map is emptied, and the next getSheetNote creates
			// fresh notes.
			note.save();
		}
		mSheetNoteCache.clear();
	}

	private SheetNote getSheetNote(int position, int width, int height) {
		String key = mSheets[position];
		SheetNote note = mSheetNoteCache.get(key);
		if (note == null) {
			note = new SheetNote(key, width, height, mContext, mMemoryCache);
			mSheetNoteCache.put(key, note);
		}
		return note;
	}

	private void updatePvPlayer(SheetView sheetView, int page) {
		sheetView.setPvPlayerList(mMusicInfo.getPvPlayerListByPage(page));
	}

	private void initReplayLine(SheetView sheetView, int position) {
		if (mPlayer.isReplay()) {
			Beat beat;
			beat = mPlayer.getReplayStartBeat();
			if (beat != null && beat.getPage() == position) {
				updateReplayViewPosition(sheetView, beat.getX(), beat.getY(), beat.getHeight(), true);
			}

			beat = mPlayer.getReplayEndBeat();
			if (beat != null && beat.getPage() == position) {
				updateReplayViewPosition(sheetView, beat.getX(), beat.getY(), beat.getHeight(), false);
			}
		} else {
			updateReplayViewPosition(sheetView, 0, 0, 0, true);
			updateReplayViewPosition(sheetView, 0, 0, 0, false);
		}
	}

	// 마디마다 Replay Line 표시
	private void updateReplayViewPosition(SheetView sheetView, float x, float y, float h, boolean startBeat) {
		if (sheetView != null) {
			if (startBeat) {
				// Shifts the start marker left by its full width, so it ends where the beat
				// begins.
				x = x - mPlayerReplayLineWidth;
			}
			// Enlarges the marker by 15% of h above and below. Example: y = 200 and h = 100 give y
			// = 185 and h = 130, spanning 185–315.
			y = y - (0.15f * h);
			h = h * 1.3f;
			sheetView.updateReplayViewPosition(x, y, h, startBeat);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View remove = container.findViewWithTag(object);
		container.removeView(remove);
	}

	@Override
	public int getCount() {
		return mSheets.length;
	}

	@Override
	public int getItemPosition(Object object) {
		// No page keeps its position, so notifyDataSetChanged destroys and recreates every
		// attached page.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.getTag().equals(object);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// On a duplicate key, the bitmap already in the cache is kept.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap loadBitmap(int position) {
		String path = mSheets[position];
		Bitmap bitmap = getBitmapFromMemCache(path);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			// A failed decode is retried on the next call, because nothing is cached for that
			// path.
			if (bitmap != null) {
				addBitmapToMemoryCache(path, bitmap);
			} else {
				// An unreadable sheet is shown as a blank page and is not cached.
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
		}
		return bitmap;
	}
}
