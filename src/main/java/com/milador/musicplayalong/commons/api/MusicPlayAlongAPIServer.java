/*
 * Chooses between the production and QA server addresses based on whether the app is debuggable.
 * Domain returns host names, and URL returns base URLs with scheme and trailing slash. Both return
 * the QA value for a null context or a debuggable app, and the production value otherwise. The
 * private constructor keeps the class static-only.
 */
package com.milador.musicplayalong.commons.api;

import android.content.Context;

import com.milador.lib.utility.AppUtils;

/**
 * 依debug狀態提供API Server網址與網域
 * <p/>
 */
public class MusicPlayAlongAPIServer {
    private static final String PROD_URL = "http://api.musicservice.example/";
    private static final String QA_URL = "http://testapi.musicservice.example/";
    private static final String PROD_DOMAIN = "api.musicservice.example";
    private static final String QA_DOMAIN = "testapi.musicservice.example";
    private MusicPlayAlongAPIServer() {

    }
    public static final String Domain(Context androidContext) {
        boolean isDebugMode = false;
        // isDebugMode starts false, so any non-null context takes this branch.
        if (!isDebugMode && androidContext != null) {
            isDebugMode = AppUtils.isDebuggable(androidContext);
        } else if (androidContext == null) {
            return QA_DOMAIN;
        }
        return isDebugMode ? QA_DOMAIN : PROD_DOMAIN;
    }
    public static final String URL(Context androidContext) {
        boolean isDebugMode = false;
        if (!isDebugMode && androidContext != null) {
            isDebugMode = AppUtils.isDebuggable(androidContext);
        } else if (androidContext == null) {
            return QA_URL;
        }
        return isDebugMode ? QA_URL : PROD_URL;
    }
}
