/*
 * Holds one user's profile both as parsed from JSON and as a row of the local "user" table: Gson
 * fills fields from the keys named in @SerializedName, and ORMLite stores only the fields marked
 * @DatabaseField, under the FIELD_ column names. Many string fields carry "1"/"0" style codes that
 * the is... methods turn into booleans. Login devices and member bindings arrive as arrays but are
 * stored as JSON text columns. The convert...ToJson methods copy each array into its text column,
 * and the getters parse the text back lazily when the array is null. Interest ids are kept both as
 * a comma-separated string and as a list, and each setter can fill the other.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent the user model, contains all of the api returned data fields about a single user.
 *
 */
@DatabaseTable(tableName = GartetorUser.TABLE_NAME)
public class GartetorUser {
    /**
     * Value of the "Flag" field that isEnabled treats as enabled; any other value, null included,
     * counts as disabled.
     */
    private static final String ENABLED = "1";

    public static final String TABLE_NAME = "user";

    public static final String FIELD_COVER = "cover";
    public static final String FIELD_EMAIL_ADDRESS = "email_address";
    public static final String FIELD_BACKUP_EMAIL1 = "backup_email1";
    public static final String FIELD_MOBILE_NUM = "mobile_num";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_BIRTHDAY = "birth_day";
    public static final String FIELD_GENDER_ID = "gender_id";
    public static final String FIELD_GENDER_NAME = "gender_name";
    public static final String FIELD_NICK_NAME = "nick_name";
    public static final String FIELD_INSTRUMENT_ID = "instrument_id";
    public static final String FIELD_INSTRUMENT_NAME = "instrument_name";
    public static final String FIELD_INSTRUMENT = "instrument";
    public static final String FIELD_MOTTO = "motto";
    public static final String FIELD_SCRIBED_NEWS = "scribed_news";
    public static final String FIELD_FRIEND_PRIVACY = "friend_privacy";
    public static final String FIELD_FAVORITE_PRIVACY = "favorite_privacy";
    public static final String FIELD_MISSION_PRIVACY = "mission_privacy";
    public static final String FIELD_FRIEND_CHECK = "friend_check";
    public static final String FIELD_TOKEN_ID = "token_id";
    public static final String FIELD_HEAD_SHOT = "head_shot";
    public static final String FIELD_VIEWS = "views";
    public static final String FIELD_MEDIA_COUNT = "media_count";
    public static final String FIELD_FRIENDS_COUNT = "friends_count";
    public static final String FIELD_CREDITS = "credits";
    public static final String FIELD_INTEREST_IDS = "interest_ids";
    public static final String FIELD_FIRST_LOGIN = "first_login";
    public static final String FIELD_BONUS_ID = "bonus_id";
    public static final String FIELD_LOGIN_TYPE = "login_type";
    public static final String FIELD_MEMBER_BINDING_DATA = "member_binding_data";
    public static final String FIELD_OPEN_ID = "open_id";
    public static final String FIELD_LOGIN_DEVICES = "login_devices_data";
    public static final String FIELD_INVITATION_CODE = "invitation_code";
    /**
     * Columns for the *4Trace fields, which are stored beside the profile columns but only read
     * and written through their own getters and setters.
     */
    public static final String FIELD_TRA_CATEGORY = "trace_category";
    public static final String FIELD_TRA_COUNTRY = "trace_country";
    public static final String FIELD_TRA_CREDITS = "trace_credits";
    public static final String FIELD_TRA_LOGIN_TYPE = "trace_login_type";
    public static final String FIELD_TRA_USER_ID = "trace_user_id";
    public static final String FIELD_TRA_USER_INSTRUMENT = "trace_user_instrument";
    public static final String FIELD_TRA_SINGLE_COUNT = "trace_single_count";
    public static final String FIELD_TRA_PACKAGED_COUNT = "trace_packaged_count";
    public static final String FIELD_IS_INVITE = "is_invite";
    public static final String FIELD_IS_VIP = "is_vip";
    public static final String FIELD_VIP_EXPIRE_DATE = "vip_expire_date";


    /**
     * Only the "yes" value is read, by isInvite.
     */
    private static final String INVITE_STATUS_YES = "1";
    private static final String INVITE_STATUS_NO = "0";

    @SerializedName("Flag")
    private String enabled;

