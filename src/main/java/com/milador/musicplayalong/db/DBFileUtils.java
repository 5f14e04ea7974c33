/*
 * Static helpers for the bundled database file in the app's database folder. One removes any copy
 * already there; the other streams the asset of the same name into the folder. Calling delete
 * before copy replaces an old file with the bundled one.
 */
package com.milador.musicplayalong.db;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the database that the app may ship prebuilt in its assets (assets/DB_FILE). When the
 * app is new or updated, DBManager removes the copy in the app's database folder and puts the
 * bundled one in its place before it restores the download records.
 */
public class DBFileUtils {

    public static final String DB_FILE = "gartetor_bundled.db";

    /**
     * Private, so the class is used only through its static methods.
     */
    private DBFileUtils() {
    }

    /**
     * True when no copy is left in the app's database folder; having none counts.
     */
    public static boolean deleteDBFromAppDBDir(Context context) {
        File db = context.getDatabasePath(DB_FILE);
        // When no file exists, the method returns true without calling deleteDatabase.
        if (!db.exists()) {
            return true;
        }
        return context.deleteDatabase(DB_FILE);
    }

    /**
     * True when the bundled file was copied, or when the app bundles none, so there is nothing
     * to copy.
     */
    public static boolean copyDBFromAssetToAppDBDir(Context context) {
        InputStream in;
        try {
            in = context.getAssets().open(DB_FILE);
        } catch (IOException e) {
            // A failed open is taken to mean the app bundles no such asset, so the copy reports
            // success.
            return true;
        }
        File target = context.getDatabasePath(DB_FILE);
        // Creates the databases folder, which may not exist yet on a fresh install.
        target.getParentFile().mkdirs();
        // try-with-resources closes both streams, the asset stream included, on success and on
        // failure.
        try (InputStream src = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = src.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // False only when reading or writing fails after the asset opened.
            return false;
        }
    }
}
