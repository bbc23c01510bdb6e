/*
 * Stand-in for the WaspDb library (net.rehacktive.waspdb), which no package registry serves.
 * Written from the app's calls in database/; only the members the app uses.
 */
package net.rehacktive.waspdb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A database: a directory holding one file per named hash. Values are whole object graphs,
 * written with Kryo, so the stored classes need not be Serializable.
 */
public class WaspDb {

    private final File dir;
    private final Kryo kryo;
    private final Map<String, WaspHash> hashes = new HashMap<>();

    WaspDb(File dir) {
        this.dir = dir;
        kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setClassLoader(WaspDb.class.getClassLoader());
        // classes without a no-arg constructor are created without one
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
    }

    /**
     * The hash with this name; opening the same name again gives the same records.
     */
    public synchronized WaspHash openOrCreateHash(String name) {
        WaspHash hash = hashes.get(name);
        if (hash == null) {
            hash = new WaspHash(new File(dir, name + ".hash"), kryo);
            hashes.put(name, hash);
        }
        return hash;
    }
}
