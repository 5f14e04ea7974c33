/*
 * Carries a search request as a type string and a keyword, and can be passed between Android
 * components as a Parcelable. writeToParcel writes searchType, then keyword. When unmarshalling,
 * CREATOR calls the Parcel constructor, which reads them back in that same order.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SearchCriteria implements Parcelable {

    /**
     * Values for searchType; the constructor accepts any string and does not check it against
     * these.
     */
    public static final String SEARCH_TYPE_KEYWORD = "KEYWORD";
    public static final String SEARCH_TYPE_PUBLISHERS = "Publishers"; // 出版社
    public static final String SEARCH_TYPE_CATEGORY = "Category"; // 類別
    public static final String SEARCH_TYPE_COMPOSER = "Composer"; // 作曲
    public static final String SEARCH_TYPE_MUSICKIND = "MusicKind";// 音樂類型
    public static final String SEARCH_TYPE_GENRE = "Genre";
    public static final String SEARCH_TYPE_LEVEL = "Level"; //難易度
     public static final String SEARCH_TYPE_PLAYTYPE = "PlayType";
    public static final String SEARCH_TYPE_MUSICSTYLE = "MusicStyle";
    public static final String SEARCH_TYPE_SOLO = "Solo";
    public static final String SEARCH_TYPE_BPM = "BPM";

    /**
     * Android finds this static field by name to rebuild instances, and both methods log under the
     * TestParcel tag each time they run.
     */
    public static final Parcelable.Creator<SearchCriteria> CREATOR = new Parcelable.Creator<SearchCriteria>() {
        public SearchCriteria createFromParcel(Parcel source) {
            Log.d("TestParcel", "createFromParcel()");
            return new SearchCriteria(source);
        }

        public SearchCriteria[] newArray(int size) {
            Log.d("TestParcel", "newArray()");
            return new SearchCriteria[size];
        }
    };
    private String keyword;

    private String searchType;

    public SearchCriteria(String searchType, String keyword) {
        this.searchType = searchType;
        this.keyword = keyword;
    }

    /**
     * Reads must keep the order of writeToParcel; swapping them would put the keyword in
     * searchType and the type in keyword.
     */
    public SearchCriteria(Parcel source) {
        this.searchType = source.readString();
        this.keyword = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors.
        return 0;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getSearchType() {
        return searchType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(searchType);
        dest.writeString(keyword);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SearchCriteria{");
        sb.append("keyword='").append(keyword).append('\'');
        sb.append(", searchType='").append(searchType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
