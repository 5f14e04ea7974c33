/*
 * Keeps the app's settings, session credentials, caches and per-user sync state in one private
 * Android SharedPreferences file, reached through a single process-wide instance that init or
 * shared(Context) creates. Nearly every setter opens a fresh editor and commits at once, and every
 * getter reads straight from the file with a fixed default, so the class itself holds no values
 * beyond the context. Keys for playlists, favourites, downloads and pending playlist edits get the
 * current user id appended, so setUserId must run before those calls for them to reach the right
 * user's data. Lists and objects are stored as JSON text through Gson, and credit card fields pass
 * through encryptString and decryptString on the way in and out. Only getTokenIdV2 and
 * deleteTokenIdV2 touch a second preferences file.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.NewTrialActivity;
import com.milador.musicplayalong.common.appmodel.entity3.PackedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.manager.PlaylistAction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only init and shared(Context) construct it, through the private constructor, so every caller in
 * the process shares one instance and one context.
 */
public class SharedPrefManager {
    /**
     * Each KEY_ string is the literal name written into the file; changing a value leaves data
     * already stored under the old name, and the getters then fall back to their defaults.
     */
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_TOKEN_ID = "token_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CREDIT_CARD = "credit_crad";
    private static final String KEY_OWNER_NAME = "owner_name";
    private static final String KEY_OWNER_PHONE = "owner_phone";
    private static final String KEY_CARD_DATE = "card_date";
    private static final String KEY_CARD_CVC = "card_cvc";
    private static final String KEY_XG_TOKEN_ID = "xg_token_id";
    private static final String KEY_XG_TOKEN_COMMITED = "xg_token_commit";
    /**
     * Not used alone: setIsRestoreDataSuccess and getIsRestoreDataSuccess append the user id, so
     * every user gets a separate flag.
     */
    private static final String KEY_IS_NEED_TO_RESTORE_DATA	= "key_is_need_to_restore_data";
    private static final String KEY_USER_CREIDTS = "user_creidts";
    private static final String KEY_PLAYLIST_COUNT = "playlist_count";
    private static final String KEY_LAST_LATITUDE = "last_latitude";
    private static final String KEY_LAST_LONGITUDE = "last_longitude";

    private static final String KEY_POSITION_NAME = "position_name";

    private static final String KEY_STORE_ID = "store_id";
    private static final String KEY_LAST_SEARCH_KEYWORD = "last_search_keyword";
    private static final String KEY_INTRODUCTION_DISABLED = "intro_disabled";
    private static final String KEY_INVITATION_IGNORED = "invitation_ignored";
    private static final String KEY_EXPERIENCING = "experiencing";
    private static final String KEY_PLAYLIST_UPDATE_DATETIME = "playlist_u_datetime";
    private static final String KEY_PLAYLIST_MODIFY_DATETIME = "playlist_m_datetime";
    private static final String KEY_PLAYLIST_COACHMARK_SHOWN = "playlist_coachmark_shown";
    private static final String KEY_PURCHASED_PRODUCT_COUNT = "purchased_prod_count";
    private static final String KEY_FAVOIRTE_PRODUCT_COUNT = "favorite_prod_count";

    /**
     * Filled once each by createTheFirstAppOpenTimestamp and createThe2ndAppOpenTimestamp, which
     * never overwrite a stored value greater than zero.
     */
    private static final String KEY_THE_FIRST_OPEN_TIME = "first_app_open_time";
    private static final String KEY_THE_SECOND_OPEN_TIME = "second_app_open_time";
    private static final String KEY_LAST_APPOPEN_TIME ="last_app_open_time";
    private static final String KEY_SAVING_CREDIT_DATA = "saving_credit_data";
    private static final String KEY_PLAYER_DISPLAY_MODE = "player_display_mode";
    private static final String KEY_PLAYER_DISPLAY_CURSOR = "player_display_cursor";
    private static final String KEY_PLAYER_AUTO_FLIP = "player_auto_flip";
    private static final String KEY_PLAYER_AUTO_SLEEP = "player_auto_sleep";
    private static final String KEY_PLAYER_CURSOR_COLOR = "player_cursor_color";
    private static final String KEY_LAST_USER_PRODUCT_DATA_TIME = "last_usr_prod_data_time";
    private static final String KEY_LAST_REQUEST_OTP_TIME = "last_req_otp_time";
    private static final String KEY_PLAYER_BACKGROUND = "player_bg";

    private static final String KEY_ACCOUNT_ACTIVED = "account_actived";
    private static final String KEY_MOBILE_NETWORK_NOTICE = "mobile_network_notice";

    private static final String KEY_TO_LOGOUT = "to_logout";
    private static final String KEY_LOGOUT_MESSAGE_SHOWING = "logout_msg_showing";

    private static final String KEY_PLAYLIST_ADD_MESSAGE_SHOWN = "playlist_add_msg_shown";
    private static final String KEY_THE_LAST_LANGUAGE = "last_lang";
    private static final String KEY_REDEEMING_CODE = "redeeming_code";
    private static final String KEY_REPORTED_INSTALL_ID = "reported_install_id";
    private static final String KEY_CUSOR_DELAY_SECONDS  = "key_cusor_delay_seconds";

    private static final String KEY_APP_UPGRADE_MESSAGE = "app_upgrade_msg";
    private static final String KEY_APP_LAST_VERSION = "app_last_version";
    private static final String KEY_APP_NEW_VER_RELEASED = "app_new_version";
    private static final String KEY_APP_NEED2_UPGRADE = "app_needto_upgrade";
    private static final String KEY_APP_NEED2_SHOW_PRIVATE_POLICY = "app_needto_show_private_policy";
    private static final String KEY_APP_FORCE2_UPGRADE = "app_forceto_upgrade";
    private static final String KEY_APP_STORE_URL = "app_store_url";
    private static final String KEY_LAST_APP_UPGRADE_MSG_SHOWTIME = "app_upgrade_msg_showtime";
    private static final String KEY_SPECIAL_ALL_SECTION_CACHE = "special_all_section_cache";
    private static final String KEY_CONTACT_QUESTION_TYPE_CACHE = "contact_question_type_cache";
    private static final String KEY_TENCENT_COUNTRY_CODE_CACHE = "tencent_country_code_cache";

    private static final String KEY_UNREAD_MESSAGE_COUNT = "unread_msg_count";

    private static final String KEY_BUY_CREDIT_FROM_HOME  ="buy_credit_from_home";

    private static final String KEY_BUY_PRODUCT_CREDITS = "buy_prod_credits";
    private static final String KEY_BUY_CREDIT_AMOUNT = "buy_credit_amount";
    private static final String KEY_BUY_PRODUCT_BY_CASH = "buy_prod_by_cash";
    private static final String KEY_BUY_PRODUCT_BY_CASH_SUCCESS = "buy_prod_by_cash_success";
    private static final String KEY_HEAD_PHOTO = "head_photo_file";
    private static final String KEY_FIRST_OPEN = "key_first_open";

    private static final String KEY_NEW_TRIAL_SUBSCRIBED = "new_trial_subscribed";
    private static final String KEY_NEW_TRIAL_EXPIRE_DATE = "new_trial_expire_date";
    private static final String KEY_VIP_EXPIRE_FINAL_NOTIFICATION = "key_vip_expire_final_notification";
    /**
     * Read and written only by the synchronized getMyDownloadIdsOrder and setMyDownloadIdsOrder
     * pair, so those two never run at the same time on this instance.
     */
    private static final String KEY_MY_DOWNLOAD_IDS_ORDER = "my_download_ids_order";
    /**
     * Package-visible so other classes in this package can open the same file by name; changing
     * the value points every getter at a file without the stored settings.
     */
    static final String PREFERENCE_NAME = "com.milador.musicplayalong.internal.SharedPreferencesFile";
    private static final String KEY_UPGRADING_FROM_V2 = "upgrading_from_v2";

