/*
 * Searches users by keyword and returns a list of GartetorUser. beforeCallApi declares the reply
 * type and adds the keyword, and onCalled unwraps the data, returning null for a missing envelope.
 */
package com.milador.musicplayalong.apiwork.friend;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * 查詢使用者
 * 
 */
public class UsersQueryWork implements ApiWorkV3<List<GartetorUser>> {
  private String keyword;

  public UsersQueryWork(String keyword) {
    this.keyword = keyword;
  }

  @Override
  public void beforeCallApi(Context context, RestAPIConfig cfg, Map<String, Object> params) throws Exception {
    Type retType = new TypeToken<PackedData<List<GartetorUser>>>() {
    }.getType();
    cfg.setEntityType(retType);
    // With a null or empty keyword, no Keyword parameter is added at all, so the request goes out
    // without it.
    if (!TextUtils.isEmpty(keyword)) {
      params.put("Keyword", keyword);
    }
  }

  @Override
  public List<GartetorUser> onCalled(Context ctx, PackedData<List<GartetorUser>> packed) throws Exception {
    return (packed != null) ? packed.getData() : null;
  }
}
