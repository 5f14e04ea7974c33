/*
 * Sits in the OkHttp interceptor chain and keeps on disk the text of each request's last
 * successful reply, falling back to that text when the network call fails. intercept builds a key
 * from the request before sending it, so the same key is at hand on both the success and the
 * failure path. cacheKey, cacheFile, writeCache and readCache share one folder under the app's
 * cache directory, holding one file per key. No state is held between calls apart from those
 * files.
 */
package com.milador.musicplayalong.cache;

import android.content.Context;
import android.util.Log;

import com.milador.musicplayalong.GartetorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Keeps the last successful reply of every POST (by URL and body) in the app's cache folder. When
 * a later call of the same request fails to reach the server, the kept reply is handed on as the
 * message of a PostCacheEvent, which RxUtils.PostCacheTransformer turns back into the reply.
 */
public class PostCacheInterceptor implements Interceptor {

    private static final String CACHE_FOLDER = "post_cache";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The key is made before proceeding because the failure branch needs it and has no reply
        // to take it from.
        String key = cacheKey(request);
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // With a kept reply, the failure becomes a PostCacheEvent carrying that text; with
            // none, or with an unreadable file, the original IOException goes on unchanged.
            String cached = readCache(key);
            if (cached != null) {
                throw new PostCacheEvent(cached);
            }
            throw e;
        }

        ResponseBody body = response.body();
        // Only a successful status with a body is stored, so an error reply never overwrites a
        // good kept one; every other response passes through untouched.
        if (response.isSuccessful() && body != null) {
            MediaType contentType = body.contentType();
            // string() reads the whole body and closes it, so the response has to be rebuilt below
            // with a fresh body holding the same text and content type.
            String json = body.string();
            writeCache(key, json);
            return response.newBuilder().body(ResponseBody.create(contentType, json)).build();
        }
        return response;
    }

    private static String cacheKey(Request request) throws IOException {
        StringBuilder sb = new StringBuilder(request.method()).append(' ').append(request.url());
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            sb.append(' ').append(buffer.readUtf8());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the String hashCode names the file instead and may be negative, such as
            // "-12345".
            return String.valueOf(sb.toString().hashCode());
        }
    }

    private static File cacheFile(String key) {
        Context context = GartetorApplication.getApp();
        // Before the application object is available there is no cache directory, so reads and
        // writes quietly do nothing.
        if (context == null) {
            return null;
        }
        File folder = new File(context.getCacheDir(), CACHE_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, key);
    }

    private static void writeCache(String key, String json) {
        File file = cacheFile(key);
        if (file == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged; the fresh reply is still returned to the caller.
            Log.e("PostCacheInterceptor", "cache write failed: " + e);
        }
    }

    private static String readCache(String key) {
        File file = cacheFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The file is read whole. read may return fewer bytes than asked, so the loop
                // keeps going, and it stops early at end of stream if the file proves shorter than
                // its length said; only the bytes actually read are decoded.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(data, 0, read, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A read error counts as having no kept reply, so intercept rethrows the network
            // error.
            return null;
        }
    }
}