    /**
     * Neither a column nor a serialized name; getAccount derives and caches it when it is empty,
     * or setAccount sets it directly.
     */
    private String account;

    /**
     * id = true makes the member number the id column of the table, so each stored row is
     * identified by this value.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_USER_ID, id = true)
    @SerializedName("MemberNo")
    private String userId;

    @DatabaseField(columnName = GartetorUser.FIELD_EMAIL_ADDRESS)
    @SerializedName("Email")
    private String emailAddress;

    @DatabaseField(columnName = GartetorUser.FIELD_BACKUP_EMAIL1)
    @SerializedName("NewsletterEmail")
    private String backupEmail1;

    @DatabaseField(columnName = GartetorUser.FIELD_MOBILE_NUM)
    @SerializedName("Phone")
    private String mobileNumber;

    /**
     * Account id used for social logins; getAccount returns it for any login type other than the
     * mobile code, the email code or an empty type.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_OPEN_ID)
    @SerializedName("SoacilID")
    private String openId;

    @DatabaseField(columnName = GartetorUser.FIELD_LOGIN_TYPE)
    @SerializedName("LoginType")
    private String loginType;

    @DatabaseField(columnName = GartetorUser.FIELD_GENDER_ID)
    @SerializedName("Gender")
    private String gender;

    @DatabaseField(columnName = GartetorUser.FIELD_GENDER_NAME)
    @SerializedName("GenderName")
    private String genderName;

    @DatabaseField(columnName = GartetorUser.FIELD_BIRTHDAY)
    @SerializedName("BirthDay")
    private String birthday;

    @DatabaseField(columnName = GartetorUser.FIELD_NICK_NAME)
    @SerializedName("Name")
    private String nickName;

    @DatabaseField(columnName = GartetorUser.FIELD_INSTRUMENT_ID)
    @SerializedName("InsForMember")
    private String instrumentId;

    @DatabaseField(columnName = GartetorUser.FIELD_INSTRUMENT_NAME)
    @SerializedName("InsForMemberName")
    private String instrumentName;

    @DatabaseField(columnName = GartetorUser.FIELD_INSTRUMENT)
    @SerializedName("Instrument")
    private String instrument;

    @DatabaseField(columnName = GartetorUser.FIELD_MOTTO)
    @SerializedName("Motto")
    private String motto;

    /**
     * Backs two getter/setter pairs, getSubscribedNews/setSubscribedNews and
     * getSubscribedNewsNews/setSubscribedNewsNews, which read and write this same field.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_SCRIBED_NEWS)
    @SerializedName("ReceiveNewsletter")
    private String subscribedNews;

    @DatabaseField(columnName = GartetorUser.FIELD_FRIEND_PRIVACY)
    @SerializedName("PrivacyFriend")
    private String friendPrivacy;

    @DatabaseField(columnName = GartetorUser.FIELD_FAVORITE_PRIVACY)
    @SerializedName("PrivacyFavorite")
    private String favoritePrivacy;

    @DatabaseField(columnName = GartetorUser.FIELD_MISSION_PRIVACY)
    @SerializedName("PrivacyMission")
    private String missionPrivacy;

    @DatabaseField(columnName = GartetorUser.FIELD_FRIEND_CHECK)
    @SerializedName("PrivacyFriendCheck")
    private String friendCheckPrivacy;

    /**
     * toString prints "***" in place of this value.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_TOKEN_ID)
    @SerializedName("TokenID")
    private String tokenId;

    @DatabaseField(columnName = GartetorUser.FIELD_HEAD_SHOT)
    @SerializedName("HeadShot")
    private String headShot;

    /**
     * Has no column, so it is held only in memory and is null on any user loaded from the table.
     */
    private Bitmap headShotBitmap;

    @DatabaseField(columnName = GartetorUser.FIELD_COVER)
    @SerializedName("Cover")
    private String cover;

    @DatabaseField(columnName = GartetorUser.FIELD_VIEWS)
    @SerializedName("View")
    private int views;

