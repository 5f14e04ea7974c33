/*
 * Holds one catalogue product, either a single track or a package of singles, in a form that Gson
 * fills from server JSON through the @SerializedName keys, ORMLite stores as a row of the product
 * table through the @DatabaseField columns, and Android passes between components as a Parcelable.
 * Some fields only have one of these roles: tag, recommend, score, file and nested-single lists
 * come from JSON but have no column, while favourite, selection, status and download counters are
 * columns with no JSON key. The derived getters split comma-separated id strings, compare flag
 * strings with "1", compare the marketing label with constants, and read the first element of the
 * stored exam JSON array. writeToParcel and the Parcel constructor must list the same fields in
 * the same order.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Maps the class to the table whose name TABLE_NAME also holds, so the two literals must stay
 * equal for code that builds queries from the constant to hit this table.
 */
@DatabaseTable(tableName = "product")
public class ProductV3 implements Parcelable{

    public static final String TABLE_NAME = "product";

    public static final String FIELD_PRODUCT_CATEGORY = "field_product_category";
    public static final String FIELD_PRODUCT_ID = "prod_id";
    public static final String FIELD_PRODUCT_DOWNLOAD_PROGRESS = "product_download_progress";
    // 产品类型 1:单曲 2:组曲
    public static final String FIELD_PRODUCT_TYPE = "prod_type";
    /**
     * Sell status values are kept as strings and compared as strings against sellStatus, so a
     * server value such as "01" does not equal SELL_STATUS_RELEASED.
     */
    public static final String FIELD_SELL_STATUS = "prod_sell_status";
    public static final String SELL_STATUS_NOT_RELEASED = "0";
    public static final String SELL_STATUS_RELEASED = "1";
    public static final String SELL_STATUS_RELEASED_NOT_FOR_SELL = "2";
    public static final String SELL_STATUS_REGIONAL_RESTRICTED = "4";

    public static final String FIELD_COVER = "prod_cover";
    public static final String FIELD_TITLE = "prod_title";
    public static final String FIELD_SUB_TITLE = "prod_sub_title";
    public static final String FIELD_CREDIT = "prod_credit";
    public static final String FIELD_FAVORIATES = "prod_favoriates";
    public static final String FIELD_VIEWS = "prod_views";
    public static final String FIELD_FAVORIATED = "prod_favoriated";
    public static final String FIELD_FAVORIATED_DATE = "prod_favoriated_date";
    public static final String FIELD_MARKETING_LABEL_ID = "prod_marketing_lab_id";
    public static final String FIELD_PRICE = "prod_price";
    public static final String FIELD_PRICE_LABEL = "prod_price_lab";
    public static final String FIELD_APPLE_IAP_ID = "prod_iap_id";
    public static final String FIELD_MODIFY_DATE = "prod_modify_date";
    public static final String FIELD_PUBLISH_DATE = "prod_publish_date";
    public static final String FIELD_SHARE_URL = "prod_share_url";
    public static final String FIELD_FILE_SIZE = "prod_file_size";
    public static final String FIELD_BPM = "prod_bpm";
    public static final String FIELD_GENRE = "prod_genre";
    public static final String FIELD_LEVEL = "prod_level";
    public static final String FIELD_DESCRIPTION = "prod_description";
    public static final String FIELD_COMPOSER_NAME = "prod_composer_name";
    public static final String FIELD_SOLO = "prod_solo";
    public static final String FIELD_ACC = "prod_acc";
    public static final String FIELD_MUSIC_STYLE = "prod_music_style";
    public static final String FIELD_MUSIC_KIND = "prod_music_kind";
    public static final String FIELD_CATEGORY = "prod_category";
    public static final String FIELD_PLAY_TYPE = "prod_play_type";
    public static final String FIELD_HAVE_SOLO = "prod_have_solo";
    public static final String FIELD_HAVE_CLICK = "prod_have_click";
    public static final String FIELD_PUBLISHERS = "prod_publishers";
    public static final String FIELD_ID_NUMBERS = "prod_id_nums";
    public static final String FIELD_SINGLE_IDS = "prod_single_ids";
    public static final String FIELD_ITEM_LEVEL = "prod_item_lv";
    public static final String FIELD_ITEM_SOLO = "prod_item_solo";
    public static final String FIELD_SOLO_ICON = "prod_solo_icon";
    public static final String FIELD_ITEM_ACC = "prod_item_acc";
    public static final String FIELD_ACC_ICON = "prod_acc_icon";
    public static final String FIELD_ITEM_BPM = "prod_item_bpm";
    public static final String FIELD_PURCHASE_DATE = "prod_purchase_date";
    public static final String FIELD_SELECTED = "prod_selected";
    public static final String FIELD_STATUS = "prod_status";
    public static final String FIELD_DOWNLOADED_SINGLES = "prod_downloaded_singles";
    public static final String FIELD_NEED_REDOWNLOAD = "prod_need_redownload";

    public static final String FIELD_LYRICIST_NAME = "prod_lyricist";
    public static final String FIELD_SINGER_NAME = "prod_singer";
    public static final String FIELD_ORIGINAL_PUBLISHING = "prod_original_publishing";
    public static final String FIELD_SUB_PUBLISHING = "prod_sub_publishing";
    public static final String FIELD_USERS = "prod_users";
    public static final String FIELD_USER_SUBSCRIBED = "prod_usr_subscribed";
    public static final String FIELD_SUBSCRIBE_EXPIRE_DATE = "prod_subscribe_expire";
    public static final String FIELD_VIP_PRODUCT = "prod_vip_product";
    public static final String FIELD_CATEGORY_IDS = "prod_category_ids";

    public static final String FIELD_TRA_PROD_ID = "trace_product_id";
    public static final String FIELD_TRA_PROD_TYPE = "trace_product_type";
    public static final String FIELD_TRA_TITLE = "trace_product_title";
    public static final String FIELD_TRA_CREDIT = "trace_product_credit";
    public static final String FIELD_TRA_SOLO_INSTRUMENT = "trace_solo_instrument";
    public static final String FIELD_TRA_GENRE = "trace_genre";

    public static final String FIELD_TRIAL_FILE = "prod_trial_file";
    public static final String FIELD_CATEGORY_TAG_JSON = "prod_cate_tag_json";


    public static final String FIELD_EXAM_LV_JSON = "prod_exam_lv_json";


    // JSON
    public static final String JSON_PRODUCT_ID = "ProductID";
    public static final String JSON_FUNCTION_ID = "FuncNo";
    public static final String JSON_FUNCTION_TYPE = "FuncType";
    public static final String JSON_PRODUCT_LIST_ID = "SongListNo";
    public static final String JSON_TRIAL_FILE = "TrialMP3";
    public static final String JSON_MUSIC_SCORE = "MusicScore";

    public static final String JSON_TAG_LIST = "TagList";
    public static final String JSON_RECOMMEND_LIST = "RecommendList";

