/*
 * Plain mutable holder pairing an instrument ID and an image string with an integer sort key, with
 * no validation; unset fields stay null or 0.
 */
package com.milador.musicplayalong;

public class MusicScoreMapping {
    private String InsID;
    private String InsImage;
    private int Sort;
    
    public String getInsID() {
        return InsID;
    }
    public void setInsID(String insID) {
        InsID = insID;
    }
    public String getInsImage() {
        return InsImage;
    }
    public void setInsImage(String insImage) {
        InsImage = insImage;
    }
    public int getSort() {
        return Sort;
    }
    public void setSort(int sort) {
        Sort = sort;
    }
}
