package com.milador.musicplayalong.common.appmodel;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.apiwork.sys.SystemDataSetWork;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.milador.musicplayalong.common.util.UserUtils;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Provide easy methods to access the app model data.
 */
public final class AppModelHelper {
  
  /**
   * Held softly, so the context can be reclaimed under memory pressure.
   */
  private SoftReference<Context> context;
  
  // =================== Constructor ====================================
  
  private AppModelHelper(Context context) {
    if (context != null) {
      this.context = new SoftReference<Context>(context);
    }
  }
  
  private Context getContext() {
    // Null when no context was given or it has been reclaimed.
    return context != null ? context.get() : null;
  }
  
  // =================== Start of container operation ===================
  
  /**
   * Get the {@link AppModelHelper} instance.
   * 
   * @return {@link AppModelHelper} instance.
   */
  public static final AppModelHelper appModelHelper(Context context) {
    // Every call builds a new helper; nothing is cached between calls.
    return new AppModelHelper(context);
  }
  
  /**
   * Fetch the {@link SystemSet} instance from server.
   * 
   * @return {@link SystemSet}
   * @throws MusicPlayAlongAPIException 
   */
  public SystemSet syncFeatchSystemDataSet() throws MusicPlayAlongAPIException {
    MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(
        getContext().getApplicationContext(), R.string.api_sys_all_lists);
    try {
      return (SystemSet) executor
          .setExecutionHandler(new SystemDataSetWork()).execute();
    } catch (Exception e) {
      // Every failure goes through ErrorUtils.simpleHandleException, and its result is what gets
      // thrown.
      throw ErrorUtils.simpleHandleException(getContext().getApplicationContext(), e);
    }
  }
  
  // =================== Start of user data operation ===================
  
  /**
   * Get saved {@link GartetorUser}.
   * 
   * @return {@link GartetorUser} instance.
   */
  public GartetorUser getUser() {
    return UserUtils.getUser(getContext());
  }
  
  // =================== Start of media store data operation ============
  
  /**
   * Get saved and checked {@link MusicStore} instance.
   * 
   * @return {@link MusicStore} instance.
   */
  public MusicStore getSelectedMusicStore() {
    List<MusicStore> musicStores = GartetorDBHelper
        .getDatabaseHelper(getContext()).getMusicStoreDao()
          .queryForEq("checked", true);
    
    // Several checked stores yield the first row returned; none yields null.
    return musicStores != null && !musicStores.isEmpty() ? musicStores.get(0) : null;
  }
  
  /**
   * Get {@link MusicStore} instance by specified store identification.
   * 
   * @param storeId id of the music store.
   * @return {@link MusicStore} instance.
   */
  public MusicStore getMusicStore(String storeId) {
    List<MusicStore> musicStores = GartetorDBHelper
        .getDatabaseHelper(getContext()).getMusicStoreDao()
          .queryForEq("store_id", storeId);
    
    return musicStores != null && !musicStores.isEmpty() ? musicStores.get(0) : null;
  }
  
  // =================== Start of search operation ======================
      
  private static final String SQL_SEARCH_SUGGESTIONS =
      "SELECT * FROM search_suggestions WHERE srch_suggestion MATCH ?";
  /**
   * List all the search suggestions that matches the given keyword.
   * 
   * @param keyword keyword to search.
   * @return {@link Cursor} object containing result.
   */
  public Cursor listSearchSuggestions(String keyword) {

    SQLiteDatabase db = GartetorDBHelper
        .getDatabaseHelper(getContext()).getWritableDatabase();
    // The keyword must not be null, since this replace runs before any check.
    keyword = keyword.replaceAll("\"", "\"\"");
    // Caps the keyword at 2048 characters, e.g. 3000 characters keep the first 2048.
    if (!TextUtils.isEmpty(keyword) && keyword.length() > 2048) {
      keyword = keyword.substring(0, 2048);
    }
    // Returns null when the database is missing or closed.
    if (db != null && db.isOpen()) {
      db.beginTransaction();
      return db.rawQuery(SQL_SEARCH_SUGGESTIONS, new String[]{keyword});
    }
    
    return null;
  }
  
  /**
   * Save the searched keyword.
   * 
   * @param keyword the searched keyword.
   */
  public void saveSearchedKeyword(String keyword) {
    // Stored and compared in this doubled-quote form, so the duplicate lookup below matches
    // earlier saves.
    keyword = keyword.replaceAll("\"", "\"\"");
    SQLiteDatabase db = GartetorDBHelper
        .getDatabaseHelper(getContext()).getWritableDatabase();
    // A read-only or closed database saves nothing.
    if (db.isOpen() && !db.isReadOnly()) {
      db.beginTransaction();
      Cursor result = db.query("searched_keywords", 
          new String[] {"srch_keyword"}, 
            "srch_keyword = ? ",
              new String[] {keyword}, null, null, null);
      // The check and the insert share one transaction, so a keyword is stored once.
      boolean exists = result != null && result.getCount() > 0;
      if (result != null) {
        result.close();
      }
      if (!exists) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ")
              .append("searched_keywords")
              .append(" (")
              .append("srch_keyword")
              .append(") VALUES (?)");
        try {
          db.execSQL(sql.toString(), new String[] {keyword});
        } catch (SQLException e) {
          // An insert failure is only printed; the transaction is still marked successful.
          e.printStackTrace();
        }
        db.setTransactionSuccessful();
      }
      
      // When the keyword already existed, the transaction ends without being marked successful.
      db.endTransaction();
    }
  }
}
