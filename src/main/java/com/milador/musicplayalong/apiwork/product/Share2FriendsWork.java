/*
 * Shares one product with a list of friends. beforeCallApi sends the product id and the friend id
 * list, and onCalled returns the string data of the reply, or null when no envelope comes back.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * 分享商品給好友
 * 
 */
public class Share2FriendsWork implements ApiWorkV3<String> {
  private List<String> friendIds;
  private String productId;

  public Share2FriendsWork(String productId, List<String> friendIds) {
    this.friendIds = friendIds;
    this.productId = productId;
  }

  @Override
  public void beforeCallApi(Context context, RestAPIConfig cfg, Map<String, Object> params) throws Exception {
    Type retType = new TypeToken<PackedData<String>>() {
    }.getType();
    cfg.setEntityType(retType);
    // Both values are sent as given, with no null or empty checks, and the friend ids go in as a
    // list rather than a joined string.
    params.put("ProductID", productId);
    params.put("FriendList", friendIds);
  }

  @Override
  public String onCalled(Context ctx, PackedData<String> packed) throws Exception {
    return (packed != null) ? packed.getData() : null;

  }

}
