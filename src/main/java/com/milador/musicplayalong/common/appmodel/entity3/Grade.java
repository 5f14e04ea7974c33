/*
 * Holds one grade of a course with its books, read by Gson and passed between Android components
 * as a Parcelable nested inside Course. The parcel constructor reads gradeName, author and the
 * book list in the order that writeToParcel writes them. The books use Book.CREATOR, so any new
 * field must be added at the same position in both methods.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A grade of a textbook course series, with its books.
 */
public class Grade implements Parcelable {
    @SerializedName("GradeName")
    private String gradeName;
    @SerializedName("Author")
    private String author;
    @SerializedName("Books")
    private List<Book> books;

    public Grade() {
    }

    /**
     * Reached through CREATOR, including when Course rebuilds its grade list with
     * createTypedArrayList.
     */
    protected Grade(Parcel in) {
        gradeName = in.readString();
        author = in.readString();
        books = in.createTypedArrayList(Book.CREATOR);
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getAuthor() {
        return author;
    }

    public List<Book> getBooks() {
        return books;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gradeName);
        dest.writeString(author);
        dest.writeTypedList(books);
    }

    public static final Creator<Grade> CREATOR = new Creator<Grade>() {
        @Override
        public Grade createFromParcel(Parcel in) {
            return new Grade(in);
        }

        @Override
        public Grade[] newArray(int size) {
            return new Grade[size];
        }
    };
}
