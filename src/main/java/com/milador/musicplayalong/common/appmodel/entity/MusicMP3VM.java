/*
 * Holds one instrument's audio track settings for a product, filled by Gson from JSON whose keys
 * come from the @SerializedName annotations. It also keeps an on/off flag exposed through setOn
 * and isOn.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.annotations.SerializedName;

public class MusicMP3VM {

    private boolean defaultOn;
    @SerializedName("InsID")
    private String insID;
    @SerializedName("InsName")
    private String insName;
    @SerializedName("InsImage")
    private String insImage;
    @SerializedName("Volume")
    private int volume;
    @SerializedName("Panport")
    private int panport;
    @SerializedName("Channel")
    private int channel;
    /**
     * Gson matches keys case-sensitively, so this lower camel case key must appear exactly as
     * written, unlike the capitalized keys around it.
     */
    @SerializedName("mp3File")
    private String mp3File;
    /**
     * Like the other int fields, this stays 0 when its key is missing from the JSON.
     */
    @SerializedName("Sort")
    private int sort;

    public void setOn(boolean defaultOn) {
        this.defaultOn = defaultOn;
    }

    public boolean isOn() {
        return defaultOn;
    }

    public String getInsID() {
        return insID;
    }

    public void setInsID(String insID) {
        this.insID = insID;
    }

    public String getInsName() {
        return insName;
    }

    public void setInsName(String insName) {
        this.insName = insName;
    }

    public String getInsImage() {
        return insImage;
    }

    public void setInsImage(String insImage) {
        this.insImage = insImage;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getPanport() {
        return panport;
    }

    public void setPanport(int panport) {
        this.panport = panport;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getMp3File() {
        return mp3File;
    }

    public void setMp3File(String mp3File) {
        this.mp3File = mp3File;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