    /**
     * The KEY_USER_* prefixes, like KEY_DOWNLOADED_PRODUCT_IDS, are always joined with
     * getUserId(); for user id 42 the playlist key becomes "key_user_play_list42", and with no
     * stored user id Java string joining gives "key_user_play_list" followed by the text "null".
     */
    private static final String KEY_USER_PLAY_LIST = "key_user_play_list";
    private static final String KEY_USER_IS_NEED_UPLOAD_PLAYLIST = "key_user_is_need_upload_playlist";

    private static final String KEY_USER_FAVORITE_PLAYLIST = "key_user_favorite_playlist";

    private static final String KEY_DOWNLOADED_PRODUCT_IDS = "key_downloaded_product_ids";

    private static final String KEY_USER_NEW_ADDED_PLAY_LIST = "key_user_new_added_play_list";
    private static final String KEY_USER_NEW_DELETE_PLAY_LIST = "key_user_new_delete_play_list";
    private static final String KEY_USER_NEW_ADD_SONGS_NAME_PLAY_LIST = "key_user_new_add_songs_play_list";
    private static final String KEY_USER_NEW_DELETE_SONGS_NAME_PLAY_LIST = "key_user_new_delete_songs_play_list";
    private static final String KEY_USER_NEW_UPDATE_NAME_PLAY_LIST = "key_user_new_update_name_play_list";

    private static final String KEY_LOGIN_INIT_TIME = "login_init_time";

    /**
     * Held for the life of the instance and used to open the preferences file, find the app data
     * directory, read the package name and resolve the default cursor colour.
     */
    private Context context;
    /**
     * Stays null until init or shared(Context) runs and goes back to null after destory, so the
     * no-argument shared() can return null.
     */
    private static SharedPrefManager INSTANCE = null;

    private static final String KEY_TIMEOFCLICK = "key_timeofclick";

    /**
     * One Gson instance is shared by the JSON readers and writers below; Gson instances can be
     * used from several threads.
     */
    public static Gson gson = new Gson();

    private SharedPrefManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation under the class lock: only the first context passed is kept, and
     * later calls with a different context change nothing.
     */
    public static final void init(Context context) {
        if (null == INSTANCE) {
            synchronized (SharedPrefManager.class) {
                if (null == INSTANCE)
                    INSTANCE = new SharedPrefManager(context);
            }
        }
    }

    /**
     * Performs no creation, so it returns null before init or shared(Context) has run and again
     * after destory.
     */
    public static final SharedPrefManager shared() {
        return INSTANCE;
    }

    /**
     * Same locked creation as init, and it returns the instance, so one call both sets up and
     * fetches it.
     */
    public static final SharedPrefManager shared(Context context) {
        if (null == INSTANCE) {
            synchronized (SharedPrefManager.class) {
                if (null == INSTANCE)
                    INSTANCE = new SharedPrefManager(context);
            }
        }
        return INSTANCE;
    }

    /**
     * Resets session, card and per-account counters through the ordinary setters, each committing
     * on its own, so the reset is a series of separate writes rather than one. Putting a null
     * string removes the key, so getUserId and getTokenId read back null afterwards. Per-user keys
     * are not touched here; they stay under the old user id suffix.
     */
    public void clearUserData() {
        setSaveCreditCardFlag(false);
        setUserId(null);
        setTokenId(null);
        setXGMessageTokenId(null);
        setXGTokenCommit(false);
        setCreditCardNumber(null);
        // The CVC is not removed: zero is encrypted and stored as text, which getCreditCardCvc
        // reads back as 0.
        setCreditCardCvc(0);
        setCreditCardDate(null);
        setCreditCardOwnerName(null);
        setCreditCardOwnerPhone(null);
        setUserCredits(0);
        setAccountActived(false);
        setPlaylistMessageShown(false);
        setPlaylistCount(0);
        setPlaylistModifyDateTime(0);
        setPlaylistUpdateTimeFromServer(0);
        // Coach mark flags use the page name itself as the key, so these three names must match
        // what callers pass to isCoachMarkShown.
        setCoachMarkShown("coach_page_main", false);
        setCoachMarkShown("coach_page_product_detail", false);
        setCoachMarkShown("coach_page_player", false);
        setFavoriteCount(0);
        setMyProductListCount(0);
        // A null argument takes the removal branch of setNewTrialActivity, so getNewTrialActivity
        // returns null afterwards.
        setNewTrialActivity(null);
        // Runs last, after the account values above have been cleared.
        setToLogout(false);
    }

    public int getMyProductListCount() {
        return getSharedPreferences().getInt(KEY_PURCHASED_PRODUCT_COUNT, 0);
    }