    /**
     * Stored column with no serialized name, so Gson maps it by the field name itself rather than
     * by a custom key.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_BONUS_ID)
    private int bonusId;

    @DatabaseField(columnName = GartetorUser.FIELD_MEDIA_COUNT)
    @SerializedName("ChannelCount")
    private int mediaCount;

    @DatabaseField(columnName = GartetorUser.FIELD_FRIENDS_COUNT)
    @SerializedName("FriendCount")
    private int friendCount;

    @DatabaseField(columnName = GartetorUser.FIELD_CREDITS)
    @SerializedName("Credits")
    private int myCredits;

    @DatabaseField(columnName = GartetorUser.FIELD_INVITATION_CODE)
    @SerializedName("InviteCode")
    private String invitationCode;

    /**
     * Not a column; set only from JSON or through setRoleInfo.
     */
    @SerializedName("RoleInfo")
    private RoleInfo roleInfo;

    /**
     * The *4Trace fields are read from their own JSON keys and stored in the trace_ columns,
     * separate from the profile fields of the same meaning such as userId or loginType.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_TRA_CATEGORY)
    @SerializedName("GrowingIO_Category")
    private String category4Trace;

    @DatabaseField(columnName = GartetorUser.FIELD_TRA_COUNTRY)
    @SerializedName("GrowingIO_Country")
    private String country4Trace;

    @DatabaseField(columnName = GartetorUser.FIELD_TRA_CREDITS)
    @SerializedName("GrowingIO_Credits")
    private int creditCount4Trace;

    @DatabaseField(columnName = GartetorUser.FIELD_TRA_LOGIN_TYPE)
    @SerializedName("GrowingIO_LoginType")
    private String loginType4Trace;

    @DatabaseField(columnName = GartetorUser.FIELD_TRA_USER_ID)
    @SerializedName("GrowingIO_MemberNo")
    private String userId4Trace;

    @DatabaseField(columnName = GartetorUser.FIELD_TRA_USER_INSTRUMENT)
    @SerializedName("GrowingIO_InsForMember")
    private String userInstrument4Trace;

    @DatabaseField(columnName = GartetorUser.FIELD_TRA_PACKAGED_COUNT)
    @SerializedName("GrowingIO_Packages")
    private int packagedCount4Trace;

    @DatabaseField(columnName = GartetorUser.FIELD_TRA_SINGLE_COUNT)
    @SerializedName("GrowingIO_Products")
    private int singleCount4Trace;

    /**
     * Comma-separated form of the interest ids; this is the stored column, and setInterestIds also
     * builds interestIdsCollection from it.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_INTEREST_IDS)
    @SerializedName("Category")
    private String interestIds;

    /**
     * List form of the interest ids with no column; Gson and ORMLite assign interestIds directly,
     * so this stays null until setInterestIds or setInterestIdsCollection runs.
     */
    private List<String> interestIdsCollection;

    /**
     * Not stored; getUserRelationInt reads this first and falls back to friendStatus when it is
     * empty.
     */
    @SerializedName("Status")
    private String userRelation;

    @SerializedName("FirendStatus")
    private String friendStatus;

    /**
     * updated and selected have no column, so they are not kept in the table and are false on a
     * user loaded from a row.
     */
    private boolean updated;

    private boolean selected;

    /**
     * Not a column, so it is never written to the table; toString prints "***" in its place when
     * it is set.
     */
    @SerializedName("Password")
    private String password;

    @DatabaseField(columnName = GartetorUser.FIELD_FIRST_LOGIN)
    @SerializedName("FirstTime")
    private String firstLogIn;

    /**
     * The reward object itself is not stored; only bonusId has a column.
     */
    @SerializedName("ExtraBonus")
    private Reward bonus;

    /**
     * Array form from JSON with no column; only loginDevicesData below is stored, so the array
     * must be turned into text by setLoginDevices or convertLoginDevicesToJson before saving.
     */
    @SerializedName("LoginDevice")
    private LogedInDevice[] loginDevices;

    /**
     * JSON text of loginDevices; written only while it is empty, and parsed back by
     * getLoginDevices when the array is null.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_LOGIN_DEVICES)
    private String loginDevicesData;

    @DatabaseField(columnName = GartetorUser.FIELD_IS_INVITE)
    @SerializedName("IsInvite")
    private String isInvite;

    @DatabaseField(columnName = GartetorUser.FIELD_IS_VIP)
    @SerializedName("IsVIP")
    private String vip;

    @DatabaseField(columnName = GartetorUser.FIELD_VIP_EXPIRE_DATE)
    @SerializedName("VIPExpireDate")
    private String vipExpireDate;

    /**
     * JSON text of memberBindingList, filled by convertMemberBindingToJson and parsed back by
     * getMemberBindingList.
     */
    @DatabaseField(columnName = GartetorUser.FIELD_MEMBER_BINDING_DATA)
    private String memberBindingData;

