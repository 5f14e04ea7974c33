package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The gifts the user received and the gifts the user sent.
 */
public class UserGifts {
    @SerializedName("Received")
    private List<Gift> receivedGifts;
    @SerializedName("Sent")
    private List<Gift> sentGifts;

    public UserGifts() {
    }

    public List<Gift> getReceivedGifts() {
        return receivedGifts;
    }

    public void setReceivedGifts(List<Gift> receivedGifts) {
        this.receivedGifts = receivedGifts;
    }

    public List<Gift> getSentGifts() {
        return sentGifts;
    }

    public void setSentGifts(List<Gift> sentGifts) {
        this.sentGifts = sentGifts;
    }

}