    public static final String JSON_PRODUCT_TYPE = "ProductType";
    public static final String JSON_MUSIC_FILES = "MusicFiles";
    public static final String JSON_CREDIT = "Credit";
    public static final String JSON_FAVORIATES = "Favorites";
    public static final String JSON_VIEWS = "Views";
    public static final String JSON_FAVORIATED_DATE = "FavoriteDate";
    public static final String JSON_MARKETING_LABEL_ID = "MarketingLabelID";
    public static final String JSON_COVER = "Cover";
    public static final String JSON_TITLE = "Title";
    public static final String JSON_SUB_TITLE = "SubTitle";
    public static final String JSON_PRICE = "Price";
    public static final String JSON_PRICE_LABEL = "PriceLabel";
    public static final String JSON_APPLE_IAP_ID = "AppleIAPID";
    public static final String JSON_MODIFY_DATE = "ModifyDate";
    public static final String JSON_PUBLISH_DATE = "PubDate";
    public static final String JSON_FILE_SIZE = "FileSize";
    public static final String JSON_BPM = "BPM";
    public static final String JSON_GENRE = "Genre";
    public static final String JSON_ACC = "Acc";
    public static final String JSON_SOLO = "Solo";
    public static final String JSON_LEVEL = "Level";
    /**
     * The ExamLevel value is kept as raw JSON array text in examLvJson and parsed later by
     * getExamId, getExamLevel and getExamStore.
     */
    public static final String JSON_EXAM_LV_JSON = "ExamLevel";
    public static final String JSON_MUSIC_STYLE = "MusicStyle";
    public static final String JSON_MUSIC_KIND = "MusicKind";
    public static final String JSON_CATEGORY = "Category";
    public static final String JSON_COMPOSER_NAME = "ComposerName";
    public static final String JSON_DESCRIPTION = "Description";
    public static final String JSON_PLAY_TYPE = "PlayType";
    public static final String JSON_HAVE_SOLO = "HaveSolo";
    public static final String JSON_HAVE_CLICK = "HaveClick";
    public static final String JSON_PUBLISHERS = "Publishers";
    /**
     * Holds the number of singles as a string; getSinglesSize parses it with Integer.parseInt and
     * falls back to the id list when it is zero.
     */
    public static final String JSON_ID_NUMBERS = "ProductIDsNum";
    /**
     * Holds a comma-separated id list that getSingleIdsArray splits on ",".
     */
    public static final String JSON_SINGLE_IDS = "ProductIDs";
    /**
     * Deserialized into the nested singles list of ProductV3 objects; that list has no column, so
     * it is lost when the product is stored and read back from the database.
     */
    public static final String JSON_SINGLE_PRODUCT = "SingleInPackage";
    public static final String JSON_SHARE_URL = "ShareUrl";
    public static final String JSON_SELL_STATUS = "SellStatus";

    public static final String JSON_LYRICIST_NAME = "LyricistName";
    public static final String JSON_SINGER_NAME = "SingerName";
    public static final String JSON_ORIGINAL_PUBLISHING = "OPName";

    public static final String JSON_CATEGORY_IDS = "CategoryID";
    public static final String JSON_ITEM_LEVEL = "Item_Level";//课程对应的级别
    public static final String JSON_ITEM_SOLO = "Item_Solo";//课程对应的课程类型：solo
    public static final String JSON_ITEM_ACC = "Item_Acc";//课程对应的课程类型：accompaniment
    public static final String JSON_ITEM_BPM = "Item_BPM";//课程对应的BPM
    public static final String JSON_PURCHASE_DATE = "BuyDate";
    /**
     * The IsOwn value lands in the field named users, and isOwn compares it with "1".
     */
    public static final String JSON_IS_OWN = "IsOwn";
    public static final String JSON_USER_SUBSCRIBED = "IsSubscribe";
    public static final String JSON_SUBSCRIBE_EXPIRE_DATE = "ExpireDate";
    public static final String JSON_VIP_PRODUCT = "IsInSubVIP";
    public static final String JSON_SUB_PUBLISHING = "SPName";
    /**
     * The GrowingIO_ keys fill the *4Trace fields, which are stored in their own trace_ columns
     * apart from the normal title, type and genre.
     */
    public static final String JSON_GIO_PRODUCT_ID = "GrowingIO_ProductID";
    public static final String JSON_GIO_PRODUCT_TYPE = "GrowingIO_ProductType";
    public static final String JSON_GIO_TITLE = "GrowingIO_Title";
    public static final String JSON_GIO_CREDIT = "GrowingIO_Credit";
    public static final String JSON_GIO_SOLO = "GrowingIO_SoloIns";
    public static final String JSON_GIO_GENRE = "GrowingIO_Genre";
    public static final String JSON_SECTION_NAME = "OperateText";


    /**
     * Ownership and subscription flags arrive as the strings "1" and "0"; isOwn and
     * isInSubscription compare with the literal "1", which equals the TRUE constants here.
     */
    public static final String STATUS_OWNED_TRUE = "1";
    public static final String STATUS_OWNED_FAIL = "0";

    public static final String STATUS_SUBSCRIBED_TRUE = "1";
    public static final String STATUS_SUBSCRIBED_FAIL = "0";

    public static final String STATUS_IS_OWN = "1";



    // Product Status
    public static final int PRODUCT_STATUS_IN_STORE = 0x00; // 未购买，在商店
    /**
     * These codes are what the status column holds; they are plain ints, so nothing stops a value
     * outside 0x00 to 0x08 from being stored.
     */
    public static final int PRODUCT_STATUS_IN_HISTORY = 0x01; // 已购买，在历史
    public static final int PRODUCT_STATUS_DOWNLOADING = 0x02; // 正在下载，在历史
    public static final int PRODUCT_STATUS_DOWNLOAD_PAUSE = 0x03; // 暂停下载
    public static final int PRODUCT_STATUS_IN_DEVICE = 0x04; // 已在设备中
    public static final int PRODUCT_STATUS_FREE = 0x05; // 免费的
    public static final int PRODUCT_STATUS_COUNTRY_LIMITED = 0x06; // 国家限制
    public static final int PRODUCT_STATUS_RECEIVING = 0x07; // 产品领取
    public static final int PRODUCT_STATUS_WAITING = 0x08; // 等待中，排队

    // single/package
    // 单曲
    public static final String TYPE_SINGLE = "1";
    // 组曲
    public static final String TYPE_PACKAGE = "2";


    /**
     * marketingLabelId is compared against these strings: isOnSale matches M_LAB_ON_SALE and
     * showExamLabel matches M_LAB_EXAM.
     */
    public static final String M_LAB_ON_SALE = "1";
    public static final String M_LAB_RECOMMEND = "2";
    public static final String M_LAB_NEW = "3";
    public static final String M_LAB_EXAM = "4";


    // File
    public static final String FILE_PRODUCT_FILES = "product_files";
    public static final String FILE_PRODUCT_STORE = "store_product";
    public static final String FILE_PACKAGE_STORE = "store_package";

    // Category
    public static final int PRODUCT_CATEGORY_DEFAULT = 0;
    public static final int PRODUCT_CATEGORY_COURSE = 1;


