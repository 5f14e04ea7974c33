/*
 * Specialises the RestabilityAPI client for string payloads: beforeRequest fixes both timeouts at
 * 10000 on the config. onCreatePayload builds the request body either through a settable
 * PayloadCreateAdapter or as Gson JSON of the parameter map. The doRequest overrides only delegate
 * to the superclass.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.api.RestabilityAPI;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

public class GartetorBaseApiV3 extends RestabilityAPI<String> {

	public interface PayloadCreateAdapter {
		String onCreatePayload(Context context, String url, Map<String, Object> parameters, Map<String, String> headers);
	}
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 10000;

	private PayloadCreateAdapter payloadCreateAdapter;

	public GartetorBaseApiV3(Context context) {
		super(context);
	}

	public GartetorBaseApiV3(Context context, RestAPIConfig config) {
		super(context, config);
	}

	public void setPayloadCreateAdapter(PayloadCreateAdapter payloadCreateAdapter) {
		this.payloadCreateAdapter = payloadCreateAdapter;
	}

	@Override
	protected void beforeRequest(RestAPIConfig config) {
		// A null config gets no timeouts.
		if (config != null) {
			config.setConnectionTimeout(CONNECTION_TIMEOUT);
			config.setTimeout(READ_TIMEOUT);
		}
	}

	@Override
	protected String onCreatePayload(String method, Map<String, Object> parameters, Map<String, String> headers) {
		// When set, the adapter alone decides the body and receives the application context; its
		// result is returned even if null.
		if (payloadCreateAdapter != null) {
			return payloadCreateAdapter.onCreatePayload(getAppContext(), method, parameters, headers);
		}
		String payloadData = null;
		// A null parameter map yields a null body rather than Gson's JSON text for null.
		if (parameters != null) {
			final Gson gson = new Gson();
			payloadData = gson.toJson(parameters);
		}
		return payloadData;
	}

	@Override
	public <T> T doRequest() throws MusicPlayAlongAPIException {
		return super.doRequest();
	}

	@Override
	protected <T> T doRequest(Type returnType) throws MusicPlayAlongAPIException {
		return super.doRequest(returnType);
	}
}
