/*
 * Read-only holder for the two social IDs that Gson reads from a response; it has no setters, so
 * only deserialization fills them.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

public class WeChatInfo {

    @SerializedName("SocialID")
    private String socialId;
    @SerializedName("Wechat_OpenID")
    private String weChatOpenId;

    public String getSocialId() {
        return socialId;
    }

    public String getWeChatOpenId() {
        return weChatOpenId;
    }

}