    @SerializedName("MemberBinding")
    private MemberBinding[] memberBindingList;

    /**
     * favoriteCount and missionCount come only from JSON and have no column.
     */
    @SerializedName("FavoriteCount")
    private int favoriteCount;

    @SerializedName("MissionCount")
    private int missionCount;

    /**
     * Login type codes compared with loginType in getAccount: the mobile and email codes select
     * those fields, and every other non-empty code selects openId.
     */
    public static final String LOGIN_TYPE_MOBILE = "0";
    public static final String LOGIN_TYPE_EMAIL = "1";
    public static final String LOGIN_TYPE_FACEBOOK = "2";
    public static final String LOGIN_TYPE_WEIBO = "3";
    public static final String LOGIN_TYPE_QQ = "4";
    public static final String LOGIN_TYPE_WECHAT = "5";

    /**
     * Binding type codes use the same numbers as the matching login types.
     */
    public static final String BINDING_TYPE_MOBILE = "0";
    public static final String BINDING_TYPE_EMAIL = "1";
    public static final String BINDING_TYPE_FACEBOOK = "2";
    public static final String BINDING_TYPE_WEIBO = "3";
    public static final String BINDING_TYPE_WECHAT = "5";

    /**
     * Relation codes; getUserRelationInt returns FRIEND_STATUS_NONE when no status text is
     * present, otherwise the parsed number.
     */
    public static final int FRIEND_STATUS_NONE = -1;
    public static final int FRIEND_STATUS_COMFIRMMING = 0;
    public static final int FRIEND_STATUS_INVITING = 1;
    public static final int FRIEND_STATUS_NORMAL = 2;

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public Bitmap getHeadShotBitmap() {
        return headShotBitmap;
    }