    /**
     * id = true makes the product id the primary key, so two objects with the same id refer to the
     * same row and a later write replaces the earlier one.
     */
    @SerializedName(JSON_PRODUCT_ID)
    @DatabaseField(columnName = FIELD_PRODUCT_ID, id = true)
    private String productId;

    @SerializedName(JSON_PRODUCT_TYPE)
    @DatabaseField(columnName = FIELD_PRODUCT_TYPE)
    private String productType;

    @SerializedName(JSON_COVER)
    @DatabaseField(columnName = FIELD_COVER)
    private String cover;

    @DatabaseField(columnName = FIELD_CATEGORY_TAG_JSON)
    private String categoryTagJson;


    /**
     * Filled from JSON only; with no column, a product read from the database has this list null,
     * while getCategoryTagList works from the stored JSON text instead.
     */
    @SerializedName(JSON_TAG_LIST)
    private List<CategoryTag> tagList;

    /**
     * JSON-only like tagList, so it is null on products loaded from the database.
     */
    @SerializedName(JSON_RECOMMEND_LIST)
    private List<Recommend> recommendList;

    /**
     * functionId, functionType and productListId come from JSON only and are carried through the
     * parcel but are not stored as columns.
     */
    @SerializedName(JSON_FUNCTION_ID)
    private String functionId;

    @SerializedName(JSON_FUNCTION_TYPE)
    private String functionType;

    @SerializedName(JSON_PRODUCT_LIST_ID)
    private String productListId;

    /**
     * The trial audio URL is both filled from JSON and stored, so it survives a database round
     * trip.
     */
    @SerializedName(JSON_TRIAL_FILE)
    @DatabaseField(columnName = FIELD_TRIAL_FILE)
    private String trialMP3Url;

    /**
     * JSON-only list; after unparcelling it is always a non-null list because the Parcel
     * constructor allocates it before reading.
     */
    @SerializedName(JSON_MUSIC_SCORE)
    private List<MusicScore> musicScores;

    /**
     * Kept as a double because the server value can carry a fraction; toString prints it with
     * Java's double formatting.
     */
    @SerializedName(JSON_FILE_SIZE)
    @DatabaseField(columnName = FIELD_FILE_SIZE)
    private double fileSize;

    @SerializedName(JSON_SELL_STATUS)
    @DatabaseField(columnName = FIELD_SELL_STATUS)
    private String sellStatus;

    /**
     * vieweds and favoriteds are counters from the server stored as ints; a JSON value too large
     * for int makes Gson fail the parse.
     */
    @SerializedName(JSON_VIEWS)
    @DatabaseField(columnName = FIELD_VIEWS)
    private int vieweds;

    @SerializedName(JSON_FAVORIATES)
    @DatabaseField(columnName = FIELD_FAVORIATES)
    private int favoriteds;

    @SerializedName(JSON_FAVORIATED_DATE)
    @DatabaseField(columnName = FIELD_FAVORIATED_DATE)
    private String favoriteDate;//1494471796

    /**
     * Compared by isOnSale and showExamLabel; an empty or null value makes both return false.
     */
    @SerializedName(JSON_MARKETING_LABEL_ID)
    @DatabaseField(columnName = FIELD_MARKETING_LABEL_ID)
    private String marketingLabelId;

    @SerializedName(JSON_CREDIT)
    @DatabaseField(columnName = FIELD_CREDIT)
    private int credit;

    /**
     * price is a double while priceLabel holds the display text, so both are kept and neither is
     * derived from the other here.
     */
    @SerializedName(JSON_PRICE)
    @DatabaseField(columnName = FIELD_PRICE)
    private double price;

    @SerializedName(JSON_PRICE_LABEL)
    @DatabaseField(columnName = FIELD_PRICE_LABEL)
    private String priceLabel;

    @SerializedName(JSON_APPLE_IAP_ID)
    @DatabaseField(columnName = FIELD_APPLE_IAP_ID)
    private String appleIAPId;

    @SerializedName(JSON_MODIFY_DATE)
    @DatabaseField(columnName = FIELD_MODIFY_DATE)
    private String modifyDate;

    @SerializedName(JSON_PUBLISH_DATE)
    @DatabaseField(columnName = FIELD_PUBLISH_DATE)
    private String pubDate;//1494471796

    @SerializedName(JSON_SHARE_URL)
    @DatabaseField(columnName = FIELD_SHARE_URL)
    private String shareUrl;

    @SerializedName(JSON_TITLE)
    @DatabaseField(columnName = FIELD_TITLE)
    private String title;

    @SerializedName(JSON_SUB_TITLE)
    @DatabaseField(columnName = FIELD_SUB_TITLE)
    private String subTitle;

    @SerializedName(JSON_DESCRIPTION)
    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String description;

    @SerializedName(JSON_GENRE)
    @DatabaseField(columnName = FIELD_GENRE)
    private String genre;

    @SerializedName(JSON_COMPOSER_NAME)
    @DatabaseField(columnName = FIELD_COMPOSER_NAME)
    private String composerName;

    @SerializedName(JSON_SOLO)
    @DatabaseField(columnName = FIELD_SOLO)
    private String solo;

    @SerializedName(JSON_ACC)
    @DatabaseField(columnName = FIELD_ACC)
    private String acc;

    /**
     * Comma-separated category id string split by getCategoryIdsArray.
     */
    @SerializedName(JSON_CATEGORY_IDS)
    @DatabaseField(columnName = FIELD_CATEGORY_IDS)
    private String categoryIds;

    @SerializedName(JSON_CATEGORY)
    @DatabaseField(columnName = FIELD_CATEGORY)
    private String category;

    @SerializedName(JSON_MUSIC_STYLE)
    @DatabaseField(columnName = FIELD_MUSIC_STYLE)
    private String musicStyle;

    @SerializedName(JSON_MUSIC_KIND)
    @DatabaseField(columnName = FIELD_MUSIC_KIND)
    private String musicKind;

    /**
     * Parsed from JSON and written to the parcel through writeParcelable, but with no column it is
     * null on products read from the database.
     */
    @SerializedName(JSON_MUSIC_FILES)
    private MusicFiles musicFiles;

    @SerializedName(JSON_PLAY_TYPE)
    @DatabaseField(columnName = FIELD_PLAY_TYPE)
    private String playType;

    @SerializedName(JSON_BPM)
    @DatabaseField(columnName = FIELD_BPM)
    private String bpm;

    /**
     * Holds the ExamLevel JSON array as text; isExam only checks that it is non-empty, while the
     * exam getters parse it and read the first object.
     */
    @SerializedName(JSON_EXAM_LV_JSON)
    @DatabaseField(columnName = FIELD_EXAM_LV_JSON)
    private String examLvJson;


    @SerializedName(JSON_LEVEL)
    @DatabaseField(columnName = FIELD_LEVEL)
    private String level;

    @SerializedName(JSON_HAVE_SOLO)
    @DatabaseField(columnName = FIELD_HAVE_SOLO)
    private String haveSolo;

