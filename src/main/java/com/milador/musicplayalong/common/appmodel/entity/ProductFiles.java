/*
 * Describes one product's playable content as read by Gson: title, cover, pitch, mode, the Second,
 * Zip and Mix values, and three lists for the scores, the per-instrument MP3 tracks and the
 * instrument-to-score mappings. Every accessor is a plain get or set with no checks. Any key
 * missing from the JSON leaves its String or List null and pitch at 0.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductFiles {

    /**
     * Compare these against getMode with equals, since mode is a String such as "1", not an int.
     */
    public static final String MODE_NORMAL = "1";
    public static final String MODE_SINGLE_INS = "2";

    @SerializedName("ProductID")
    private String productId;
    @SerializedName("Title")
    private String title;
    @SerializedName("Cover")
    private String cover;
    @SerializedName("Pitch")
    private int pitch;
    @SerializedName("Mode")
    private String mode;      /*  1:普通模式  2:單一樂器獨奏模式 */
    @SerializedName("Second")
    private String second;
    @SerializedName("Zip")
    private String zip;
    @SerializedName("Mix")
    private String mix;
    /**
     * Each of these three lists is null, not empty, when its key is missing, so check before
     * iterating.
     */
    @SerializedName("MusicScore")
    private List<MusicScoreVM> musicScore;
    @SerializedName("MusicMP3")
    private List<MusicMP3VM> musicMP3;
    @SerializedName("ScoreMapping")
    private List<MusicScoreMappingVM> scoreMapping;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getMix() {
        return mix;
    }

    public void setMix(String mix) {
        this.mix = mix;
    }

    public List<MusicScoreVM> getMusicScore() {
        return musicScore;
    }

    public void setMusicScore(List<MusicScoreVM> musicScore) {
        this.musicScore = musicScore;
    }

    public List<MusicMP3VM> getMusicMP3() {
        return musicMP3;
    }

    public void setMusicMP3(List<MusicMP3VM> musicMP3) {
        this.musicMP3 = musicMP3;
    }

    public List<MusicScoreMappingVM> getScoreMapping() {
        return scoreMapping;
    }

    public void setScoreMapping(List<MusicScoreMappingVM> scoreMapping) {
        this.scoreMapping = scoreMapping;
    }

    /**
     * Lists print through their elements' toString; MusicMP3VM and MusicScoreMappingVM do not
     * override it, so their entries appear as class name and hash.
     */
    @Override
    public String toString() {
        return "ProductFiles{" +
                "productId='" + productId + '\'' +
                ", title='" + title + '\'' +
                ", cover='" + cover + '\'' +
                ", pitch=" + pitch +
                ", mode='" + mode + '\'' +
                ", second='" + second + '\'' +
                ", zip='" + zip + '\'' +
                ", mix='" + mix + '\'' +
                ", musicScore=" + musicScore +
                ", musicMP3=" + musicMP3 +
                ", scoreMapping=" + scoreMapping +
                '}';
    }
}
