/*
 * Callbacks for one API call: beforeCallApi fills the request parameters before sending, and
 * onCalled turns the parsed response into the result.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;

import java.util.Map;

public interface ApiWorkV3<V> {
	void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> parameters) throws Exception;

	V onCalled(Context context, PackedData<V> packedData) throws Exception;
}
