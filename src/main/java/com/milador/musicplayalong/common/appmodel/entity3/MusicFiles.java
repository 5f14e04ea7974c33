/*
 * Holds one product's playback data. Gson fills it from JSON keys such as "MusicMP3", "MusicScore"
 * and "Zip". ORMLite stores the scalar fields in the music_files table, keyed by productId.
 * Android's Parcel carries the whole object, child lists included, between components. The child
 * lists, zip and folderPath have no DatabaseField, so an object read back from the table lacks
 * them until they are set again. folderPath is shared by the path helpers: getCover and
 * getLocalZip both put it in front of their file name, so set it before calling either one.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = MusicFiles.TABLE_NAME)
public class MusicFiles implements Parcelable {
    public static final String TABLE_NAME = "music_files";

    /**
     * Public column names for this table, usable when building ORMLite queries against
     * music_files.
     */
    public static final String FIELD_PRODUCT_ID = "mf_product_id";
    public static final String FIELD_PRODUCT_TITLE = "mf_product_title";
    public static final String FIELD_COVER = "mf_product_cover";
    public static final String FIELD_BPM = "mf_bpm";
    public static final String FIELD_PITCH = "mf_pitch";
    public static final String FIELD_SECOND = "mf_sec";
    public static final String FIELD_MIX = "mf_mix";
    public static final String FIELD_TRANS_PID = "mf_trans_pid";
    public static final String FIELD_MODE = "mf_mode";
    public static final String FIELD_CANDOWNLOADMUSIC = "mf_canDownloadMusic";

    /**
     * isCMajor looks for this substring anywhere inside transPid, not for an exact match of the
     * whole value.
     */
    private static final String KEY_C_MAJOR = "0001";

    /**
     * isMode1 to isMode3 compare mode against these with exact string equality, so a value such as
     * "01" or " 1" matches none of them.
     */
    private static final String MODE_1 = "1";
    private static final String MODE_2 = "2";
    private static final String MODE_3 = "3";

    @SerializedName("TransPID")
    @DatabaseField(columnName = FIELD_TRANS_PID)
    private String transPid;

    @SerializedName("MusicMP3")
    private List<MusicMp3V3> musicMP3;

    /**
     * Primary key of music_files (id = true), so the table holds at most one row per product id.
     */
    @DatabaseField(columnName = FIELD_PRODUCT_ID, id = true)
    private String productId;

    @DatabaseField(columnName = FIELD_PRODUCT_TITLE)
    private String title;

    @DatabaseField(columnName = FIELD_COVER)
    private String cover;

    @SerializedName("Mode")
    @DatabaseField(columnName = FIELD_MODE)
    private String mode;

    @SerializedName("BPM")
    @DatabaseField(columnName = FIELD_BPM)
    private String bpm;

    @SerializedName("Pitch")
    @DatabaseField(columnName = FIELD_PITCH)
    private int pitch;

    @SerializedName("Second")
    @DatabaseField(columnName = FIELD_SECOND)
    private String second;

    @SerializedName("MusicScore")
    private List<MusicScore> musicScore;

    @SerializedName("Mix")
    @DatabaseField(columnName = FIELD_MIX)
    private String mix;

    @SerializedName("Zip")
    private String zip;

    @SerializedName("ScoreMapping")
    private List<MusicScoreMappingV3> scoreMapping;

    /**
     * Local directory for this product's files. It has no column, so it lives in memory and in the
     * Parcel but is not stored in the table.
     */
    private String folderPath;

    @SerializedName("CanDownloadMusic")
    @DatabaseField(columnName = FIELD_CANDOWNLOADMUSIC)
    private int canDownloadMusic;

    public String getBpm() {
        return bpm;
    }

    public void setBpm(String bpm) {
        this.bpm = bpm;
    }

    /**
     * Returns a composed path rather than the stored value: folderPath "/data/p1" and cover
     * "c.jpg" give "/data/p1/c.jpg" with Android's "/" separator. writeToParcel and toString use
     * the raw cover field, so a Parcel round trip does not add the prefix twice.
     */
    public String getCover() {
        return getFolderPath() + File.separator + cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getMix() {
        return mix;
    }

    public void setMix(String mix) {
        this.mix = mix;
    }

    public String getTransPid() {
        return transPid;
    }

    public void setTransPid(String transPid) {
        this.transPid = transPid;
    }

    /**
     * Calls contains directly on transPid, so transPid must be set before this is called.
     */
    public boolean isCMajor() {
        return transPid.contains(KEY_C_MAJOR);
    }

    /**
     * Putting the constant first makes equals return false, not throw, when mode is null; the same
     * holds for isMode2 and isMode3.
     */
    public boolean isMode1() {
        return MODE_1.equals(getMode());
    }

    public boolean isMode2() {
        return MODE_2.equals(getMode());
    }

    public boolean isMode3() {
        return MODE_3.equals(getMode());
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<MusicMp3V3> getMusicMP3() {
        return musicMP3;
    }

    public void setMusicMP3(List<MusicMp3V3> musicMP3) {
        this.musicMP3 = musicMP3;
    }

    public List<MusicScore> getMusicScore() {
        return musicScore;
    }

    public void setMusicScore(List<MusicScore> musicScore) {
        this.musicScore = musicScore;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Takes the last path segment of zip: "files/pack/p1.zip" gives "p1.zip", and the result is
     * folderPath + separator + "p1.zip". With no "/" in zip, lastIndexOf returns -1, so start is 0
     * and the whole string is used. A null or empty zip returns null.
     */
    public String getLocalZip() {
        if (zip != null && zip.length() > 0) {
            int start = zip.lastIndexOf("/") + 1;
            int end = zip.length();
            String fileName = zip.substring(start, end);
            StringBuilder builder = new StringBuilder();
            builder.append(getFolderPath()).append(File.separator).append(fileName);
            return builder.toString();
        }

        return null;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setScoreMapping(List<MusicScoreMappingV3> scoreMapping) {
        this.scoreMapping = scoreMapping;
    }

    public List<MusicScoreMappingV3> getScoreMapping() {
        return scoreMapping;
    }

    public int getCanDownloadMusic() {
        return canDownloadMusic;
    }

    public void setCanDownloadMusic(int canDownloadMusic) {
        this.canDownloadMusic = canDownloadMusic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.title);
        dest.writeString(this.cover);
        dest.writeInt(this.pitch);
        dest.writeString(this.bpm);
        dest.writeString(this.mode);
        dest.writeString(this.second);
        dest.writeString(this.zip);
        dest.writeString(this.mix);
        dest.writeString(this.transPid);
        dest.writeList(this.musicScore);
        dest.writeList(this.musicMP3);
        dest.writeInt(this.canDownloadMusic);
        dest.writeList(this.scoreMapping);
        dest.writeString(this.folderPath);
    }

    public MusicFiles() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Each list is created empty first because
     * readList adds into an existing list, so a list that was null when written comes back empty,
     * not null.
     */
    protected MusicFiles(Parcel in) {
        this.productId = in.readString();
        this.title = in.readString();
        this.cover = in.readString();
        this.pitch = in.readInt();
        this.bpm = in.readString();
        this.mode = in.readString();
        this.second = in.readString();
        this.zip = in.readString();
        this.mix = in.readString();
        this.transPid = in.readString();

        this.musicScore = new ArrayList<MusicScore>();
        in.readList(this.musicScore, MusicScore.class.getClassLoader());

        this.musicMP3 = new ArrayList<MusicMp3V3>();
        in.readList(this.musicMP3, MusicMp3V3.class.getClassLoader());
        this.canDownloadMusic = in.readInt();

        this.scoreMapping = new ArrayList<MusicScoreMappingV3>();
        in.readList(this.scoreMapping, MusicScoreMappingV3.class.getClassLoader());

        this.folderPath = in.readString();
    }


    @Override
    public String toString() {
        return "MusicFiles{" +
                "productId='" + productId + '\'' +
                ", title='" + title + '\'' +
                ", cover='" + cover + '\'' +
                ", pitch=" + pitch +
                ", bpm='" + bpm + '\'' +
                ", mode='" + mode + '\'' +
                ", second='" + second + '\'' +
                ", zip='" + zip + '\'' +
                ", mix='" + mix + '\'' +
                ", transPid='" + transPid + '\'' +
                ", musicScore=" + musicScore +
                ", musicMP3=" + musicMP3 +
                ", scoreMapping=" + scoreMapping +
                ", canDownloadMusic=" + canDownloadMusic +
                ", folderPath='" + folderPath + '\'' +
                '}';
    }

    /**
     * Required by Parcelable; Parcel and Intent extras use it to rebuild instances through the
     * protected Parcel constructor.
     */
    public static final Creator<MusicFiles> CREATOR = new Creator<MusicFiles>() {
        @Override
        public MusicFiles createFromParcel(Parcel source) {
            return new MusicFiles(source);
        }

        @Override
        public MusicFiles[] newArray(int size) {
            return new MusicFiles[size];
        }
    };
}
