package com.milador.musicplayalong.music;

/**
 * Data for one track. MusicInfo.prepareMusic rewrites mp3File and InsImage to local paths and
 * decides mOn.
 */
public class Music {

	private String InsID;
	private String InsImage;
	private String InsName;
	private int Volume;
	private int Panport;
	private int Channel;
	private String mp3File;
	private int Sort;
	/**
	 * false until setOn. prepareMusic sets it from InsID and the product mode.
	 */
	private boolean mOn;
	public boolean isOn() {
		return mOn;
	}

	public void setOn(boolean on) {
		mOn = on;
	}

	// get method
	/**
	 * @return the insID
	 */
	public String getInsID() {
		return InsID;
	}

	/**
	 * @return the insName
	 */
	public String getInsName() {
		return InsName;
	}

	public void setInsName(String name) {
		InsName = name;
	}

	/**
	 * @return the insImage
	 */
	public String getInsImage() {
		return InsImage;
	}

	/**
	 * @return the volume
	 */
	public int getVolume() {
		return Volume;
	}

	/**
	 * @return the Panport
	 */
	public int getPanport() {
		return Panport;
	}

	/**
	 * @return the Channel
	 */
	public int getChannel() {
		return Channel;
	}

	/**
	 * @return the mp3File
	 */
	public String getMp3File() {
		return mp3File;
	}

	/**
	 * @return the sort
	 */
	public int getSort() {
		return Sort;
	}

	// set method

	/**
	 * @param id
	 *            the insID to set
	 */
	public void setInsID(String id) {
		InsID = id;
	}

	/**
	 * @param image
	 *            the insImage to set
	 */
	public void setInsImage(String image) {
		InsImage = image;
	}

	/**
	 * @param volume
	 *            the volume to set
	 */
	public void setVolume(int volume) {
		Volume = volume;
	}

	/**
	 * @param Panport
	 *            the Panport to set
	 */
	public void setPanport(int Panport) {
		this.Panport = Panport;
	}

	/**
	 * @param channel
	 *            the Channel to set
	 */
	public void setChannel(int channel) {
		Channel = channel;
	}

	/**
	 * @param mp3File
	 *            the mp3File to set
	 */
	public void setMp3File(String mp3File) {
		this.mp3File = mp3File;
	}

	/**
	 * @param sort
	 *            the sort to set
	 */
	public void setSort(int sort) {
		Sort = sort;
	}

}