    @SerializedName(JSON_HAVE_CLICK)
    @DatabaseField(columnName = FIELD_HAVE_CLICK)
    private String haveClick;

    @SerializedName(JSON_PUBLISHERS)
    @DatabaseField(columnName = FIELD_PUBLISHERS)
    private String publishers;

    /**
     * A string rather than an int, so a value such as "" or null counts as zero in getSinglesSize
     * while a non-numeric value makes parseInt throw NumberFormatException there.
     */
    @SerializedName(JSON_ID_NUMBERS)
    @DatabaseField(columnName = FIELD_ID_NUMBERS)
    private String singleCount;

    /**
     * getSingleIdsArray and getSinglesSize both read this string, so it must use "," as the
     * separator.
     */
    @SerializedName(JSON_SINGLE_IDS)
    @DatabaseField(columnName = FIELD_SINGLE_IDS)
    private String singleIds;

    /**
     * Nested products of the same type; they are parcelled recursively through writeList and
     * rebuilt with this class's loader.
     */
    @SerializedName(JSON_SINGLE_PRODUCT)
    private List<ProductV3> singles;

    @SerializedName(JSON_ITEM_LEVEL)
    @DatabaseField(columnName = FIELD_ITEM_LEVEL)
    private String itemLevel;

    @SerializedName(JSON_ITEM_SOLO)
    @DatabaseField(columnName = FIELD_ITEM_SOLO)
    private String itemSolo;

    /**
     * soloIcon and accIcon are columns with no JSON key, so they are only set through their
     * setters.
     */
    @DatabaseField(columnName = FIELD_SOLO_ICON)
    private String soloIcon;

    @SerializedName(JSON_ITEM_ACC)
    @DatabaseField(columnName = FIELD_ITEM_ACC)
    private String itemAcc;

    @DatabaseField(columnName = FIELD_ACC_ICON)
    private String accIcon;

    @SerializedName(JSON_ITEM_BPM)
    @DatabaseField(columnName = FIELD_ITEM_BPM)
    private String itemBpm;

    @SerializedName(JSON_PURCHASE_DATE)
    @DatabaseField(columnName = FIELD_PURCHASE_DATE)
    private String purchaseDate;

    /**
     * favorited, status, selected, downloadedSinglesCount and needToRedownload are local columns
     * with no JSON key; a product freshly parsed by Gson has them at false or 0, which for status
     * is PRODUCT_STATUS_IN_STORE.
     */
    @DatabaseField(columnName = FIELD_FAVORIATED)
    private boolean favorited;

    @DatabaseField(columnName = FIELD_STATUS)
    private int status;

    @DatabaseField(columnName = FIELD_SELECTED)
    private boolean selected;

    /**
     * getProgressPercent divides this count by getSinglesSize to report package progress.
     */
    @DatabaseField(columnName = FIELD_DOWNLOADED_SINGLES)
    private int downloadedSinglesCount;

    @DatabaseField(columnName = FIELD_NEED_REDOWNLOAD)
    private boolean needToRedownload;

    @SerializedName(JSON_LYRICIST_NAME)
    @DatabaseField(columnName = FIELD_LYRICIST_NAME)
    private String lyricistName;

    @SerializedName(JSON_SINGER_NAME)
    @DatabaseField(columnName = FIELD_SINGER_NAME)
    private String singerName;

    @SerializedName(JSON_ORIGINAL_PUBLISHING)
    @DatabaseField(columnName = FIELD_ORIGINAL_PUBLISHING)
    private String originalPublishingName;

    /**
     * Filled from the IsOwn key; isOwn treats exactly "1" as owned and anything else, including
     * null, as not owned.
     */
    @SerializedName(JSON_IS_OWN)
    @DatabaseField(columnName = FIELD_USERS)
    private String users;//0 1

    /**
     * Must be "1" for isInSubscription to look at subscribeExpireDate at all.
     */
    @SerializedName(JSON_USER_SUBSCRIBED)
    @DatabaseField(columnName = FIELD_USER_SUBSCRIBED)
    private String userSubscribed;//0 1

    /**
     * Converted by GartetorUtils.dateConvertToDateTimeLong in isInSubscription; an empty value
     * leaves the expiry at 0, which counts as not subscribed.
     */
    @SerializedName(JSON_SUBSCRIBE_EXPIRE_DATE)
    @DatabaseField(columnName = FIELD_SUBSCRIBE_EXPIRE_DATE)
    private String subscribeExpireDate;//""

    /**
     * isVIPProduct returns true only for the exact string "1".
     */
    @SerializedName(JSON_VIP_PRODUCT)
    @DatabaseField(columnName = FIELD_VIP_PRODUCT)
    private String vipProduct;//0 1

    @SerializedName(JSON_SUB_PUBLISHING)
    @DatabaseField(columnName = FIELD_SUB_PUBLISHING)
    private String subPublishingName;

    /**
     * The trace fields copy product data under separate JSON keys and columns, so they can differ
     * from productId, productType, title, credit and genre.
     */
    @SerializedName(JSON_GIO_PRODUCT_ID)
    @DatabaseField(columnName = FIELD_TRA_PROD_ID)
    private String productId4Trace;

    @SerializedName(JSON_GIO_PRODUCT_TYPE)
    @DatabaseField(columnName = FIELD_TRA_PROD_TYPE)
    private String productType4Trace;

    @SerializedName(JSON_GIO_TITLE)
    @DatabaseField(columnName = FIELD_TRA_TITLE)
    private String title4Trace;

    @SerializedName(JSON_GIO_CREDIT)
    @DatabaseField(columnName = FIELD_TRA_CREDIT)
    private int credit4Trace;

    @SerializedName(JSON_GIO_SOLO)
    @DatabaseField(columnName = FIELD_TRA_SOLO_INSTRUMENT)
    private String soloInstrument4Trace;

    @SerializedName(JSON_GIO_GENRE)
    @DatabaseField(columnName = FIELD_TRA_GENRE)
    private String genre4Trace;

    /**
     * JSON-only; it has no column, so products loaded from the database have it null.
     */
    @SerializedName(JSON_SECTION_NAME)
    private String sectionName;

    /**
     * Neither a JSON key nor a column; only the setter fills it, and getProductCategoryList wraps
     * each entry.
     */
    private List<UserInterest> userInterests;

    // 下载组曲部分单曲所用字段
    private double downloadingSize;
    /**
     * downloadingPosition divided by downloadingSize gives a single's percentage in
     * getProgressPercent; both stay in memory and the parcel and are never stored as columns.
     */
    private double downloadingPosition;
    /**
     * dealerId is only set through its setter and travels through the parcel, with no JSON key or
     * column.
     */
    private String dealerId;

    /**
     * orderHashCode is in memory only; it is parcelled and printed by toString but never stored.
     */
    private long orderHashCode;

    /**
     * Returns the progress field as last set, which is separate from getProgressPercent; nothing
     * here derives one from the other.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * progress is not written to the parcel, so an unparcelled copy always starts with 0 here.
     */
    private int progress;

