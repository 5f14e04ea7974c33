/*
 * Describes one gift read by Gson, with the reward kind in RewardType and its value in
 * RewardValue, both as text. isCredit and isProduct compare the type with the constants "1" and
 * "2", so any other or missing type makes both false. productReward is transient, so Gson leaves
 * it null; it is filled only by a caller through setProductReward.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * A gift the user received or sent: credits or a product.
 */
public class Gift {
    @SerializedName("ID")
    private String giftId;
    @SerializedName("Title")
    private String title;
    @SerializedName("SubTitle")
    private String subTitle;
    @SerializedName("Avatar")
    private String avatarUrl;
    @SerializedName("GiftDate")
    private String giftDate;
    @SerializedName("RewardType")
    private String rewardType;
    @SerializedName("RewardValue")
    private String rewardValue;
    @SerializedName("IsReceived")
    private String received;
    private transient ProductV3 productReward;

    public Gift() {
    }

    public String getGiftId() {
        return giftId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getGiftDate() {
        return giftDate;
    }

    public String getRewardValue() {
        return rewardValue;
    }

    public void setProductReward(ProductV3 productReward) {
        this.productReward = productReward;
    }

    public static final String REWARD_TYPE_CREDIT = "1";
    public static final String REWARD_TYPE_PRODUCT = "2";

    public boolean isCredit() {
        return REWARD_TYPE_CREDIT.equals(rewardType);
    }

    public boolean isProduct() {
        return REWARD_TYPE_PRODUCT.equals(rewardType);
    }

    /**
     * Only the exact text "1" counts as received, and null gives false.
     */
    public boolean isReceived() {
        return "1".equals(received);
    }
}
