/*
 * Adds a fixed set of request headers to every request passing through OkHttp and attaches the
 * stored access token when one exists. intercept copies the request through newBuilder and adds
 * language, content type, app type, Connection: close and app version. It then reads the token
 * from SharedPrefManager on each call, so a token saved or cleared later takes effect on the next
 * request.
 */
package com.milador.musicplayalong.apiService;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor
{
    //private static final constants
    private static final String HEADER_LANG = "Accept-Language";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_APP_TYPE = "AppType";
    private static final String HEADER_TOKEN = "AccessToken";
    private static final String HEADER_CONNECTION = "Connection";
    private static final String CONNECTION_VALUE = "close";
    private static final String HEADER_APP_VERSION = "AppVersion";



    private Context mContext;

    public HeaderInterceptor(Context context)
    {
        this.mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        // add headers
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        builder.addHeader(HEADER_LANG, AppUtils.getCountryCode())
                .addHeader(HEADER_CONTENT_TYPE, "application/json; charset=utf-8")
                .addHeader(HEADER_APP_TYPE, mContext.getString(R.string.api_header_app_type))
                .addHeader(HEADER_CONNECTION, CONNECTION_VALUE)
                .addHeader(HEADER_APP_VERSION, AppUtils.getAppVerNumberField(mContext));
        String token = SharedPrefManager.shared(mContext).getTokenId();
        // A null or empty token adds no AccessToken header at all rather than an empty one.
        if(!TextUtils.isEmpty(token))
            builder.addHeader(HEADER_TOKEN, token);

        // proceed sends the rebuilt request; passing the original request would drop every added
        // header.
        return chain.proceed(builder.build());
    }
}