    public void setMyProductListCount(int productListCount) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_PURCHASED_PRODUCT_COUNT, productListCount);
        editor.commit();
    }

    public int getFavoriteCount() {
        return getSharedPreferences().getInt(KEY_FAVOIRTE_PRODUCT_COUNT, 0);
    }

    public void setFavoriteCount(int favoriteCount) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_FAVOIRTE_PRODUCT_COUNT, favoriteCount);
        editor.commit();
    }

    /**
     * Ids are joined with a trailing comma after each one, e.g. ["a7","b9"] becomes "a7,b9,"; a
     * null or empty list stores "", which getPlayerProductList reads as null. An id containing a
     * comma would come back split in two.
     */
    public void setPlayerProductList(List<String> productList, int index, boolean isPackage) {
        StringBuilder sb = new StringBuilder();
        if (null != productList) {
            for (String pid : productList) {
                sb.append(pid).append(",");
            }
        }
        // List, index and package flag go into a single commit, so a reader never sees a new list
        // paired with an old index.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString("player_product_list", sb.toString());
        editor.putInt("player_product_index", index);
        editor.putBoolean("player_is_package", isPackage);
        editor.commit();
    }

    /**
     * Returns null, not an empty list, when nothing or an empty string was saved.
     */
    public List<String> getPlayerProductList() {
        String productIDS = getSharedPreferences().getString("player_product_list", null);
        if (TextUtils.isEmpty(productIDS))
            return null;
        // String.split drops trailing empty strings, so "a7,b9," gives ["a7","b9"]; the copy into
        // an ArrayList lets callers add or remove items, which the Arrays.asList view alone does
        // not allow.
        return new ArrayList<>(Arrays.asList(productIDS.split(",")));
    }

    public int getPlayerProductIndex() {
        return getSharedPreferences().getInt("player_product_index", 0);
    }

    public boolean getPlayerIsPackage() {
        return getSharedPreferences().getBoolean("player_is_package", false);
    }

    /**
     * V2
     */
    public String getTokenIdV2() {
        // Looks for a preferences file under a name that differs from PREFERENCE_NAME; the
        // existence check means nothing is read when that file is not on disk, and null is
        // returned.
        File tokenV2File = new File(context.getApplicationInfo().dataDir, "shared_prefs/com.milador.musicplayalong.SharedPreferencesFile.xml");
        if (tokenV2File.exists()) {
            SharedPreferences prefV2 = context.getSharedPreferences("com.milador.musicplayalong.SharedPreferencesFile", Context.MODE_MULTI_PROCESS);
            // MemberInfo holds JSON object text; when TokenID is missing getString throws
            // JSONException, and that case and unparsable text both fall through to the final
            // null.
            if (prefV2.contains("MemberInfo")) {
                String memberInfoArrayString = prefV2.getString("MemberInfo", null);
                try {
                    JSONObject jsonObject = new JSONObject(memberInfoArrayString);
                    return jsonObject.getString("TokenID");
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }

    public boolean deleteTokenIdV2() {
        // Uses the same file check and MemberInfo lookup as getTokenIdV2, and returns false when
        // the file, the key or valid JSON is missing.
        File tokenV2File = new File(context.getApplicationInfo().dataDir, "shared_prefs/com.milador.musicplayalong.SharedPreferencesFile.xml");
        if (tokenV2File.exists()) {
            SharedPreferences prefV2 = context.getSharedPreferences("com.milador.musicplayalong.SharedPreferencesFile", Context.MODE_MULTI_PROCESS);
            if (prefV2.contains("MemberInfo")) {
                String memberInfoArrayString = prefV2.getString("MemberInfo", null);
                try {
                    JSONObject jsonObject = new JSONObject(memberInfoArrayString);
                    // Only the TokenID field is dropped and the rest of MemberInfo is written
                    // back; true is returned even if the field was not there to begin with.
                    jsonObject.remove("TokenID");
                    SharedPreferences.Editor editor = prefV2.edit();
                    editor.putString("MemberInfo", jsonObject.toString());
                    editor.commit();
                    return true;
                } catch (JSONException e) {
                }
            }
        }
        return false;
    }

    /**
     * Paired with isVipFinalExpirationShown; the flag is global, not per user.
     */
    public void setHasShownVipFinalExpiration(boolean has) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_VIP_EXPIRE_FINAL_NOTIFICATION, has);
        editor.commit();
    }

    /**
     * Takes ready-made JSON; it must be the text of a PackedPlaylist, the type getUserPlayList
     * parses, and nothing here checks it.
     */
    public void setUserPlayList(String playList) {
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        mEditor.putString(KEY_USER_PLAY_LIST + getUserId(), playList);
        mEditor.commit();
    }
    public PackedPlaylist getUserPlayList() {

        // Reads under the current user's suffix, so switching user ids switches which stored
        // playlists are seen.
        String mPlaylistString = getSharedPreferences().getString(KEY_USER_PLAY_LIST + getUserId(), "");
        if (!TextUtils.isEmpty(mPlaylistString)) {
            Type type = new TypeToken<PackedPlaylist>() {
            }.getType();
            return new Gson().fromJson(mPlaylistString, type);
        } else {
            // A missing entry yields a fresh PackedPlaylist holding an empty list rather than
            // null, so getProductsByPlaylistID and other callers can iterate on first use.
            PackedPlaylist mPlaylist = new PackedPlaylist();
            List<Playlist> playlists = new ArrayList<>();
            mPlaylist.setPlaylists(playlists);
            return mPlaylist;
        }
    }

    /**
     * Per-user flag; defaults to false when it was never set for the current user id.
     */
    public void setIsNeedUploadPlayList(boolean isNeed) {
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        mEditor.putBoolean(KEY_USER_IS_NEED_UPLOAD_PLAYLIST + getUserId() , isNeed);
        mEditor.commit();
    }

    public boolean getIsNeedUploadPlayList() {
        return getSharedPreferences().getBoolean(KEY_USER_IS_NEED_UPLOAD_PLAYLIST + getUserId() , false);
    }

    /**
     * Returns the stored text unparsed, or "" when nothing is stored, for callers that send or
     * copy the JSON as is.
     */
    public String getUserPlayListJson() {
        return getSharedPreferences().getString(KEY_USER_PLAY_LIST + getUserId(), "");
    }

    /**
     * 根据ID获取对应歌单里面的数据
     * @param id 歌单的ID
     */
    public Playlist getProductsByPlaylistID(String id){
        // Parses the whole stored playlist JSON on every call, then scans it in order.
        List<Playlist> mList = getUserPlayList().getPlaylists();

        for(Playlist playlist : mList){
            // The first playlist whose id equals the argument is returned; when none matches, the
            // method returns null.
            if(playlist.getId().equals(id)){
                return playlist;
            }
        }

        return null;
    }

    /**
     * 新增的歌单
     */
    public void setUserNewAddedPlayList(String playList) {
        // Stores caller-built JSON for a List<Playlist>, the type getUserNewAddedPlayList reads
        // back; the whole list is replaced on each call.
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        mEditor.putString(KEY_USER_NEW_ADDED_PLAY_LIST + getUserId() , playList);
        mEditor.commit();
    }
    public List<Playlist> getUserNewAddedPlayList() {

        // An absent or empty entry gives a new empty ArrayList, so callers can append and save it
        // back without a null check.
        String mPlaylistString = getSharedPreferences().getString(KEY_USER_NEW_ADDED_PLAY_LIST + getUserId(), "");
        List<Playlist> mList;
        if(!TextUtils.isEmpty(mPlaylistString)){
            Type type = new TypeToken<List<Playlist>>() {
            }.getType();
            mList = gson.fromJson(mPlaylistString, type);
        }else {
            mList = new ArrayList<>();
        }
        return mList;
    }

    /**
     * 用户删除的歌单ID集合
     */
    public void setUserNewDeletedPlayListIds(String list){
        // Expects JSON for a List<String> of playlist ids, matching getUserNewDeletedPlayListIds.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_USER_NEW_DELETE_PLAY_LIST + getUserId() , list);
        editor.commit();
    }

    public List<String> getUserNewDeletedPlayListIds(){
        // Same parse-or-empty-list pattern as the other pending-change getters, keyed by the
        // current user id.
        String mStr = getSharedPreferences().getString(KEY_USER_NEW_DELETE_PLAY_LIST + getUserId() , "");
        List<String> mList;
        if(!TextUtils.isEmpty(mStr)){
            Type type = new TypeToken<List<String>>() {
            }.getType();
            mList = gson.fromJson(mStr , type);
        }else {
            mList = new ArrayList<>();
        }
        return mList;
    }

    /**
     * 在歌单里面新增歌曲的相关动作
     */
    public void setUserNewAddSongsPlayListActionList(String list){
        // Expects JSON for a List<PlaylistAction>; the add-songs, delete-songs and rename lists
        // each have their own per-user key.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_USER_NEW_ADD_SONGS_NAME_PLAY_LIST + getUserId(), list );
        editor.commit();
    }
    public List<PlaylistAction> getUserNewAddSongsPlayListActionList(){
        // Parses with the shared gson into PlaylistAction objects; an empty entry gives an empty
        // mutable list.
        String mStr = getSharedPreferences().getString(KEY_USER_NEW_ADD_SONGS_NAME_PLAY_LIST + getUserId(), "");
        List<PlaylistAction> mList;
        if(!TextUtils.isEmpty(mStr)){
            Type type = new TypeToken<List<PlaylistAction>>() {
            }.getType();
            mList = gson.fromJson(mStr , type);
        }else {
            mList = new ArrayList<>();
        }
        return mList;
    }

    /**
     * 在歌单里面删除歌曲的相关操作
     */
    public void setUserNewDeleteSongsPlayListActionList(String list){
        // Replaces the whole pending delete-songs list for the current user with the given JSON.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_USER_NEW_DELETE_SONGS_NAME_PLAY_LIST + getUserId() , list);
        editor.commit();
    }
    public List<PlaylistAction> getUserNewDeleteSongsPlayActionList(){
        // Reads the list written by setUserNewDeleteSongsPlayListActionList, or an empty list when
        // none exists.
        String mStr = getSharedPreferences().getString(KEY_USER_NEW_DELETE_SONGS_NAME_PLAY_LIST + getUserId(), "");
        List<PlaylistAction> mList;
        if(!TextUtils.isEmpty(mStr)){
            Type type = new TypeToken<List<PlaylistAction>>() {
            }.getType();
            mList = gson.fromJson(mStr , type);
        }else {
            mList = new ArrayList<>();
        }
        return mList;
    }

    /**
     * 修改歌单名字的相关操作
     */
    public void setUserNewUpdateNamePlayList(String list){
        // Replaces the whole pending rename list for the current user with the given JSON.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_USER_NEW_UPDATE_NAME_PLAY_LIST + getUserId() , list);
        editor.commit();
    }
    public List<PlaylistAction> getUserNewUpdateNamePlayList(){
        // Reads the rename actions as PlaylistAction objects, falling back to an empty list.
        String mStr = getSharedPreferences().getString(KEY_USER_NEW_UPDATE_NAME_PLAY_LIST + getUserId() , "");
        List<PlaylistAction> mList;
        if(!TextUtils.isEmpty(mStr)){
            Type type = new TypeToken<List<PlaylistAction>>() {
            }.getType();
            mList = gson.fromJson(mStr , type);
        }else {
            mList = new ArrayList<>();
        }
        return mList;
    }

    /**
     * 用户下载过的商品列表
     * @param productIds json list
     */
    public void setUserDownloadedProductIdListJson(String productIds) {
        // Writes already-serialised JSON under the same key that setUserDownloadedProductIdList
        // fills, so the two are interchangeable.
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        mEditor.putString(KEY_DOWNLOADED_PRODUCT_IDS + getUserId(),productIds);
        mEditor.commit();
    }
    public void setUserDownloadedProductIdList(List<String> productIds) {
        // The explicit List<String> type matches the one getUserDownloadedProductIdList parses
        // with.
        Type type = new TypeToken<List<String>>() {
        }.getType();
        String productIdsStr = gson.toJson(productIds, type);
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        mEditor.putString(KEY_DOWNLOADED_PRODUCT_IDS + getUserId(), productIdsStr);
        mEditor.commit();
    }

    public List<String> getUserDownloadedProductIdList() {

        // Per-user list of downloaded product ids; absent or empty text gives a new empty list.
        String downLoadArr = getSharedPreferences().getString(KEY_DOWNLOADED_PRODUCT_IDS + getUserId(), "");
        List<String> productIds;
        if (!TextUtils.isEmpty(downLoadArr)){
            Type type = new TypeToken<List<String>>() {
            }.getType();
            productIds = gson.fromJson(downLoadArr, type);
        }else {
            productIds = new ArrayList<>();
        }


        return productIds;
    }

    public boolean isVipFinalExpirationShown() {
        return getSharedPreferences().getBoolean(KEY_VIP_EXPIRE_FINAL_NOTIFICATION, false);
    }

    /**
     * Paired with isUpgradingFromV2, which reads false until this is called with true.
     */
    public void setUpgradingFromV2(boolean upgradingFromV2) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_UPGRADING_FROM_V2, upgradingFromV2);
        editor.commit();
    }

    public boolean isUpgradingFromV2() {
        return getSharedPreferences().getBoolean(KEY_UPGRADING_FROM_V2, false);
    }

    /**
     * The page name is used as the key itself, so it shares the file's key space with every KEY_
     * constant; clearUserData resets three such names.
     */
    public void setCoachMarkShown(String fragment, boolean isShown) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(fragment, isShown);
        editor.commit();
    }

    public boolean isCoachMarkShown(String fragment) {
        return getSharedPreferences().getBoolean(fragment, false);
    }

    public void setAppStoreUrl(String storeUrl) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_APP_STORE_URL, storeUrl);
        editor.commit();
    }

    /**
     * Falls back to a market: details link for this app's own package whenever no store URL has
     * been saved or it is empty.
     */
    public Uri getAppStoreUrl() {
        String storeUrl = getSharedPreferences().getString(KEY_APP_STORE_URL, null);

        if (!TextUtils.isEmpty(storeUrl))
            return Uri.parse(storeUrl);
        else
            return Uri.parse("market://details?id=" + (context.getPackageName()));
    }

    public void setNewTrialActivity(final NewTrialActivity newTrialActivity) {
        // Only a trial whose getUserSubscribed is exactly "1" is kept; its expiry text is stored
        // beside it.
        if (null != newTrialActivity && "1".equals(newTrialActivity.getUserSubscribed())) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            editor.putString(KEY_NEW_TRIAL_SUBSCRIBED, newTrialActivity.getUserSubscribed());
            editor.putString(KEY_NEW_TRIAL_EXPIRE_DATE, newTrialActivity.getExpireDate());
            editor.commit();
        } else {
            // A null trial or any other subscription value removes both keys, leaving nothing
            // stale behind.
            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            editor.remove(KEY_NEW_TRIAL_SUBSCRIBED);
            editor.remove(KEY_NEW_TRIAL_EXPIRE_DATE);
            editor.commit();
        }
    }

    public NewTrialActivity getNewTrialActivity() {
        final SharedPreferences sp = getSharedPreferences();
        final String subscribed = sp.getString(KEY_NEW_TRIAL_SUBSCRIBED, null);
        final String expireDate = sp.getString(KEY_NEW_TRIAL_EXPIRE_DATE, null);
        // Both the "1" flag and a non-empty expiry are needed to rebuild the object; otherwise
        // null is returned.
        if ("1".equals(subscribed) && !TextUtils.isEmpty(expireDate)) {
            NewTrialActivity newTrialActivity = new NewTrialActivity();
            newTrialActivity.setUserSubscribed(subscribed);
            newTrialActivity.setExpireDate(expireDate);
            return newTrialActivity;
        } else
            return null;
    }

    /**
     * Paired with getTheAppLastVersion, which returns null until this is called.
     */
    public void setTheAppLastVersion(String lastVersion) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_APP_LAST_VERSION, lastVersion);
        editor.commit();
    }

    public String getTheAppLastVersion() {
        return getSharedPreferences().getString(KEY_APP_LAST_VERSION, null);
    }

    /**
     * The cache setters and getters here store server text as given and return null when it is
     * absent.
     */
    public void setSpecialAllSectionCacheData(String specialAllSectionCacheData) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_SPECIAL_ALL_SECTION_CACHE, specialAllSectionCacheData);
        editor.commit();
    }

    public String getSpecialAllSectionCacheData() {
        return getSharedPreferences().getString(KEY_SPECIAL_ALL_SECTION_CACHE, null);
    }

    public void setContactQuestTypeCacheData(String contactQuestTypeCacheData) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_CONTACT_QUESTION_TYPE_CACHE, contactQuestTypeCacheData);
        editor.commit();
    }

    public String getContactQuestTypeCacheData() {
        return getSharedPreferences().getString(KEY_CONTACT_QUESTION_TYPE_CACHE, null);
    }

    public void setTencentCountryCodeCacheData(String tencentCountryCodeCacheData) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_TENCENT_COUNTRY_CODE_CACHE, tencentCountryCodeCacheData);
        editor.commit();
    }

    public String getTencentCountryCodeCacheData() {
        return getSharedPreferences().getString(KEY_TENCENT_COUNTRY_CODE_CACHE, null);
    }

    /**
     * Paired with isAppNewVersionReleased, which defaults to false.
     */
    public void setAppNewVersionReleased(boolean hasNew) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_APP_NEW_VER_RELEASED, hasNew);
        editor.commit();
    }

    public boolean isAppNewVersionReleased() {
        return getSharedPreferences().getBoolean(KEY_APP_NEW_VER_RELEASED, false);
    }

    /**
     * Paired with getAppNeed2Upgrade, which defaults to false.
     */
    public void setAppNeed2Upgrade(boolean needto) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_APP_NEED2_UPGRADE, needto);
        editor.commit();
    }

    public boolean getAppNeed2Upgrade() {
        return getSharedPreferences().getBoolean(KEY_APP_NEED2_UPGRADE, false);
    }

    /**
     * Defaults to true, so it reports true until setAppHasShowPrivatePolicy has stored a value.
     */
    public boolean getAppNeed2ShowPrivatePolicy() {
        return getSharedPreferences().getBoolean(KEY_APP_NEED2_SHOW_PRIVATE_POLICY, true);
    }

    /**
     * The argument is stored as given under the same key, so the getter returns exactly the last
     * value passed here.
     */
    public void setAppHasShowPrivatePolicy(boolean hasShown) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_APP_NEED2_SHOW_PRIVATE_POLICY, hasShown);
        editor.commit();
    }

    /**
     * Paired with getAppForce2Upgrade, which defaults to false.
     */
    public void setAppForce2Upgrade(boolean force) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_APP_FORCE2_UPGRADE, force);
        editor.commit();
    }

    public boolean getAppForce2Upgrade() {
        return getSharedPreferences().getBoolean(KEY_APP_FORCE2_UPGRADE, false);
    }

    public void setAppUpgradeMessage(String message) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_APP_UPGRADE_MESSAGE, message);
        editor.commit();
    }

    public String getAppUpgradeMessage() {
        return getSharedPreferences().getString(KEY_APP_UPGRADE_MESSAGE, null);
    }

    /**
     * Stores a long timestamp; getAppUpgradeMessageShowtime returns 0 until one is saved.
     */
    public void setAppUpgradeMessageShowtime(long showtime) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_LAST_APP_UPGRADE_MSG_SHOWTIME, showtime);
        editor.commit();
    }

    public long getAppUpgradeMessageShowtime() {
        return getSharedPreferences().getLong(KEY_LAST_APP_UPGRADE_MSG_SHOWTIME, 0);
    }

    /**
     * Stored as a long under KEY_CUSOR_DELAY_SECONDS; the getter returns 0 when nothing is saved.
     */
    public void setCursorDelayMsec(long delayMsec) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_CUSOR_DELAY_SECONDS, delayMsec);
        editor.commit();
    }

    public long getCursorDelayMsec() {
        return getSharedPreferences().getLong(KEY_CUSOR_DELAY_SECONDS, 0);
    }

    /**
     * Paired with isReportedInstallId, which defaults to false.
     */
    public void setReportedInstallId(boolean reported) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_REPORTED_INSTALL_ID, reported);
        editor.commit();
    }

    public boolean isReportedInstallId() {
        return getSharedPreferences().getBoolean(KEY_REPORTED_INSTALL_ID, false);
    }

    /**
     * Passing null removes the stored code, since a null string put on a SharedPreferences editor
     * acts as removal.
     */
    public void setNeedToRedeemCode(String redeemCodeValue) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_REDEEMING_CODE, redeemCodeValue);
        editor.commit();
    }

    public String getNeedToRedeemCode() {
        return getSharedPreferences().getString(KEY_REDEEMING_CODE, null);
    }



    public void setTheLastLanguage(String lang) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_THE_LAST_LANGUAGE, lang);
        editor.commit();
    }

    public String getTheLastLanguage() {
        // The fallback is the device's current default language, looked up on each call, so it can
        // change while nothing is stored.
        return getSharedPreferences().getString(KEY_THE_LAST_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Local modification time, kept apart from the server update time below; both default to 0 and
     * are zeroed by clearUserData.
     */
    public void setPlaylistModifyDateTime(long time) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_PLAYLIST_MODIFY_DATETIME, time);
        editor.commit();
    }

    public long getPlaylistModifyDateTime() {
        return getSharedPreferences().getLong(KEY_PLAYLIST_MODIFY_DATETIME, 0);
    }

    /**
     * Paired with getPlaylistUpdateTimeFromServer, which returns 0 until a time is saved.
     */
    public void setPlaylistUpdateTimeFromServer(long time) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_PLAYLIST_UPDATE_DATETIME, time);
        editor.commit();
    }

    public long getPlaylistUpdateTimeFromServer() {
        return getSharedPreferences().getLong(KEY_PLAYLIST_UPDATE_DATETIME, 0);
    }

    /**
     * Paired with getPlaylistCount, which defaults to 0; clearUserData resets it.
     */
    public void setPlaylistCount(int count) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_PLAYLIST_COUNT, count);
        editor.commit();
    }

    public int getPlaylistCount() {
        return getSharedPreferences().getInt(KEY_PLAYLIST_COUNT, 0);
    }

    /**
     * Paired with getUnreadMessageCount, which defaults to 0.
     */
    public void setUnreadMessageCount(int count) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_UNREAD_MESSAGE_COUNT, count);
        editor.commit();
    }

    public int getUnreadMessageCount() {
        return getSharedPreferences().getInt(KEY_UNREAD_MESSAGE_COUNT, 0);
    }

    /**
     * clearUserData always ends by setting this back to false.
     */
    public void setToLogout(boolean toLogout) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_TO_LOGOUT, toLogout);
        editor.commit();
    }

    public boolean needToLogout() {
        return getSharedPreferences().getBoolean(KEY_TO_LOGOUT, false);
    }

    public void setLogoutMessageShowing(boolean showing) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_LOGOUT_MESSAGE_SHOWING, showing);
        editor.commit();
    }

    public boolean isLogoutMessageShowing() {
        return getSharedPreferences().getBoolean(KEY_LOGOUT_MESSAGE_SHOWING, false);
    }

    /**
     * Also written by updateUserPreference from the user object, and zeroed by clearUserData.
     */
    public void setUserCredits(int creidts) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_USER_CREIDTS, creidts);
        editor.commit();
    }

    public int getUserCredits() {
        return getSharedPreferences().getInt(KEY_USER_CREIDTS, 0);
    }

    public void setLastLatitude(float latitude) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putFloat(KEY_LAST_LATITUDE, latitude);
        editor.commit();
    }

    public String getLastLatitude() {
        // The default -181 lies outside the valid range, so "never saved" and an out-of-range
        // value both return "", e.g. 31.2 returns "31.2" while -181 returns "".
        float latitude = getSharedPreferences().getFloat(KEY_LAST_LATITUDE, -181);

        if (latitude >= -90 && latitude <= 90)
            return String.valueOf(latitude);
        else// default value
            return "";
    }

    public void setLastLongitude(float longitude) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putFloat(KEY_LAST_LONGITUDE, longitude);
        editor.commit();
    }

    public String getLastLongitude() {
        // Same sentinel as latitude, checked against ±180: 121.5 returns "121.5", the unset
        // default -181 returns "".
        float longitude = getSharedPreferences().getFloat(KEY_LAST_LONGITUDE, -181);

        if (longitude >= -180 && longitude <= 180)
            return String.valueOf(longitude);
        else// default value
            return "";
    }

    /**
     * The display argument is written under KEY_INTRODUCTION_DISABLED as is, so
     * needToDisplayIntroduction returns the last value passed here.
     */
    public void setDisplayIntroduction(boolean display) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_INTRODUCTION_DISABLED, display);
        editor.commit();
    }

    /**
     * Global flag, unlike the per-page coach marks set through setCoachMarkShown.
     */
    public void setPlaylistCoachMarkShown(boolean isShown) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_PLAYLIST_COACHMARK_SHOWN, isShown);
        editor.commit();
    }

    public boolean isPlaylistCoachMarkShown() {
        return getSharedPreferences().getBoolean(KEY_PLAYLIST_COACHMARK_SHOWN, false);
    }

    /**
     * Reset to false by clearUserData, so it shows again for the next account.
     */
    public void setPlaylistMessageShown(boolean isShown) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_PLAYLIST_ADD_MESSAGE_SHOWN, isShown);
        editor.commit();
    }

    public boolean isPlaylistMessageShown() {
        return getSharedPreferences().getBoolean(KEY_PLAYLIST_ADD_MESSAGE_SHOWN, false);
    }

    /**
     * Defaults to true, so the introduction is wanted until setDisplayIntroduction(false) is
     * stored.
     */
    public boolean needToDisplayIntroduction() {
        return getSharedPreferences().getBoolean(KEY_INTRODUCTION_DISABLED, true);
    }

    /**
     * Paired with isInvitationIgnored, which defaults to false.
     */
    public void ignoreInvitation(boolean ignored) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_INVITATION_IGNORED, ignored);
        editor.commit();
    }

    public boolean isInvitationIgnored() {
        return getSharedPreferences().getBoolean(KEY_INVITATION_IGNORED, false);
    }

    /**
     * Paired with isExperiencing, which defaults to false.
     */
    public void setExperiencing(boolean experiencing) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_EXPERIENCING, experiencing);
        editor.commit();
    }

    public boolean isExperiencing() {
        return getSharedPreferences().getBoolean(KEY_EXPERIENCING, false);
    }

    /**
     * Depends only on the stored token: null or an empty string means sign-in is needed, any other
     * text means it is not.
     */
    public boolean needSignIn() {
        if (!TextUtils.isEmpty(getTokenId()))
            return false;
        else
            return true;
    }

    public void setAccountActived(boolean actived) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_ACCOUNT_ACTIVED, actived);
        editor.commit();
    }

    public boolean isAccountActived() {
        return getSharedPreferences().getBoolean(KEY_ACCOUNT_ACTIVED, false);
    }

    /**
     * Paired with isMobileNetworkNotice, which defaults to true.
     */
    public void setMobileNetworkNotice(boolean mobileNetworkNotice) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_MOBILE_NETWORK_NOTICE, mobileNetworkNotice);
        editor.commit();
    }

    public boolean isMobileNetworkNotice() {
        return getSharedPreferences().getBoolean(KEY_MOBILE_NETWORK_NOTICE, true);
    }

    public void setTheLastStoreId(String storeId) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        // A null or empty id is saved as "" rather than removed; getTheLastStoreId also defaults
        // to "", so both read the same.
        if (!TextUtils.isEmpty(storeId)) {
            editor.putString(KEY_STORE_ID, storeId);
            editor.commit();
        } else {
            editor.putString(KEY_STORE_ID, "");
            editor.commit();
        }
    }

    synchronized public String getMyDownloadIdsOrder() {
        return getSharedPreferences().getString(KEY_MY_DOWNLOAD_IDS_ORDER, "");
    }

    synchronized public void setMyDownloadIdsOrder(String orderIds) {
        // The old value is removed and committed first, then the same editor writes the new one;
        // with null or empty input the key stays absent and the getter returns "".
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove(KEY_MY_DOWNLOAD_IDS_ORDER);
        editor.commit();
        if (!TextUtils.isEmpty(orderIds)) {
            editor.putString(KEY_MY_DOWNLOAD_IDS_ORDER, orderIds);
            editor.commit();
        }
    }

    /**
     * Returns "" both when no store id has been saved and when an empty one was.
     */
    public String getTheLastStoreId() {
        return getSharedPreferences().getString(KEY_STORE_ID, "");
    }

    public void setPositionName(String name) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        // Reads the current value first and skips the write when unchanged; TextUtils.equals
        // treats two nulls as equal.
        if (!TextUtils.equals(name, getPositionName())) {
            editor.putString(KEY_POSITION_NAME, name);
            editor.commit();
        }
    }

    public String getPositionName() {
        return getSharedPreferences().getString(KEY_POSITION_NAME, null);
    }

    public void setLastSearchKeyword(String keyword) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        // Empty or null input removes the key, so getLastSearchKeyword then returns null.
        if (!TextUtils.isEmpty(keyword)) {
            editor.putString(KEY_LAST_SEARCH_KEYWORD, keyword);
            editor.commit();
        } else {
            editor.remove(KEY_LAST_SEARCH_KEYWORD);
            editor.commit();
        }
    }

    public String getLastSearchKeyword() {
        return getSharedPreferences().getString(KEY_LAST_SEARCH_KEYWORD, null);
    }

    public long createTheFirstAppOpenTimestamp() {
        long time = 0;
        SharedPreferences sp = getSharedPreferences();
        // A value of 0 or below counts as unset; only then is the current time stored, so later
        // calls return the first stored time.
        time = sp.getLong(KEY_THE_FIRST_OPEN_TIME, 0);
        if (time <= 0) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            time = System.currentTimeMillis();
            editor.putLong(KEY_THE_FIRST_OPEN_TIME, time);
            editor.commit();
        }

        return time;
    }

    public boolean hasTheFirstAppOpenTimestamp() {
        boolean has = false;
        SharedPreferences sp = getSharedPreferences();
        // True only once createTheFirstAppOpenTimestamp has stored a positive time.
        long time = sp.getLong(KEY_THE_FIRST_OPEN_TIME, 0);
        if (time > 0) {
            has = true;
        }
        return has;
    }

    public long createThe2ndAppOpenTimestamp() {
        long time = 0;
        SharedPreferences sp = getSharedPreferences();
        // Same write-once rule as the first timestamp, under its own key.
        time = sp.getLong(KEY_THE_SECOND_OPEN_TIME, 0);
        if (time <= 0) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            time = System.currentTimeMillis();
            editor.putLong(KEY_THE_SECOND_OPEN_TIME, time);
            editor.commit();
        }

        return time;
    }

    public boolean hasThe2ndAppOpenTimestamp() {
        boolean has = false;
        SharedPreferences sp = getSharedPreferences();
        // True only once createThe2ndAppOpenTimestamp has stored a positive time.
        long time = sp.getLong(KEY_THE_SECOND_OPEN_TIME, 0);
        if (time > 0) {
            has = true;
        }
        return has;
    }

    /**
     * Unlike the first and second open times, this one is overwritten on every call.
     */
    public void saveLastAppOpenTimestamp(long time) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_LAST_APPOPEN_TIME, time);
        editor.commit();
    }

    public long getLastAppOpenTimestamp() {
        return getSharedPreferences().getLong(KEY_LAST_APPOPEN_TIME, 0);
    }

    /**
     * Paired with isSavingCreditCard, which defaults to false; clearUserData resets it.
     */
    public void setSaveCreditCardFlag(boolean saving) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_SAVING_CREDIT_DATA, saving);
        editor.commit();
    }

    public boolean isSavingCreditCard() {
        return getSharedPreferences().getBoolean(KEY_SAVING_CREDIT_DATA, false);
    }

    public void setDisplayPlayerCursor(boolean display) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_PLAYER_DISPLAY_CURSOR, display);
        editor.commit();
    }

    public void setPlayerDisplayMode(String displayMode) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_PLAYER_DISPLAY_MODE, displayMode);
        editor.commit();
    }

    /**
     * Returns "" when no display mode is stored.
     */
    public String getPlayerDisplayMode() {
        return getSharedPreferences().getString(KEY_PLAYER_DISPLAY_MODE, "");
    }

    public boolean isDisplayPlayerCursor() {
        // Defaults to true, so the cursor shows until it is turned off.
        return getSharedPreferences().getBoolean(KEY_PLAYER_DISPLAY_CURSOR, true);
    }

    public void setPlayerAutoFlip(boolean flipping) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_PLAYER_AUTO_FLIP, flipping);
        editor.commit();
    }

    public boolean isPlayerAutoFlip() {
        // Defaults to true, as does isDisplayPlayerCursor.
        return getSharedPreferences().getBoolean(KEY_PLAYER_AUTO_FLIP, true);
    }

    public void setPlayerAutoSleep(boolean autoSleep) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_PLAYER_AUTO_SLEEP, autoSleep);
        editor.commit();
    }

    public boolean isPlayerAutoSleep() {
        // Defaults to false, unlike the flip and cursor flags.
        return getSharedPreferences().getBoolean(KEY_PLAYER_AUTO_SLEEP, false);
    }

    public void setPlayerCursorColor(int color) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_PLAYER_CURSOR_COLOR, color);
        editor.commit();
    }

    public int getPlayerCursorColor() {
        // The fallback colour is resolved from the resource on each call, so it follows the
        // current context's resources until a colour is saved.
        return getSharedPreferences().getInt(KEY_PLAYER_CURSOR_COLOR, ContextCompat.getColor(context,R.color.b0));
    }

    public void setLastUserProductDataTime(long latstTime) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_LAST_USER_PRODUCT_DATA_TIME, latstTime);
        editor.commit();
    }

    public long getLastUserProductDataTime() {
        return getSharedPreferences().getLong(KEY_LAST_USER_PRODUCT_DATA_TIME, 0);
    }

    /**
     * Paired with getLastRequestOTPTime, which returns 0 until a time is saved.
     */
    public void setLastRequestOTPTime(long latstTime) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_LAST_REQUEST_OTP_TIME, latstTime);
        editor.commit();
    }

    public long getLastRequestOTPTime() {
        return getSharedPreferences().getLong(KEY_LAST_REQUEST_OTP_TIME, 0);
    }

    public void setPlayerBackground(String uri) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_PLAYER_BACKGROUND, uri);
        editor.commit();
    }

    public String getPlayerBackground() {
        // With nothing saved, a fixed bundled asset path is returned.
        return getSharedPreferences().getString(KEY_PLAYER_BACKGROUND, "assets://backgrounds/bg_w.png");
    }

    public void updateUserPreference(GartetorUser gartetorUser) {
        // A null user changes nothing; otherwise token, user id and credits are written in three
        // separate commits.
        if (null == gartetorUser) return;
        setTokenId(gartetorUser.getTokenId());
        // Storing a new user id switches every per-user key used afterwards to that user's
        // entries.
        setUserId(gartetorUser.getUserId());
        setUserCredits(gartetorUser.getMyCredits());
    }

    public void setTokenId(String token) {
        SharedPreferences sp = getSharedPreferences();
        // Locks the preferences object; Android returns the same object for one file name within a
        // process, so the token methods below serialise with each other.
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_TOKEN_ID, token);
            editor.commit();
        }
    }

    public String getTokenId() {
        SharedPreferences sp = getSharedPreferences();
        synchronized (sp) {
            // Null when no token is stored; needSignIn treats null and empty alike.
            return sp.getString(KEY_TOKEN_ID, null);
        }
    }

    public void setXGMessageTokenId(String token) {
        SharedPreferences sp = getSharedPreferences();
        // Uses the same lock as the main token; clearUserData passes null, which removes the key.
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_XG_TOKEN_ID, token);
            editor.commit();
        }
    }

    public String getXGMessageTokenId() {
        SharedPreferences sp = getSharedPreferences();
        synchronized (sp) {
            return sp.getString(KEY_XG_TOKEN_ID, null);
        }
    }

    public void setXGTokenCommit(boolean isCommit) {
        SharedPreferences sp = getSharedPreferences();
        // Paired with isXGTokenCommit, which defaults to false; clearUserData sets it back to
        // false.
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(KEY_XG_TOKEN_COMMITED, isCommit);
            editor.commit();
        }
    }

    public boolean isXGTokenCommit() {
        SharedPreferences sp = getSharedPreferences();
        synchronized (sp) {
            return sp.getBoolean(KEY_XG_TOKEN_COMMITED, false);
        }
    }

    public void setUserId(String userid) {
        // Written without the lock used for the token; every per-user getter reads this value to
        // build its key.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_USER_ID, userid);
        editor.commit();
    }

    public String getUserId() {
        SharedPreferences sp = getSharedPreferences();
        // Returns null when no user is stored, which the per-user keys then carry as the text
        // "null".
        return sp.getString(KEY_USER_ID, null);
    }

    public void setVersionName(String version) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_VERSION_NAME, version);
        editor.commit();
    }

    public void setAppVersionCode(int code) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_VERSION_CODE, code);
        editor.commit();
    }

    public int getAppVersionCode() {
        SharedPreferences sp = getSharedPreferences();
        // -1 means no version code has been stored yet.
        return sp.getInt(KEY_VERSION_CODE, -1);
    }


    public void setIsRestoreDataSuccess(boolean isNeedRestore) {
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        // The user id is appended with no separator, as with the other per-user keys.
        mEditor.putBoolean(KEY_IS_NEED_TO_RESTORE_DATA+getUserId() , isNeedRestore);
        mEditor.commit();
    }

    public boolean getIsRestoreDataSuccess() {
        return getSharedPreferences().getBoolean(KEY_IS_NEED_TO_RESTORE_DATA+getUserId() , false);
    }

    public void setCreditCardNumber(String number) {
        // Encrypted before storing; null passes through, and putting null then removes the key.
        String creditCardNumberEncrypt = encryptString(number);
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_CREDIT_CARD, creditCardNumberEncrypt);
        editor.commit();
    }

    public String getCreditCardNumber() {
        SharedPreferences sp = getSharedPreferences();
        String creditCardNumberEncrypt = sp.getString(KEY_CREDIT_CARD, null);
        // A missing entry gives null, since decryptString passes null through.
        return decryptString(creditCardNumberEncrypt);
    }

    public void setCreditCardDate(String date) {
        String creditCardDateEncrypt = encryptString(date);
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_CARD_DATE, creditCardDateEncrypt);
        editor.commit();
    }

    public String getCreditCardDate() {
        SharedPreferences sp = getSharedPreferences();
        String creditCardDateEncrypt = sp.getString(KEY_CARD_DATE, null);
        return decryptString(creditCardDateEncrypt);
    }

    public void setCreditCardCvc(int cvc) {
        // The number is turned into text and encrypted, so 0 is stored as an encrypted "0" rather
        // than removed.
        String creditCardCvcEncrypt = encryptString(String.valueOf(cvc));
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_CARD_CVC, creditCardCvcEncrypt);
        editor.commit();
    }

    public int getCreditCardCvc() {
        SharedPreferences sp = getSharedPreferences();
        String creditCardCvcEncrypt = sp.getString(KEY_CARD_CVC, null);
        // With nothing stored the result is 0; otherwise the decrypted text is parsed as an int.
        if (!TextUtils.isEmpty(creditCardCvcEncrypt)) {
            return Integer.parseInt(decryptString(creditCardCvcEncrypt));
        } else {
            return 0;
        }
    }

    public void setCreditCardOwnerName(String name) {
        // Encrypted like the other card fields; clearUserData passes null, which removes the key.
        String creditCardOwnerNameEncrypt = encryptString(name);
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_OWNER_NAME, creditCardOwnerNameEncrypt);
        editor.commit();
    }

    public String getCreditCardOwnerName() {
        SharedPreferences sp = getSharedPreferences();
        String creditCardOwnerNameEncrypt = sp.getString(KEY_OWNER_NAME, null);
        return decryptString(creditCardOwnerNameEncrypt);
    }

    public void setCreditCardOwnerPhone(String phone) {
        // Encrypted like the other card fields, and read back by getCreditCardOwnerPhone.
        String creditCardOwnerPhoneEncrypt = encryptString(phone);
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_OWNER_PHONE, creditCardOwnerPhoneEncrypt);
        editor.commit();
    }

    public String getCreditCardOwnerPhone() {
        SharedPreferences sp = getSharedPreferences();
        String creditCardOwnerPhoneEncrypt = sp.getString(KEY_OWNER_PHONE, null);
        return decryptString(creditCardOwnerPhoneEncrypt);
    }

    private String encryptString(String plainString) {
        String result = plainString;
        // Null is returned as null without fetching a key.
        if (null != result) {
            // The key is fetched from SecureUtils on every call rather than kept in a field.
            String desKey = SecureUtils.getDESKey(null, Context.MODE_PRIVATE);
            try {
                result = SecureUtils.desEncrypt(desKey, result);
            } catch (Exception e) {
                // After a logged failure the input is returned as it was, so the caller stores the
                // unencrypted text.
                Log.e(getClass().getSimpleName(), e + "", e);
            } catch (Throwable e) {
                // other failures leave the value unchanged
            }
        }
        return result;
    }

    private String decryptString(String encryptString) {
        String result = encryptString;
        // The same null pass-through and per-call key fetch as encryptString, mirrored for
        // decryption.
        if (null != result) {
            String desKey = SecureUtils.getDESKey(null, Context.MODE_PRIVATE);
            try {
                result = SecureUtils.desDecrypt(desKey, result);
            } catch (Exception e) {
                // When decryption fails the stored text is returned as it was, so the caller sees
                // that stored text.
                Log.e(getClass().getSimpleName(), e + "", e);
            } catch (Throwable e) {
                // other failures leave the value unchanged
            }
        }
        return result;
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        // Each call creates a fresh editor; the setters commit it at once, which writes
        // synchronously on the calling thread.
        return getSharedPreferences().edit();
    }

    private SharedPreferences getSharedPreferences() {
        // Every read and write goes through this one private file named by PREFERENCE_NAME.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void clear() {
        SharedPreferences references = getSharedPreferences();
    }

    public synchronized void destory() {
        if (null != INSTANCE) {
            // After this, shared() returns null until init or shared(Context) builds a new
            // instance; stored values are untouched.
            INSTANCE = null;
        }
    }

    /**
     * Paired with isBuyCreditFromHome, which defaults to false.
     */
    public void setBuyCreditFromHome(boolean isFromHome){
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_BUY_CREDIT_FROM_HOME , isFromHome);
        editor.commit();
    }

    public boolean isBuyCreditFromHome(){
        return  getSharedPreferences().getBoolean(KEY_BUY_CREDIT_FROM_HOME , false);
    }

    /**
     * Paired with getBuyingProductCredits, which defaults to 0.
     */
    public void setBuyingProductCredits(int creidts) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_BUY_PRODUCT_CREDITS, creidts);
        editor.commit();
    }

    public int getBuyingProductCredits() {
        return getSharedPreferences().getInt(KEY_BUY_PRODUCT_CREDITS, 0);
    }

    /**
     * The by-cash flag and its success flag are separate keys, each false by default.
     */
    public void setBuyProductByCash(boolean isBuyProductByCash) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_BUY_PRODUCT_BY_CASH, isBuyProductByCash);
        editor.commit();
    }

    public boolean isBuyingProductByCash() {
        return getSharedPreferences().getBoolean(KEY_BUY_PRODUCT_BY_CASH, false);
    }

    public void setBuyProductByCashSuccess(boolean isBuySuccess) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_BUY_PRODUCT_BY_CASH_SUCCESS, isBuySuccess);
        editor.commit();
    }

    public boolean isBuyProductByCashSuccessfully() {
        return getSharedPreferences().getBoolean(KEY_BUY_PRODUCT_BY_CASH_SUCCESS, false);
    }

    /**
     * Paired with getBuyCreditAmount, which defaults to 0.
     */
    public void setBuyCreditAmount(int amount){
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putInt(KEY_BUY_CREDIT_AMOUNT ,amount);
        editor.commit();
    }

    public int getBuyCreditAmount(){
        return getSharedPreferences().getInt(KEY_BUY_CREDIT_AMOUNT , 0);
    }

    public void setPersonalHeadPhotoFile(String file) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        // A non-empty path is stored and returned by getPersonalHeadPhotoFile.
        if (!TextUtils.isEmpty(file)) {
            editor.putString(KEY_HEAD_PHOTO, file);
            editor.commit();
        } else {
            editor.commit();
        }
    }

    public String getPersonalHeadPhotoFile() {
        return getSharedPreferences().getString(KEY_HEAD_PHOTO, null);
    }

    public void setFirstOpen(boolean firstOpen){
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_FIRST_OPEN, firstOpen);
        editor.commit();
    }
    public boolean getFirstOpen(){
        // Defaults to true, so a fresh install reads as first open until setFirstOpen(false) is
        // stored.
        return getSharedPreferences().getBoolean(KEY_FIRST_OPEN, true);
    }

    public void setUserFavoriteProductList(List<ProductV3> productList){
        Type type = new TypeToken<List<ProductV3>>() {
        }.getType();
        // The whole favourites list is serialised with an explicit List<ProductV3> type and
        // replaces the previous per-user value.
        String productsJson = gson.toJson(productList, type);

        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        mEditor.putString(KEY_USER_FAVORITE_PLAYLIST + getUserId(), productsJson);
        mEditor.commit();
    }

    public List<ProductV3> getUserFavoriteProductList(){
        Type type = new TypeToken<List<ProductV3>>() {
        }.getType();
        // Read under the current user's suffix; an absent or empty entry gives a new empty list.
        String mStr = getSharedPreferences().getString(KEY_USER_FAVORITE_PLAYLIST + getUserId(), "");

        List<ProductV3> mList;
        if(!TextUtils.isEmpty(mStr)){
            mList = gson.fromJson(mStr,type);
        }else {
            mList = new ArrayList<>();
        }
        return mList;
    }

    public void setLoginInitTime(long time){
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        mEditor.putLong(KEY_LOGIN_INIT_TIME, time);
        mEditor.commit();
    }

    public long getLoginInitTime(){
        // -1 marks that no login time has been saved.
        return getSharedPreferences().getLong(KEY_LOGIN_INIT_TIME, -1);
    }

    public void setTimeOfClick(int time){
        SharedPreferences.Editor mEditor = getSharedPreferencesEditor();
        // Paired with getTimeOfClick, which defaults to 0.
        mEditor.putInt(KEY_TIMEOFCLICK, time);
        mEditor.commit();
    }
    public int getTimeOfClick(){
        return getSharedPreferences().getInt(KEY_TIMEOFCLICK, 0);
    }
}
