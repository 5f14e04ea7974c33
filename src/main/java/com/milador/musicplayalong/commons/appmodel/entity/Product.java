/*
 * Data holder for one sellable product as it arrives in JSON. Each private field is bound to a
 * capitalised JSON key through @SerializedName, so Gson fills the fields by reflection, and the
 * getters and setters only read and write them. No method computes or validates anything, so a key
 * missing from the JSON leaves a String field null and a numeric field zero.
 */
package com.milador.musicplayalong.commons.appmodel.entity;

import com.google.gson.annotations.SerializedName;

public class Product {

	/**
	 * String codes named for single and package products; productType is also a String, so any
	 * comparison with these must use equals rather than ==.
	 */
	public final static String TYPE_SINGLE = "1";
	public final static String TYPE_PACKAGE = "2";

	@SerializedName("ProductID")
	private String productId;

	@SerializedName("ProductType")
	private String productType;

	@SerializedName("Cover")
	private String cover;

	@SerializedName("Title")
	private String title;

	@SerializedName("ComposerName")
	private String composerName;

	@SerializedName("Publishers")
	private String publishers;

	@SerializedName("PriceLabel")
	private String priceLabel;

	/**
	 * Numeric price kept apart from the display strings priceLabel and oldPriceLabel; as a double
	 * it stays 0 when the Price key is absent.
	 */
	@SerializedName("Price")
	private double price;

	@SerializedName("PriceOldLabel")
	private String oldPriceLabel;

	@SerializedName("MarketingLabelID")
	private String marketingLabelId;

	@SerializedName("MarketingLabel")
	private String marketingLabel;

	/**
	 * Count held separately from the productIds string; nothing in this class keeps the two
	 * consistent.
	 */
	@SerializedName("ProductIDsNum")
	private int productIdsNum;

	/**
	 * credit is numeric while the CreditOld key maps to a String, so comparing current and old
	 * credit needs parsing first.
	 */
	@SerializedName("Credit")
	private int credit;

	@SerializedName("CreditOld")
	private String oldCredit;

	/**
	 * The Java name differs from the JSON key AppleIAPID; Gson matches on the annotation, so
	 * renaming the field is harmless but editing the annotation breaks parsing of this key.
	 */
	@SerializedName("AppleIAPID")
	private String appleApiId;

	@SerializedName("ProductIDs")
	private String productIds;

	@SerializedName("Solo")
	private String solo;

	@SerializedName("TrialMP3")
	private String trialMP3;

	@SerializedName("SellStatus")
	private String sellStatus;

	public String getAppleApiId() {
		return appleApiId;
	}

	public void setAppleApiId(String appleApiId) {
		this.appleApiId = appleApiId;
	}

	public String getComposerName() {
		return composerName;
	}

	public void setComposerName(String composerName) {
		this.composerName = composerName;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public String getMarketingLabel() {
		return marketingLabel;
	}

	public void setMarketingLabel(String marketingLabel) {
		this.marketingLabel = marketingLabel;
	}

	public String getMarketingLabelId() {
		return marketingLabelId;
	}

	public void setMarketingLabelId(String marketingLabelId) {
		this.marketingLabelId = marketingLabelId;
	}

	public String getOldCredit() {
		return oldCredit;
	}

	public void setOldCredit(String oldCredit) {
		this.oldCredit = oldCredit;
	}

	public String getOldPriceLabel() {
		return oldPriceLabel;
	}

	public void setOldPriceLabel(String oldPriceLabel) {
		this.oldPriceLabel = oldPriceLabel;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPriceLabel() {
		return priceLabel;
	}

	public void setPriceLabel(String priceLabel) {
		this.priceLabel = priceLabel;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductIds() {
		return productIds;
	}

	public void setProductIds(String productIds) {
		this.productIds = productIds;
	}

	public int getProductIdsNum() {
		return productIdsNum;
	}

	public void setProductIdsNum(int productIdsNum) {
		this.productIdsNum = productIdsNum;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getPublishers() {
		return publishers;
	}

	public void setPublishers(String publishers) {
		this.publishers = publishers;
	}

	public String getSellStatus() {
		return sellStatus;
	}

	public void setSellStatus(String sellStatus) {
		this.sellStatus = sellStatus;
	}

	public String getSolo() {
		return solo;
	}

	public void setSolo(String solo) {
		this.solo = solo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTrialMP3() {
		return trialMP3;
	}

	public void setTrialMP3(String trialMP3) {
		this.trialMP3 = trialMP3;
	}

}
