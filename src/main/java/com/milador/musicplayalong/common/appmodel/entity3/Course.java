/*
 * Holds one course series that Gson reads from the server's JSON keys, and lets it pass between
 * Android components as a Parcelable. The parcel constructor reads seriesId, seriesName and the
 * grade list in the same order that writeToParcel writes them. Each Grade is parcelled in turn
 * through Grade.CREATOR, so a new field must be added at the same position in both methods and in
 * Grade.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A textbook course series the user receives from a teacher, in grades.
 */
public class Course implements Parcelable {
    @SerializedName("SeriesID")
    private int seriesId;
    @SerializedName("SeriesName")
    private String seriesName;
    @SerializedName("Grades")
    private List<Grade> grades;

    public Course() {
    }

    /**
     * The reading order must match writeToParcel: int, then string, then typed list. A mismatch
     * shifts every later value.
     */
    protected Course(Parcel in) {
        seriesId = in.readInt();
        seriesName = in.readString();
        grades = in.createTypedArrayList(Grade.CREATOR);
    }

    public int getSeriesId() {
        return seriesId;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public List<Grade> getGrades() {
        return grades;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seriesId);
        dest.writeString(seriesName);
        // A null list is written as length -1, and createTypedArrayList reads that back as null,
        // so a missing grade list stays null after the round trip.
        dest.writeTypedList(grades);
    }

    /**
     * Android looks up this static field by name to rebuild a Course from a parcel, and it is also
     * used to build arrays of them.
     */
    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
