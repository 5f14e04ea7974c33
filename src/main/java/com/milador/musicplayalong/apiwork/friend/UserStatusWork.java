/*
 * Requests one user's status as a string: the constructor keeps the id, beforeCallApi declares the
 * reply type and sends the id as MemberNo, and onCalled unwraps the PackedData.
 */
package com.milador.musicplayalong.apiwork.friend;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 取得某使用者狀態
 * 
 */
public class UserStatusWork implements ApiWorkV3<String> {
  private String userId;

  public UserStatusWork(String userId) {
    this.userId = userId;
  }

  @Override
  public void beforeCallApi(Context context, RestAPIConfig cfg, Map<String, Object> params) throws Exception {
    Type retType = new TypeToken<PackedData<String>>() {
    }.getType();
    cfg.setEntityType(retType);
    params.put("MemberNo", userId);
  }

  @Override
  public String onCalled(Context ctx, PackedData<String> packed) throws Exception {
    // Returns null when no reply envelope comes back, so callers must handle null.
    return (packed != null) ? packed.getData() : null;
  }
}
