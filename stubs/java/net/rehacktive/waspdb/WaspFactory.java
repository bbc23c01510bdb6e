/*
 * Stand-in for the WaspDb library (net.rehacktive.waspdb), which no package registry serves.
 * Written from the app's calls in database/; only the members the app uses.
 */
package net.rehacktive.waspdb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens databases. One directory gives one shared {@link WaspDb} for the whole process, so every
 * component that opens it sees the same records.
 */
public class WaspFactory {

    private static final Map<String, WaspDb> databases = new HashMap<>();

    /**
     * Opens the database {@code name} kept under the directory {@code path}, creating it when it
     * does not exist yet. This stand-in keeps records unencrypted: the app passes an empty password.
     */
    public static synchronized WaspDb openOrCreateDatabase(String path, String name, String password) {
        File dir = new File(path, name);
        String key = dir.getAbsolutePath();
        WaspDb db = databases.get(key);
        if (db == null) {
            dir.mkdirs();
            db = new WaspDb(dir);
            databases.put(key, db);
        }
        return db;
    }
}