    public List<Recommend> getRecommendList() {
        return recommendList;
    }

    public void setRecommendList(List<Recommend>recommendList) {
        this.recommendList = recommendList;
    }

    /**
     * ORMLite needs a no-argument constructor to build rows it reads, and Gson can use it when
     * creating instances.
     */
    public ProductV3() {
        super();
    }

    /**
     * Parses the stored categoryTagJson on every call through CategoryTag.fromJson, so it reflects
     * the database column rather than the JSON-only tagList.
     */
    public List<CategoryTag> getCategoryTagList(){
        return CategoryTag.fromJson(getCategoryTagJson());
    }

    public String getCategoryTagJson() {
        return categoryTagJson;
    }

    public void setCategoryTagJson(String categoryTagJson) {
        this.categoryTagJson = categoryTagJson;
    }

    /**
     * The literal is the receiver of equals, so a null users value returns false instead of
     * throwing.
     */
    public boolean isOwn(){
        return "1".equals(users);
    }

    /**
     * A subscription counts only when the flag is "1" and the converted expiry is both positive
     * and later than now; for example, flag "1" with an empty expiry date gives expire 0 and
     * returns false.
     */
    public boolean isInSubscription(Context context){
        // TextUtils.equals accepts null, so a missing flag simply fails the check.
        boolean mark = TextUtils.equals(getUserSubscribed(), "1");
        if(!mark){
            return false;
        }
        // Starting from 0 means any path that skips conversion ends in the "expire > 0" test
        // failing.
        long expire = 0L;
        if(!TextUtils.isEmpty(getSubscribeExpireDate())){
            // The converted value is compared with System.currentTimeMillis below, so it is used
            // as epoch milliseconds.
            expire = GartetorUtils.dateConvertToDateTimeLong(context, getSubscribeExpireDate());
        }
        // The first test rejects zero or negative results from the conversion before the time
        // check.
        return expire > 0 && expire > System.currentTimeMillis();
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public String getUsers() {
        return users;
    }

    public String getUserSubscribed() {
        return userSubscribed;
    }

    public void setUserSubscribed(String userSubscribed) {
        this.userSubscribed = userSubscribed;
    }

    public String getSubscribeExpireDate() {
        return subscribeExpireDate;
    }

    public void setSubscribeExpireDate(String subscribeExpireDate) {
        this.subscribeExpireDate = subscribeExpireDate;
    }

    public List<CategoryTag> getTagList() {
        return tagList;
    }

    public void setTagList(List<CategoryTag> tagList) {
        this.tagList = tagList;
    }

    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public String getProductListId() {
        return productListId;
    }

    public void setProductListId(String productListId) {
        this.productListId = productListId;
    }

    public long getOrderHashCode() {
        return orderHashCode;
    }

    public void setOrderHashCode(long orderHashCode) {
        this.orderHashCode = orderHashCode;
    }

    /**
     * TextUtils.isEmpty guards the equals call, so a null label returns false; for example, label
     * "1" returns true and label "3" returns false.
     */
    public boolean isOnSale(){
        return !TextUtils.isEmpty(marketingLabelId) && marketingLabelId.equals(M_LAB_ON_SALE);
    }

    /**
     * Same check as isOnSale but against M_LAB_EXAM, so a product whose label is "4" shows the
     * label even if examLvJson is empty.
     */
    public boolean showExamLabel(){
        return !TextUtils.isEmpty(marketingLabelId) && marketingLabelId.equals(M_LAB_EXAM);
    }

    public List<ProductV3> getSingles() {
        return singles;
    }

    public void setSingles(List<ProductV3> singles) {
        this.singles = singles;
    }

    /**
     * Returns null for a null or empty string, otherwise splits on ","; for example, "12,34" gives
     * {"12", "34"}, while trailing commas are dropped by String.split and spaces around ids are
     * kept.
     */
    public String[] getSingleIdsArray(){
        if(!TextUtils.isEmpty(getSingleIds())){
            return getSingleIds().split(",");
        }
        return null;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the split array, so callers cannot add or
     * remove ids; the result is null when the string is empty.
     */
    public List<String> getSingleIdsList(){
        String[] arrays = getSingleIdsArray();
        return arrays != null ? Arrays.asList(arrays) : null;
    }

    /**
     * Same splitting rules as getSingleIdsArray, applied to categoryIds.
     */
    public String[] getCategoryIdsArray(){
        if(!TextUtils.isEmpty(getCategoryIds())){
            return getCategoryIds().split(",");
        }
        return null;
    }

    /**
     * Null when categoryIds is empty; otherwise a fixed-size list from Arrays.asList.
     */
    public List<String> getCategoryIdsList(){
        String[] arrays = getCategoryIdsArray();
        return arrays != null ? Arrays.asList(arrays) : null;
    }

    public List<UserInterest> getUserInterests() {
        return userInterests;
    }

    public void setUserInterests(List<UserInterest> userInterests) {
        this.userInterests = userInterests;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * TextUtils.equals is null-safe, so a product with no type is neither single nor package.
     */
    public boolean isSingle() {
        return TextUtils.equals(getProductType(), TYPE_SINGLE);
    }

    public boolean isPackage(){
        return TextUtils.equals(getProductType(), TYPE_PACKAGE);
    }

    /**
     * Singles report downloadingPosition over downloadingSize and packages report downloaded
     * singles over getSinglesSize, both times 100 and cut to an int; -1 means the type is unknown
     * or the divisor is zero.
     */
    public int getProgressPercent() {
        if(isSingle()){
            if(downloadingSize > 0){
                // The cast truncates toward zero; for example, position 2.5 and size 10 give 25,
                // and position 9.99 with size 10 gives 99.
                return (int) (downloadingPosition / downloadingSize * 100);
            }
        } else if(isPackage()){
            // getSinglesSize may throw NumberFormatException if singleCount is not numeric.
            int singleSize = getSinglesSize();
            if(singleSize > 0){
                // The double cast avoids integer division; with 3 downloaded out of 4, 3/4 in ints
                // would be 0 but 0.75 * 100 gives 75.
                return (int) (getDownloadedSinglesCount() / (double) singleSize * 100);
            }
        }
        return -1;
    }

    public int getDownloadedSinglesCount() {
        return downloadedSinglesCount;
    }

    public void setDownloadedSinglesCount(int downloadedSinglesCount) {
        this.downloadedSinglesCount = downloadedSinglesCount;
    }

    public boolean isNeedToRedownload() {
        return needToRedownload;
    }

    public void setNeedToRedownload(boolean needToRedownload) {
        this.needToRedownload = needToRedownload;
    }

    /**
     * Prefers the parsed singleCount and falls back to the number of comma-separated ids when the
     * count is missing or "0"; for example, count "" with ids "a,b,c" gives 3, and count "5" with
     * any ids gives 5.
     */
    public int getSinglesSize() {
        // Integer.parseInt throws NumberFormatException for text such as "5 " or "x", and the
        // exception propagates to the caller.
        int count = TextUtils.isEmpty(singleCount)? 0 : Integer.parseInt(singleCount);
        // Only a zero count triggers the fallback, so a negative parsed count is returned as is.
        if(count == 0 && !TextUtils.isEmpty(getSingleIds())){
            count =
                    getSingleIdsArray().length;
        }
        return count;
    }

    /**
     * Builds a fresh list on each call, one ProductCategory per interest; it returns an empty
     * list, never null, when no interests were set.
     */
    public List<ProductCategory> getProductCategoryList() {
        List<ProductCategory> categories = new ArrayList<>();
        if(userInterests != null){
            for(UserInterest interest : userInterests){
                categories.add(new ProductCategory(interest));
            }
        }
        return categories;
    }

    public MusicFiles getMusicFiles() {
        return musicFiles;
    }

    public void setMusicFiles(MusicFiles musicFiles) {
        this.musicFiles = musicFiles;
    }

    public List<MusicScore> getMusicScores() {
        return musicScores;
    }

    public void setMusicScores(List<MusicScore> musicScores) {
        this.musicScores = musicScores;
    }

    public String getComposerName() {
        return composerName;
    }

    public void setComposerName(String composerName) {
        this.composerName = composerName;
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public void setPriceLabel(String priceLabel) {
        this.priceLabel = priceLabel;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public int getFavoriteds() {
        return favoriteds;
    }

    public void setFavoriteds(int favoriteds) {
        this.favoriteds = favoriteds;
    }

    public int getVieweds() {
        return vieweds;
    }

    public void setVieweds(int vieweds) {
        this.vieweds = vieweds;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public String getPublishers() {
        return publishers;
    }

    public void setPublishers(String publishers) {
        this.publishers = publishers;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getBpm() {
        return bpm;
    }

    public void setBpm(String bpm) {
        this.bpm = bpm;
    }

    public String getAcc() {
        return acc;
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }

    public String getAppleIAPId() {
        return appleIAPId;
    }

    public void setAppleIAPId(String appleIAPId) {
        this.appleIAPId = appleIAPId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getHaveClick() {
        return haveClick;
    }

    public void setHaveClick(String haveClick) {
        this.haveClick = haveClick;
    }

    public String getHaveSolo() {
        return haveSolo;
    }

    public void setHaveSolo(String haveSolo) {
        this.haveSolo = haveSolo;
    }

    public String getItemAcc() {
        return itemAcc;
    }

    public void setItemAcc(String itemAcc) {
        this.itemAcc = itemAcc;
    }

    public String getItemBpm() {
        return itemBpm;
    }

    public void setItemBpm(String itemBpm) {
        this.itemBpm = itemBpm;
    }

    public String getItemLevel() {
        return itemLevel;
    }

    public void setItemLevel(String itemLevel) {
        this.itemLevel = itemLevel;
    }

    public String getItemSolo() {
        return itemSolo;
    }

    /**
     * Unlike getSingleIdsArray this returns an empty array instead of null for a missing value, so
     * callers can loop without a null check.
     */
    public String[] getItemSoloArray(){
        if(TextUtils.isEmpty(getItemSolo())){
            return new String[]{};
        }
        return getItemSolo().split(",");
    }

    public void setItemSolo(String itemSolo) {
        this.itemSolo = itemSolo;
    }

    public String getMarketingLabelId() {
        return marketingLabelId;
    }

    public void setMarketingLabelId(String marketingLabelId) {
        this.marketingLabelId = marketingLabelId;
    }

    public String getMusicKind() {
        return musicKind;
    }

    public void setMusicKind(String musicKind) {
        this.musicKind = musicKind;
    }

    public String getMusicStyle() {
        return musicStyle;
    }

    public void setMusicStyle(String musicStyle) {
        this.musicStyle = musicStyle;
    }

    public String getPlayType() {
        return playType;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getSellStatus() {
        return sellStatus;
    }

    public void setSellStatus(String sellStatus) {
        this.sellStatus = sellStatus;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getSingleCount() {
        return singleCount;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public double getDownloadingPosition() {
        return downloadingPosition;
    }

    public void setDownloadingPosition(double downloadingPosition) {
        this.downloadingPosition = downloadingPosition;
    }

    public double getDownloadingSize() {
        return downloadingSize;
    }

    public void setDownloadingSize(double downloadingSize) {
        this.downloadingSize = downloadingSize;
    }

    public void setSingleCount(String singleCount) {
        this.singleCount = singleCount;
    }

    public String getSingleIds() {
        return singleIds;
    }

    public void setSingleIds(String singleIds) {
        this.singleIds = singleIds;
    }

    public String getSolo() {
        return solo;
    }

    public void setSolo(String solo) {
        this.solo = solo;
    }

    public String getTrialMP3Url() {
        return trialMP3Url;
    }

    public void setTrialMP3Url(String trialMP3Url) {
        this.trialMP3Url = trialMP3Url;
    }

    public String getFavoriteDate() {
        return favoriteDate;
    }

    public void setFavoriteDate(String favoriteDate) {
        this.favoriteDate = favoriteDate;
    }

    public String getAccIcon() {
        return accIcon;
    }

    public void setAccIcon(String accIcon) {
        this.accIcon = accIcon;
    }

    public String getSoloIcon() {
        return soloIcon;
    }

    public void setSoloIcon(String soloIcon) {
        this.soloIcon = soloIcon;
    }

    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }

    public String getLyricistName() {
        return lyricistName;
    }

    public void setLyricistName(String lyricistName) {
        this.lyricistName = lyricistName;
    }

    public String getOriginalPublishingName() {
        return originalPublishingName;
    }

    public void setOriginalPublishingName(String originalPublishingName) {
        this.originalPublishingName = originalPublishingName;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public String getSubPublishingName() {
        return subPublishingName;
    }

    public void setSubPublishingName(String subPublishingName) {
        this.subPublishingName = subPublishingName;
    }

    public int getCredit4Trace() {
        return credit4Trace;
    }

    public void setCredit4Trace(int credit4Trace) {
        this.credit4Trace = credit4Trace;
    }

    public String getGenre4Trace() {
        return genre4Trace;
    }

    public void setGenre4Trace(String genre4Trace) {
        this.genre4Trace = genre4Trace;
    }

    public String getProductId4Trace() {
        return productId4Trace;
    }

    public void setProductId4Trace(String productId4Trace) {
        this.productId4Trace = productId4Trace;
    }

    public String getProductType4Trace() {
        return productType4Trace;
    }

    public void setProductType4Trace(String productType4Trace) {
        this.productType4Trace = productType4Trace;
    }

    public String getSoloInstrument4Trace() {
        return soloInstrument4Trace;
    }

    public void setSoloInstrument4Trace(String soloInstrument4Trace) {
        this.soloInstrument4Trace = soloInstrument4Trace;
    }

    public String getTitle4Trace() {
        return title4Trace;
    }

    public void setTitle4Trace(String title4Trace) {
        this.title4Trace = title4Trace;
    }

    /**
     * Only checks that the exam JSON text is non-empty; it does not check that it parses or holds
     * any entries.
     */
    public boolean isExam() {
        return !TextUtils.isEmpty(getExamLvJson());
    }

    public String getExamLvJson() {
        return examLvJson;
    }

    /**
     * Reads "ExamID" from the first object of the exam JSON array; a null field returns null
     * without parsing, and malformed text, an empty array or a missing key all end with null,
     * because JSONException is caught.
     */
    public String getExamId(){
        if(examLvJson == null){
            return null;
        }
        String id = null;
        try {
            JSONArray array = new JSONArray(examLvJson);
            if (array.length() > 0) {
                // The cast expects a JSON string; a numeric ExamID makes the cast throw
                // ClassCastException, which the catch below does not handle.
                id = (String) array.getJSONObject(0).get("ExamID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Same flow as getExamId but reads "LevelID" from the first array element; only the first
     * element is ever used.
     */
    public String getExamLevel(){
        if(examLvJson == null){
            return null;
        }
        String level = null;
        try {
            JSONArray array = new JSONArray(examLvJson);
            if (array.length() > 0) {
                level = (String) array.getJSONObject(0).get("LevelID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return level;
    }

    /**
     * Same flow as getExamId but reads "StoreID"; an empty string is not null, so it reaches the
     * JSONArray parse, which throws and leads to null.
     */
    public String getExamStore(){
        if(examLvJson == null){
            return null;
        }
        String store = null;
        try {
            JSONArray array = new JSONArray(examLvJson);
            if (array.length() > 0) {
                store = (String) array.getJSONObject(0).get("StoreID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return store;
    }

    public void setExamLvJson(String examLvJson) {
        this.examLvJson = examLvJson;
    }

    /**
     * Compares with the literal "1" first, so a null vipProduct returns false.
     */
    public boolean isVIPProduct(){
        return "1".equals(getVipProduct());
    }

    public String getVipProduct() {
        return vipProduct;
    }

    public void setVipProduct(String vipProduct) {
        this.vipProduct = vipProduct;
    }

    public String getDealerId() {
        return dealerId;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    /**
     * Prints a subset of the fields; for example sellStatus, subTitle, the ownership and
     * subscription flags, the trace fields and selected are left out, so two products can print
     * alike while differing there.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ProductV3{");
        sb.append("acc='").append(acc).append('\'');
        sb.append(", productId='").append(productId).append('\'');
        sb.append(", productType='").append(productType).append('\'');
        sb.append(", cover='").append(cover).append('\'');
        sb.append(", trialMP3Url='").append(trialMP3Url).append('\'');
        sb.append(", musicScores=").append(musicScores);
        sb.append(", fileSize=").append(fileSize);
        sb.append(", vieweds=").append(vieweds);
        sb.append(", favoriteds=").append(favoriteds);
        sb.append(", favoriteDate='").append(favoriteDate).append('\'');
        sb.append(", marketingLabelId='").append(marketingLabelId).append('\'');
        sb.append(", credit=").append(credit);
        sb.append(", price=").append(price);
        sb.append(", priceLabel='").append(priceLabel).append('\'');
        sb.append(", modifyDate='").append(modifyDate).append('\'');
        sb.append(", pubDate='").append(pubDate).append('\'');
        sb.append(", shareUrl='").append(shareUrl).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", genre='").append(genre).append('\'');
        sb.append(", composerName='").append(composerName).append('\'');
        sb.append(", solo='").append(solo).append('\'');
        sb.append(", categoryIds='").append(categoryIds).append('\'');
        sb.append(", category='").append(category).append('\'');
        sb.append(", musicStyle='").append(musicStyle).append('\'');
        sb.append(", musicKind='").append(musicKind).append('\'');
        sb.append(", playType='").append(playType).append('\'');
        sb.append(", bpm='").append(bpm).append('\'');
        sb.append(", level='").append(level).append('\'');
        sb.append(", haveSolo='").append(haveSolo).append('\'');
        sb.append(", haveClick='").append(haveClick).append('\'');
        sb.append(", publishers='").append(publishers).append('\'');
        sb.append(", singleCount='").append(singleCount).append('\'');
        sb.append(", singleIds='").append(singleIds).append('\'');
        sb.append(", itemLevel='").append(itemLevel).append('\'');
        sb.append(", itemSolo='").append(itemSolo).append('\'');
        sb.append(", soloIcon='").append(soloIcon).append('\'');
        sb.append(", itemAcc='").append(itemAcc).append('\'');
        sb.append(", accIcon='").append(accIcon).append('\'');
        sb.append(", itemBpm='").append(itemBpm).append('\'');
        sb.append(", purchaseDate='").append(purchaseDate).append('\'');
        sb.append(", favorited=").append(favorited);
        sb.append(", status=").append(status);
        sb.append(", downloadedSinglesCount=").append(downloadedSinglesCount);
        sb.append(", needToRedownload=").append(needToRedownload);
        sb.append(", lyricistName='").append(lyricistName).append('\'');
        sb.append(", singerName='").append(singerName).append('\'');
        sb.append(", originalPublishingName='").append(originalPublishingName).append('\'');
        sb.append(", subPublishingName='").append(subPublishingName).append('\'');
        sb.append(", musicFiles=").append(musicFiles);
        sb.append(", singles=").append(singles);
        sb.append(", downloadingSize=").append(downloadingSize);
        sb.append(", downloadingPosition=").append(downloadingPosition);
        sb.append(", orderHashCode=").append(orderHashCode);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values carry file descriptors.
        return 0;
    }

    /**
     * Writes every field in a fixed order that the Parcel constructor must read back in the same
     * order with the same types; packageProductIdList, mAlbumId and progress are not written, so
     * they are lost after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.productType);
        dest.writeString(this.cover);
        dest.writeString(this.categoryTagJson);
        // writeList writes each element with its type so the reader can rebuild it; the element
        // classes must themselves be parcelable or otherwise supported by Parcel.
        dest.writeList(this.tagList);
        dest.writeString(this.functionId);
        dest.writeString(this.functionType);
        dest.writeString(this.productListId);
        dest.writeString(this.trialMP3Url);
        dest.writeList(this.musicScores);
        dest.writeDouble(this.fileSize);
        dest.writeString(this.sellStatus);
        dest.writeInt(this.vieweds);
        dest.writeInt(this.favoriteds);
        dest.writeString(this.favoriteDate);
        dest.writeString(this.marketingLabelId);
        dest.writeInt(this.credit);
        dest.writeDouble(this.price);
        dest.writeString(this.priceLabel);
        dest.writeString(this.appleIAPId);
        dest.writeString(this.modifyDate);
        dest.writeString(this.pubDate);
        dest.writeString(this.shareUrl);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.description);
        dest.writeString(this.genre);
        dest.writeString(this.composerName);
        dest.writeString(this.solo);
        dest.writeString(this.acc);
        dest.writeString(this.categoryIds);
        dest.writeString(this.category);
        dest.writeString(this.musicStyle);
        dest.writeString(this.musicKind);
        // writeParcelable records a null marker for a null musicFiles, so readParcelable returns
        // null for it.
        dest.writeParcelable(this.musicFiles, flags);
        dest.writeString(this.playType);
        dest.writeString(this.bpm);
        dest.writeString(this.examLvJson);
        dest.writeString(this.level);
        dest.writeString(this.haveSolo);
        dest.writeString(this.haveClick);
        dest.writeString(this.publishers);
        dest.writeString(this.singleCount);
        dest.writeString(this.singleIds);
        // Nested singles are written through this same method, so each single's full field set is
        // included in the parcel.
        dest.writeList(this.singles);
        dest.writeString(this.itemLevel);
        dest.writeString(this.itemSolo);
        dest.writeString(this.soloIcon);
        dest.writeString(this.itemAcc);
        dest.writeString(this.accIcon);
        dest.writeString(this.itemBpm);
        dest.writeString(this.purchaseDate);
        // Booleans are stored as a byte of 1 or 0 and read back with a non-zero test.
        dest.writeByte(this.favorited ? (byte) 1 : (byte) 0);
        dest.writeInt(this.status);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.downloadedSinglesCount);
        dest.writeByte(this.needToRedownload ? (byte) 1 : (byte) 0);
        dest.writeString(this.lyricistName);
        dest.writeString(this.singerName);
        dest.writeString(this.originalPublishingName);
        dest.writeString(this.users);
        dest.writeString(this.userSubscribed);
        dest.writeString(this.subscribeExpireDate);
        dest.writeString(this.vipProduct);
        dest.writeString(this.subPublishingName);
        dest.writeString(this.productId4Trace);
        dest.writeString(this.productType4Trace);
        dest.writeString(this.title4Trace);
        dest.writeInt(this.credit4Trace);
        dest.writeString(this.soloInstrument4Trace);
        dest.writeString(this.genre4Trace);
        dest.writeString(this.sectionName);
        // userInterests is written near the end; adding a field before it means changing the read
        // order in the constructor at the same spot.
        dest.writeList(this.userInterests);
        dest.writeDouble(this.downloadingSize);
        dest.writeDouble(this.downloadingPosition);
        dest.writeString(this.dealerId);
        dest.writeLong(this.orderHashCode);
    }

    /**
     * Mirrors writeToParcel step by step; each list is allocated before readList fills it, so a
     * list that was null when written comes back as an empty list rather than null.
     */
    protected ProductV3(Parcel in) {
        this.productId = in.readString();
        this.productType = in.readString();
        this.cover = in.readString();
        this.categoryTagJson = in.readString();
        this.tagList = new ArrayList<CategoryTag>();
        // readList appends into the given list and needs the element class loader to rebuild
        // CategoryTag objects.
        in.readList(this.tagList, CategoryTag.class.getClassLoader());
        this.functionId = in.readString();
        this.functionType = in.readString();
        this.productListId = in.readString();
        this.trialMP3Url = in.readString();
        this.musicScores = new ArrayList<MusicScore>();
        in.readList(this.musicScores, MusicScore.class.getClassLoader());
        this.fileSize = in.readDouble();
        this.sellStatus = in.readString();
        this.vieweds = in.readInt();
        this.favoriteds = in.readInt();
        this.favoriteDate = in.readString();
        this.marketingLabelId = in.readString();
        this.credit = in.readInt();
        this.price = in.readDouble();
        this.priceLabel = in.readString();
        this.appleIAPId = in.readString();
        this.modifyDate = in.readString();
        this.pubDate = in.readString();
        this.shareUrl = in.readString();
        this.title = in.readString();
        this.subTitle = in.readString();
        this.description = in.readString();
        this.genre = in.readString();
        this.composerName = in.readString();
        this.solo = in.readString();
        this.acc = in.readString();
        this.categoryIds = in.readString();
        this.category = in.readString();
        this.musicStyle = in.readString();
        this.musicKind = in.readString();
        // Uses the MusicFiles class loader so the parcelled object can be recreated.
        this.musicFiles = in.readParcelable(MusicFiles.class.getClassLoader());
        this.playType = in.readString();
        this.bpm = in.readString();
        this.examLvJson = in.readString();
        this.level = in.readString();
        this.haveSolo = in.readString();
        this.haveClick = in.readString();
        this.publishers = in.readString();
        this.singleCount = in.readString();
        this.singleIds = in.readString();
        this.singles = new ArrayList<ProductV3>();
        // Passes this class's own loader so nested ProductV3 singles are rebuilt through CREATOR.
        in.readList(this.singles, ProductV3.class.getClassLoader());
        this.itemLevel = in.readString();
        this.itemSolo = in.readString();
        this.soloIcon = in.readString();
        this.itemAcc = in.readString();
        this.accIcon = in.readString();
        this.itemBpm = in.readString();
        this.purchaseDate = in.readString();
        // Any non-zero byte counts as true, matching the 1 or 0 written for favorited.
        this.favorited = in.readByte() != 0;
        this.status = in.readInt();
        this.selected = in.readByte() != 0;
        this.downloadedSinglesCount = in.readInt();
        this.needToRedownload = in.readByte() != 0;
        this.lyricistName = in.readString();
        this.singerName = in.readString();
        this.originalPublishingName = in.readString();
        this.users = in.readString();
        this.userSubscribed = in.readString();
        this.subscribeExpireDate = in.readString();
        this.vipProduct = in.readString();
        this.subPublishingName = in.readString();
        this.productId4Trace = in.readString();
        this.productType4Trace = in.readString();
        this.title4Trace = in.readString();
        this.credit4Trace = in.readInt();
        this.soloInstrument4Trace = in.readString();
        this.genre4Trace = in.readString();
        this.sectionName = in.readString();
        this.userInterests = new ArrayList<UserInterest>();
        in.readList(this.userInterests, UserInterest.class.getClassLoader());
        this.downloadingSize = in.readDouble();
        this.downloadingPosition = in.readDouble();
        this.dealerId = in.readString();
        this.orderHashCode = in.readLong();
    }

    /**
     * Android looks up this static CREATOR to rebuild objects from a Parcel; createFromParcel
     * delegates to the protected constructor and newArray builds typed arrays.
     */
    public static final Creator<ProductV3> CREATOR = new Creator<ProductV3>() {
        @Override
        public ProductV3 createFromParcel(Parcel source) {
            return new ProductV3(source);
        }

        @Override
        public ProductV3[] newArray(int size) {
            return new ProductV3[size];
        }
    };

    /**
     * Kept only in memory: it has no JSON key or column and is not written to the parcel.
     */
    private List<String> packageProductIdList;

    public void setPackageProductIdList(List<String> packageProductIdList) {
        this.packageProductIdList = packageProductIdList;
    }

    public List<String> getPackageProductIdList() {
        return packageProductIdList;
    }

    /**
     * Stores the id in mAlbumId, which is neither persisted nor parcelled, so it must be set again
     * on copies made through a Parcel.
     */
    public void setAlbumId(String albumId) {
        this.mAlbumId = albumId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * Declared after its accessors; like packageProductIdList it lives only in this object.
     */
    private String mAlbumId;
}
