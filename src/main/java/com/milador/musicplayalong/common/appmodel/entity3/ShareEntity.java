/*
 * Carries what is needed to share a product, package, store or list: the user name, type, id,
 * title and description. The cover is given either as an image URL or as a drawable resource id.
 * getUrl builds the share link by putting a type-specific string resource before the id. The class
 * has no setters, so every value is fixed at construction.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;

public class ShareEntity {

    public static final int TYPE_PRODUCT = 1;
    public static final int TYPE_PACKAGE = 2;
    public static final int TYPE_STORE = 3;
    public static final int TYPE_LIST = 4;
    private String userName;
    private int type;
    private int cover_id;
    private String id;
    private String title;
    private String desc;
    private String cover;

    /**
     * Cover-by-URL form; cover_id stays 0.
     */
    public ShareEntity(String userName, int type, String id, String title, String desc, String cover) {
        this.userName = userName;
        this.type = type;
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.cover = cover;
    }

    /**
     * Cover-by-resource form; cover stays null, so getCover returns null and getCover_id carries
     * the image.
     */
    public ShareEntity(String userName, int type, String id, String title, String desc, int drawable_id) {
        this.userName = userName;
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.cover_id = drawable_id;
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public String getUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // The prefix strings are read through GartetorApplication.mContext. TYPE_STORE and any other
        // type get no prefix, so the URL is just the id.
        switch (type) {

            // For TYPE_PRODUCT, TYPE_PACKAGE and TYPE_LIST, mContext must be non-null when this
            // runs, because getString is called on it.
            case ShareEntity.TYPE_PRODUCT:
                stringBuilder.append(GartetorApplication.mContext.getString(R.string.share_product));
                break;
            case ShareEntity.TYPE_PACKAGE:
                stringBuilder.append(GartetorApplication.mContext.getString(R.string.share_package));
                break;
            case ShareEntity.TYPE_LIST:
                stringBuilder.append(GartetorApplication.mContext.getString(R.string.share_list));
                break;
        }
        // The id is appended for every type. For example, TYPE_STORE with id "s1" yields just
        // "s1", while TYPE_PRODUCT yields the share_product text followed by "s1".
        stringBuilder.append(id);
        return stringBuilder.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getCover() {
        return cover;
    }

    public int getCover_id() {
        return cover_id;
    }

    @Override
    public String toString() {
        // Lists the raw fields, including both cover forms, whichever constructor was used.
        final StringBuffer sb = new StringBuffer("ShareEntity{");
        sb.append("userName='").append(userName).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", desc='").append(desc).append('\'');
        sb.append(", cover='").append(cover).append('\'');
        sb.append(", cover_id=").append(cover_id);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
