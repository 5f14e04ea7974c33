/*
 * Lesson model read by Gson and passed between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the fields in the same order (product ID, lesson name,
 * cover, song list), because a Parcel carries no field names. A new field must go in the same
 * place in both, or every later field would be read wrongly.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A textbook lesson of a course grade: the product that holds it and its songs.
 */
public class Book implements Parcelable {
    @SerializedName("ProductID")
    private String productId;
    @SerializedName("LessonName")
    private String lessonName;
    @SerializedName("Cover")
    private String coverImageURL;
    @SerializedName("SongList")
    private List<String> songList;

    public Book() {
    }

    protected Book(Parcel in) {
        productId = in.readString();
        lessonName = in.readString();
        coverImageURL = in.readString();
        // createStringArrayList pairs with writeStringList and gives back null for a list that was
        // written as null.
        songList = in.createStringArrayList();
    }

    public String getProductId() {
        return productId;
    }

    public String getLessonName() {
        return lessonName;
    }

    public String getCoverImageURL() {
        return coverImageURL;
    }

    public List<String> getSongList() {
        return songList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(lessonName);
        dest.writeString(coverImageURL);
        dest.writeStringList(songList);
    }

    /**
     * CREATOR is the static field Android looks up by name to rebuild a Book from a Parcel.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
