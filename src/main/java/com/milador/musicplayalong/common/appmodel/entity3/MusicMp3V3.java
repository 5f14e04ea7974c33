/*
 * Describes one instrument track of a product: its mp3 file, the mixing values volume, panport and
 * channel, a sort position, and an icon and name. Gson fills it from the "MusicMP3" array inside
 * MusicFiles. ORMLite stores it in the music_mp3 table, where the product id is a plain column
 * that ties each row to its product. Parcel carries it as an element of MusicFiles' musicMP3 list.
 * The on/off flag lives only in memory and in the Parcel; it is never stored as a column.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MusicMp3V3.TABLE_NAME)
public class MusicMp3V3 implements Parcelable {
    public static final String TABLE_NAME = "music_mp3";

    public static final String FIELD_PRODUCT_ID = "mm3_product_id";
    public static final String FIELD_INSTRU_ID = "mm3_instrument_id";
    public static final String FIELD_INSTRU_NAME = "mm3_instrument_name";
    public static final String FIELD_INSTRU_ICON = "mm3_icon";
    public static final String FIELD_SORT = "mm3_sort";
    public static final String FIELD_FILE = "mm3_file";
    public static final String FIELD_VOL = "mm3_volumn";
    public static final String FIELD_PANPORT = "mm3_panport";
    public static final String FIELD_CHANNEL = "mm3_channel";

    /**
     * Uses the same "InsID" JSON key as MusicScoreMappingV3's instrumentId, so the two can be
     * matched on this value.
     */
    @SerializedName("InsID")
    @DatabaseField(columnName = FIELD_INSTRU_ID)
    private String instrumentId;

    @SerializedName("Volume")
    @DatabaseField(columnName = FIELD_VOL)
    private int volume;

    @SerializedName("Panport")
    @DatabaseField(columnName = FIELD_PANPORT)
    private int panport;

    @SerializedName("Channel")
    @DatabaseField(columnName = FIELD_CHANNEL)
    private int channel;

    @SerializedName("mp3File")
    @DatabaseField(columnName = FIELD_FILE)
    private String mp3File;

    @SerializedName("Sort")
    @DatabaseField(columnName = FIELD_SORT)
    private int sort;

    /**
     * instrumentIcon, productId and instrumentName are table columns but have no SerializedName
     * annotation, unlike the fields above.
     */
    @DatabaseField(columnName = FIELD_INSTRU_ICON)
    private String instrumentIcon;

    /**
     * A plain column, neither a primary key nor a foreign field. All tracks of one product share
     * this value.
     */
    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;

    @DatabaseField(columnName = FIELD_INSTRU_NAME)
    private String instrumentName;

    /**
     * On/off toggle read and written through isOn and setOn. It starts false, has no column, and
     * goes through the Parcel as one byte.
     */
    private boolean defaultOn;

    public MusicMp3V3() {
    }

    public void setOn(boolean defaultOn) {
        this.defaultOn = defaultOn;
    }

    public boolean isOn() {
        return defaultOn;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public void setInstrumentName(String instrumentName) {
        this.instrumentName = instrumentName;
    }

    public String getInstrumentIcon() {
        return instrumentIcon;
    }

    public void setInstrumentIcon(String instrumentIcon) {
        this.instrumentIcon = instrumentIcon;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getMp3File() {
        return mp3File;
    }

    public void setMp3File(String mp3File) {
        this.mp3File = mp3File;
    }

    public int getPanport() {
        return panport;
    }

    public void setPanport(int panport) {
        this.panport = panport;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.instrumentId);
        dest.writeInt(this.volume);
        dest.writeInt(this.panport);
        dest.writeInt(this.channel);
        dest.writeString(this.mp3File);
        dest.writeInt(this.sort);
        dest.writeString(this.instrumentIcon);
        dest.writeString(this.productId);
        dest.writeString(this.instrumentName);
        dest.writeByte(defaultOn ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the same order writeToParcel wrote; reordering either side shifts every field that
     * follows.
     */
    protected MusicMp3V3(Parcel in) {
        this.instrumentId = in.readString();
        this.volume = in.readInt();
        this.panport = in.readInt();
        this.channel = in.readInt();
        this.mp3File = in.readString();
        this.sort = in.readInt();
        this.instrumentIcon = in.readString();
        this.productId = in.readString();
        this.instrumentName = in.readString();
        this.defaultOn = in.readByte() != 0;
    }

    /**
     * Used by readList in the MusicFiles Parcel constructor to rebuild each element of musicMP3.
     */
    public static final Parcelable.Creator<MusicMp3V3> CREATOR = new Parcelable.Creator<MusicMp3V3>() {
        public MusicMp3V3 createFromParcel(Parcel source) {
            return new MusicMp3V3(source);
        }

        public MusicMp3V3[] newArray(int size) {
            return new MusicMp3V3[size];
        }
    };
}
