/*
 * Holds one link between a track id, that track's score image and its sort position, with plain
 * getters and setters.
 */
package com.milador.musicplayalong.player;

/**
 * 樂譜與音軌的對應表
 */
public class MusicScoreMapping {

	/**
	 * 音軌 ID
	 */
	private String InsID;

	/**
	 * 該音軌對應的樂譜
	 */
	private String InsImage;

	/**
	 * 樂譜順序
	 */
	private int Sort;

	public String getInsID() {
		return InsID;
	}

	public void setInsID(String InsID) {
		this.InsID = InsID;
	}

	public String getInsImage() {
		return InsImage;
	}

	public void setInsImage(String InsImage) {
		this.InsImage = InsImage;
	}

	public int getSort() {
		return Sort;
	}

	public void setSort(int Sort) {
		this.Sort = Sort;
	}

}
