/*
 * Holds an artist category id and name as plain strings.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

public class ArtistCategory {
    private String artistCategoryId;
    private String artistCategoryName;

    public String getArtistCategoryId() {
        return artistCategoryId;
    }

    public void setArtistCategoryId(String artistCategoryId) {
        this.artistCategoryId = artistCategoryId;
    }

    public String getArtistCategoryName() {
        return artistCategoryName;
    }

    public void setArtistCategoryName(String artistCategoryName) {
        this.artistCategoryName = artistCategoryName;
    }

}
