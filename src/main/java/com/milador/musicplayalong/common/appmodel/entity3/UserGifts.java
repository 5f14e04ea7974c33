/*
 * Gson fills both lists from the Received and Sent keys of one response; a list whose key is
 * missing stays null rather than empty.
 */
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

    public List<Gift> getSentGifts() {
        return sentGifts;
    }

}
