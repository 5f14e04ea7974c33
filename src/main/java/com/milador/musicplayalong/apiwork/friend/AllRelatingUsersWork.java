/*
 * Describes one API call that returns a PackedBanzdoUserRelations and sends no parameters:
 * beforeCallApi tells the request config to parse the reply as a PackedData wrapping that type,
 * and onCalled unwraps it.
 */
package com.milador.musicplayalong.apiwork.friend;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.PackedBanzdoUserRelations;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 取得某登入者所有相關的使用者關係清單
 * 
 */
public class AllRelatingUsersWork implements ApiWorkV3<PackedBanzdoUserRelations> {
  @Override
  public void beforeCallApi(Context context, RestAPIConfig cfg, Map<String, Object> params) throws Exception {
    // The anonymous TypeToken subclass keeps the full generic type, which a plain class literal
    // would lose.
    Type retType = new TypeToken<PackedData<PackedBanzdoUserRelations>>() {
    }.getType();
    cfg.setEntityType(retType);
  }

  @Override
  public PackedBanzdoUserRelations onCalled(Context ctx, PackedData<PackedBanzdoUserRelations> packed) throws Exception {
    // A null envelope yields null rather than an exception.
    return (packed != null) ? packed.getData() : null;
  }
}