    public void setHeadShotBitmap(Bitmap headShotBitmap) {
        this.headShotBitmap = headShotBitmap;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Derives the account on the first call where the field is empty and caches it. loginType "1"
     * gives the email, "0" the mobile number, null or empty the email, and any other code such as
     * "2" or "5" the openId. Once a non-empty value is cached, later changes to loginType or the
     * source fields do not change it. If the chosen source is empty, the next call derives it
     * again.
     */
    public String getAccount() {
        if (TextUtils.isEmpty(account)) {
            if (LOGIN_TYPE_EMAIL.equals(getLoginType())) {
                this.account = getEmailAddress();
            }
            else if (LOGIN_TYPE_MOBILE.equals(getLoginType())) {
                this.account = getMobileNumber();
            }
            else if (TextUtils.isEmpty(getLoginType())) {
                this.account = getEmailAddress();
            } else {
                this.account = getOpenId();
            }
        }
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    /**
     * True only when the flag equals "1"; null is handled because the constant is the receiver of
     * equals.
     */
    public boolean isEnabled() {
        return ENABLED.equals(getEnabled());
    }

    public void setFriendStatus(String friendStatus) {
        this.friendStatus = friendStatus;
    }

    public String getUserRelation() {
        return userRelation;
    }

    public void setUserRelation(String userRelation) {
        this.userRelation = userRelation;
    }

    /**
     * Picks userRelation, or friendStatus when userRelation is null or empty, and parses it. For
     * example, userRelation "" and friendStatus "2" give 2. If both are empty it returns -1. Text
     * that is not a plain integer, such as " " which is not empty, makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getUserRelationInt() {
        String status = userRelation;
        if (TextUtils.isEmpty(status)) {
            status = friendStatus;
        }
        if (!TextUtils.isEmpty(status)) {
            return Integer.parseInt(status);
        }
        return FRIEND_STATUS_NONE;
    }

    public String getBackupEmail1() {
        return backupEmail1;
    }

    public void setBackupEmail1(String backupEmail1) {
        this.backupEmail1 = backupEmail1;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Reward getBonus() {
        return bonus;
    }

    public void setBonus(Reward bonus) {
        this.bonus = bonus;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Like the other privacy checks below, true only when the stored value is exactly "1"; null or
     * any other value gives false.
     */
    public boolean isPublicFavorite() {
        return "1".equals(getFavoritePrivacy());
    }

    public String getFavoritePrivacy() {
        return favoritePrivacy;
    }

    public void setFavoritePrivacy(String favoritePrivacy) {
        this.favoritePrivacy = favoritePrivacy;
    }

    /**
     * True only for "1"; a user loaded from the table keeps this value because first_login is a
     * stored column.
     */
    public boolean isFirstLogIn() {
        return "1".equals(getFirstLogIn());
    }

    public String getFirstLogIn() {
        return firstLogIn;
    }

    public void setFirstLogIn(String firstLogIn) {
        this.firstLogIn = firstLogIn;
    }

    public boolean isPublicFriendInvitation() {
        return "1".equals(getFriendCheckPrivacy());
    }

    public String getFriendCheckPrivacy() {
        return friendCheckPrivacy;
    }

    public void setFriendCheckPrivacy(String friendCheckPrivacy) {
        this.friendCheckPrivacy = friendCheckPrivacy;
    }

    public boolean isPublicFriends() {
        return "1".equals(getFriendPrivacy());
    }

    public String getFriendPrivacy() {
        return friendPrivacy;
    }

    public void setFriendPrivacy(String friendPrivacy) {
        this.friendPrivacy = friendPrivacy;
    }

    /**
     * "1" is male and "2" is female; any other value, null included, makes both isMale and
     * isFemale false.
     */
    public boolean isMale() {
        return "1".equals(getGender());
    }

    public boolean isFemale() {
        return "2".equals(getGender());
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGenderName() {
        return genderName;
    }

    public void setGenderName(String genderName) {
        this.genderName = genderName;
    }

    public String getHeadShot() {
        return headShot;
    }

    public void setHeadShot(String headShot) {
        this.headShot = headShot;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public void setInstrumentName(String instrumentName) {
        this.instrumentName = instrumentName;
    }

    public String getInterestIds() {
        return interestIds;
    }

    /**
     * Stores the string and, when it is non-empty, replaces the list with its trimmed
     * comma-separated parts, so "3, 7 ,12" becomes ["3", "7", "12"].
     */
    public void setInterestIds(String interestIds) {
        this.interestIds = interestIds;

        // An empty string is turned into null, and the list is left as it was.
        if (TextUtils.isEmpty(this.interestIds)) {
            this.interestIds = null;
        } else {
            // String.split drops trailing empty parts, so "3,7," gives two entries, while "3,,7"
            // keeps an empty middle entry.
            final String[] interestArray = this.interestIds.split(",");
            interestIdsCollection = new ArrayList<String>();

            for (int i = 0;i < interestArray.length; i ++) {
                interestIdsCollection.add(interestArray[i] == null ? null : interestArray[i].trim());
            }
        }
    }

    public List<String> getInterestIdsCollection() {
        return interestIdsCollection;
    }

    /**
     * Stores the list, then fills the string from it only when the string is empty. Clears the
     * string when the list is null or empty.
     */
    public void setInterestIdsCollection(List<String> interestIdsCollection) {
        this.interestIdsCollection = interestIdsCollection;

        // If interestIds already holds text, that text is kept even when it differs from the new
        // list.
        if (TextUtils.isEmpty(getInterestIds()) && (this.interestIdsCollection != null && !this.interestIdsCollection.isEmpty())) {
            final StringBuilder sb = new StringBuilder();

            final int size = this.interestIdsCollection.size();
            // The comma is written before every item except the first, so ["3", "7", "12"] joins
            // to "3,7,12".
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    sb.append(",");
                    sb.append(this.interestIdsCollection.get(i));
                } else {
                    sb.append(this.interestIdsCollection.get(i));
                }
            }
            this.interestIds = sb.toString();
        } else if (this.interestIdsCollection == null || this.interestIdsCollection.isEmpty()) {
            setInterestIds(null);
        }
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLoginDevicesData() {
        return loginDevicesData;
    }

    public void setLoginDevicesData(String loginDevicesData) {
        this.loginDevicesData = loginDevicesData;
    }

    /**
     * Parses the stored JSON text the first time the array is null and keeps the result; if
     * parsing yields null, the next call parses again.
     */
    public LogedInDevice[] getLoginDevices() {
        if (loginDevices == null) {
            loginDevices = LogedInDevice.readFromJsonData(getLoginDevicesData());
        }
        return loginDevices;
    }

    /**
     * The JSON column is written only while it is empty, so once text exists, a later array set
     * here does not change the stored text.
     */
    public void setLoginDevices(LogedInDevice[] loginDevices) {
        this.loginDevices = loginDevices;

        if (TextUtils.isEmpty(getLoginDevicesData()) && loginDevices != null) {
            setLoginDevicesData(LogedInDevice.convertToJsonData(loginDevices));
        }
    }

    /**
     * Returns true only when the text column was empty and an array was available and written into
     * it. It returns false when text already exists or there is no array.
     */
    public boolean convertLoginDevicesToJson() {
        if (TextUtils.isEmpty(getLoginDevicesData()) && getLoginDevices() != null) {
            setLoginDevicesData(LogedInDevice.convertToJsonData(getLoginDevices()));

            return true;
        }

        return false;
    }

    /**
     * Same rule as convertLoginDevicesToJson, but it reads the fields directly, so it never parses
     * existing text first.
     */
    public boolean convertMemberBindingToJson() {
        if (TextUtils.isEmpty(memberBindingData) && memberBindingList != null) {
            memberBindingData = MemberBinding.convertToJsonData(memberBindingList);

            return true;
        }

        return false;
    }

    /**
     * Parses memberBindingData the first time the array is null and caches it; there is no setter,
     * so the array comes from JSON or from this parse.
     */
    public MemberBinding[] getMemberBindingList() {
        if (memberBindingList == null) {
            memberBindingList = MemberBinding.readFromJsonData(memberBindingData);
        }

        return memberBindingList;
    }

    public boolean isPublicMission() {
        return "1".equals(getMissionPrivacy());
    }

    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    public String getMissionPrivacy() {
        return missionPrivacy;
    }

    public void setMissionPrivacy(String missionPrivacy) {
        this.missionPrivacy = missionPrivacy;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public int getMyCredits() {
        return myCredits;
    }

    public void setMyCredits(int myCredits) {
        this.myCredits = myCredits;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True only when the subscription field is exactly "1".
     */
    public boolean subscribedNews() {
        return "1".equals(getSubscribedNewsNews());
    }

    /**
     * Reads the same field as getSubscribedNews below.
     */
    public String getSubscribedNewsNews() {
        return subscribedNews;
    }

    public void setSubscribedNewsNews(String subscribedNews) {
        this.subscribedNews = subscribedNews;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getBonusId() {
        return bonusId;
    }

    public void setBonusId(int bonusId) {
        this.bonusId = bonusId;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public int getMissionCount() {
        return missionCount;
    }

    public void setMissionCount(int missionCount) {
        this.missionCount = missionCount;
    }

    public String getSubscribedNews() {
        return subscribedNews;
    }

    public void setSubscribedNews(String subscribedNews) {
        this.subscribedNews = subscribedNews;
    }

    public String getCategory4Trace() {
        return category4Trace;
    }

    public void setCategory4Trace(String category4Trace) {
        this.category4Trace = category4Trace;
    }

    public String getCountry4Trace() {
        return country4Trace;
    }

    public void setCountry4Trace(String country4Trace) {
        this.country4Trace = country4Trace;
    }

    public int getCreditCount4Trace() {
        return creditCount4Trace;
    }

    public void setCreditCount4Trace(int creditCount4Trace) {
        this.creditCount4Trace = creditCount4Trace;
    }

    public String getLoginType4Trace() {
        return loginType4Trace;
    }

    public void setLoginType4Trace(String loginType4Trace) {
        this.loginType4Trace = loginType4Trace;
    }

    public String getUserId4Trace() {
        return userId4Trace;
    }

    public void setUserId4Trace(String userId4Trace) {
        this.userId4Trace = userId4Trace;
    }

    public String getUserInstrument4Trace() {
        return userInstrument4Trace;
    }

    public void setUserInstrument4Trace(String userInstrument4Trace) {
        this.userInstrument4Trace = userInstrument4Trace;
    }

    public int getSingleCount4Trace() {
        return singleCount4Trace;
    }

    public void setSingleCount4Trace(int singleCount4Trace) {
        this.singleCount4Trace = singleCount4Trace;
    }

    public int getPackagedCount4Trace() {
        return packagedCount4Trace;
    }

    public void setPackagedCount4Trace(int packagedCount4Trace) {
        this.packagedCount4Trace = packagedCount4Trace;
    }

    /**
     * TextUtils.equals accepts null, so a missing value gives false; only "1" gives true.
     */
    public boolean isInvite() {
        return TextUtils.equals(isInvite, INVITE_STATUS_YES);
    }

    public String getIsInvite() {
        return isInvite;
    }

    public void setIsInvite(String isInvite) {
        this.isInvite = isInvite;
    }

    /**
     * True only for "1", checked without any expiry date; isInVipSubscription also looks at the
     * expiry date.
     */
    public boolean isVip() {
        return "1".equals(getVip());
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getVipExpireDate() {
        return vipExpireDate;
    }

    public void setVipExpireDate(String vipExpireDate) {
        this.vipExpireDate = vipExpireDate;
    }

    /**
     * Decides whether the subscription is still running from the VIP flag and the expiry date. vip
     * "0" returns false at once. Otherwise the expiry text is converted to a long by
     * GartetorUtils.dateConvertToDateTimeLong and must be positive and later than
     * System.currentTimeMillis().
     */
    public boolean isInVipSubscription(Context context) {
        // Only an explicit "0" stops here; null or any other vip value goes on to the date check,
        // so the answer then depends on the expiry date alone.
        if ("0".equals(getVip())) {
            return false;
        }

        // With an empty expiry date vipTime stays 0, which the final check treats as not
        // subscribed.
        long vipTime = 0;
        if (!TextUtils.isEmpty(this.vipExpireDate)) {
            vipTime = GartetorUtils.dateConvertToDateTimeLong(context, vipExpireDate);
        }

        // For example, vip "1" with an expiry that converts to a time after now gives true; a past
        // time, or a result of 0 or less, gives false.
        return vipTime > 0 && vipTime > System.currentTimeMillis();
    }

    /**
     * Lists the profile fields for logging. tokenId and password show as "***" when set and as
     * null when not, so the output shows whether they exist without their values. enabled,
     * account, vip and the *4Trace fields are not included.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("GartetorUser{");
        sb.append("backupEmail1='").append(backupEmail1).append('\'');
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", emailAddress='").append(emailAddress).append('\'');
        sb.append(", mobileNumber='").append(mobileNumber).append('\'');
        sb.append(", openId='").append(openId).append('\'');
        sb.append(", loginType='").append(loginType).append('\'');
        sb.append(", gender='").append(gender).append('\'');
        sb.append(", genderName='").append(genderName).append('\'');
        sb.append(", birthday='").append(birthday).append('\'');
        sb.append(", nickName='").append(nickName).append('\'');
        sb.append(", instrumentId='").append(instrumentId).append('\'');
        sb.append(", instrumentName='").append(instrumentName).append('\'');
        sb.append(", motto='").append(motto).append('\'');
        sb.append(", scribedNews='").append(subscribedNews).append('\'');
        sb.append(", friendPrivacy='").append(friendPrivacy).append('\'');
        sb.append(", favoritePrivacy='").append(favoritePrivacy).append('\'');
        sb.append(", missionPrivacy='").append(missionPrivacy).append('\'');
        sb.append(", friendCheckPrivacy='").append(friendCheckPrivacy).append('\'');
        sb.append(", tokenId='").append(tokenId == null ? null : "***").append('\'');
        sb.append(", headShot='").append(headShot).append('\'');
        sb.append(", cover='").append(cover).append('\'');
        sb.append(", views=").append(views);
        sb.append(", mediaCount=").append(mediaCount);
        sb.append(", friendCount=").append(friendCount);
        sb.append(", myCredits=").append(myCredits);
        sb.append(", interestIds='").append(interestIds).append('\'');
        sb.append(", interestIdsCollection=").append(interestIdsCollection);
        sb.append(", firstLogIn='").append(firstLogIn).append('\'');
        sb.append(", bonus=").append(bonus);
        sb.append(", password='").append(password == null ? null : "***").append('\'');
        sb.append('}');
        return sb.toString();
    }
}
