/*
 * Represents a reward read from JSON and stored in the reword table, and its meaning depends on
 * its type code. The is…Type methods compare the type string with the private TYPE_ constants.
 * Depending on the type, Content is then read as a product id through getProductId or as a credit
 * amount through getCredit. The checked flag and the three dates exist only as columns, with no
 * JSON key.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = Reward.TABLE_NAME)
public class Reward {

    public static final String TABLE_NAME = "reword";
    public static final String FIELD_REWORD_ID = "reword_id";
    public static final String FIELD_CREATE_DATE = "create_date";
    public static final String FIELD_MODIFY_DATE = "modify_date";
    public static final String FIELD_EXPIRE_DATE = "expire_date";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_DISPLAY_MESSAGE = "display_msg";
    public static final String FIELD_CHECKED = "checked";

    /**
     * These are the codes expected in the Type key. A null type, or any code not listed here,
     * makes every is…Type method return false, because each method calls equals on the constant.
     */
    private static final String TYPE_SINGLE = "1";
    private static final String TYPE_PACKAGED = "2";
    private static final String TYPE_CREDIT = "3";
    private static final String TYPE_CREDIT_AND_PRODUCT = "4";
    private static final String TYPE_VIP_SUBSCRIPTION = "5";
    private static final String TYPE_DEALAR_LINK = "6";
    private static final String TYPE_REDEEM_COURSE = "7";

    @SerializedName("Content")
    @DatabaseField(columnName = Reward.FIELD_DESCRIPTION)
    private String content;

    /**
     * Cover is read from JSON but has no column, so a reward loaded from the table has a null
     * cover.
     */
    @SerializedName("Cover")
    private String cover;

    /**
     * generatedId lets the database assign the key on insert. allowGeneratedIdInsert means a
     * nonzero value already set here is inserted as given instead.
     */
    @DatabaseField(allowGeneratedIdInsert = true, columnName = Reward.FIELD_REWORD_ID, generatedId = true)
    private int rewordId;

    @DatabaseField(columnName = Reward.FIELD_MODIFY_DATE)
    private Date modifyDate;

    @DatabaseField(columnName = Reward.FIELD_CREATE_DATE)
    private Date createDate;

    @DatabaseField(columnName = Reward.FIELD_EXPIRE_DATE)
    private Date expireDate;

    @SerializedName("Type")
    @DatabaseField(columnName = Reward.FIELD_TYPE)
    private String type;

    @SerializedName("Msg")
    @DatabaseField(columnName = Reward.FIELD_DISPLAY_MESSAGE)
    private String displayMessage;

    /**
     * Column-only flag with no JSON key, so it is false until set locally and saved.
     */
    @DatabaseField(columnName = Reward.FIELD_CHECKED)
    private boolean checked;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Returns Content unchanged; the same field also backs getCredit.
     */
    public String getProductId() {
        return getContent();
    }

    /**
     * Parses Content as a decimal int: "25" gives 25, and null or empty gives 0. Text such as
     * "12a", or a number beyond int range, throws NumberFormatException.
     */
    public int getCredit() {

        if (!TextUtils.isEmpty(getContent())) {
            return Integer.parseInt(getContent());
        }

        return 0;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * True for both the single code "1" and the packaged code "2", so a single reward also passes
     * this check; isSingleType tells the two apart.
     */
    public boolean isProductType() {

        return TYPE_SINGLE.equals(this.type) || TYPE_PACKAGED.equals(this.type);
    }

    public boolean isCreditType() {

        return TYPE_CREDIT.equals(this.type);
    }

    public boolean isCreditAndProductType() {

        return TYPE_CREDIT_AND_PRODUCT.equals(this.type);
    }

    public boolean isVIPSubscriptionType() {

        return TYPE_VIP_SUBSCRIPTION.equals(this.type);
    }

    public boolean isDealarLinkType() {

        return TYPE_DEALAR_LINK.equals(this.type);
    }


    public boolean isSingleType() {
        return TYPE_SINGLE.equals(this.type);
    }

    public boolean isRedeemCourseType() {
        return TYPE_REDEEM_COURSE.equals(this.type);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getRewordId() {
        return rewordId;
    }

    public void setRewordId(int rewordId) {
        this.rewordId = rewordId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
