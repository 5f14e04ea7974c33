/*
 * Chooses the API server: a set api.base.url system property wins; otherwise a debuggable build
 * gets the QA server and a release build gets production. URL returns the full base with scheme
 * and trailing slash, and Domain, when given a context, returns the host without them.
 */
package com.milador.lib.model.api;

import android.content.Context;

import com.milador.lib.utility.AppUtils;

public class MusicPlayAlongAPIServer {
    private static final String PROD_URL = "http://api3.musicapp.example/" ;
    private static final String PROD_DOMAIN = "api3.musicapp.example" ;
    private static final String QA_URL = "http://testapi3.musicapp.example/" ;
    private static final String QA_DOMAIN = "testapi3.musicapp.example" ;

    private MusicPlayAlongAPIServer() {}

    public static final String Domain(Context context) {
        // The setting api.base.url (e.g. http://127.0.0.1:8080/) points the app at another server.
        if (System.getProperty("api.base.url") != null) {
            return System.getProperty("api.base.url").replaceAll("^\\w+://|/$", "");
        }
        String domain;
        if (context == null) {
            domain = QA_URL ;
        } else {
            boolean isDebugging = AppUtils.isDebuggable(context);
            domain = isDebugging ? QA_DOMAIN :  PROD_DOMAIN;
        }

        return domain;
    }

    public static final String URL(Context context) {
        if (System.getProperty("api.base.url") != null) {
            return System.getProperty("api.base.url");
        }
        String url;
        if (context == null) {
            url = QA_URL ;
        } else {
            boolean isDebugging = AppUtils.isDebuggable(context);
            // Debuggability is read on each call, not cached.
            url = isDebugging ? QA_URL : PROD_URL;
        }

        return url;
    }
}
