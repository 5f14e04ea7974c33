/*
 * Supplies the TLS pieces ClientUtil needs, each kept once per component. The trust manager is the
 * first X509 one from the platform's default TrustManagerFactory, and the socket factory comes
 * from an SSLContext built on that same trust manager. As a result, the factory wrapped by
 * ModernTLSSocketFactory and the trust manager handed to OkHttp agree.
 */
package com.gartetor.http.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

/**
 * Provides the shared OkHttpClient, the platform's default X509 trust manager and a TLS socket
 * factory that uses it.
 */
@Module
public class NetworkUtilsModule {

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        return new OkHttpClient();
    }

    @Provides
    @Singleton
    X509TrustManager provideTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            // A missing X509 manager, like a missing algorithm, turns into an unchecked
            // IllegalStateException when the graph first asks for it.
            throw new IllegalStateException("No X509TrustManager");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Provides
    @Singleton
    SSLSocketFactory provideSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // uses the default source.
            context.init(null, new TrustManager[]{trustManager}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
