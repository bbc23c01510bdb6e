/*
 * Stand-in for the WaspDb library (net.rehacktive.waspdb), which no package registry serves.
 * Written from the app's calls in database/; only the members the app uses.
 */
package net.rehacktive.waspdb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import net.rehacktive.waspdb.internals.collision.exceptions.KeyNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named map of keys to object graphs, kept in one file. Each value is stored serialized, so a
 * read gives a fresh copy and later changes to a read object are not stored until it is put again.
 * Every change is written to the file at once.
 */
public class WaspHash {

    private final File file;
    private final Kryo kryo;
    /** key -> serialized value, in insertion order */
    private final LinkedHashMap<Object, byte[]> entries;

    WaspHash(File file, Kryo kryo) {
        this.file = file;
        this.kryo = kryo;
        this.entries = load();
    }

    /**
     * The value stored under the key, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> V get(Object key) {
        byte[] bytes = entries.get(key);
        return bytes == null ? null : (V) read(bytes);
    }

    /**
     * Stores the value under the key, replacing what was there.
     */
    public synchronized boolean put(Object key, Object value) {
        entries.put(key, write(value));
        save();
        return true;
    }

    /**
     * Removes the key; throws {@link KeyNotFoundException} when it is not stored.
     */
    public synchronized boolean remove(Object key) {
        if (!entries.containsKey(key)) {
            throw new KeyNotFoundException("Key not found: " + key);
        }
        entries.remove(key);
        save();
        return true;
    }

    /**
     * All stored values, in the order their keys were first stored.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> List<V> getAllValues() {
        List<V> values = new ArrayList<>(entries.size());
        for (byte[] bytes : entries.values()) {
            values.add((V) read(bytes));
        }
        return values;
    }

    /**
     * Removes every entry.
     */
    public synchronized void flush() {
        entries.clear();
        save();
    }

    private Object read(byte[] bytes) {
        try (Input input = new Input(bytes)) {
            return kryo.readClassAndObject(input);
        }
    }

    private byte[] write(Object value) {
        try (Output output = new Output(4096, -1)) {
            kryo.writeClassAndObject(output, value);
            return output.toBytes();
        }
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<Object, byte[]> load() {
        if (file.exists()) {
            try (Input input = new Input(new FileInputStream(file))) {
                return (LinkedHashMap<Object, byte[]>) kryo.readClassAndObject(input);
            } catch (Exception e) {
                // an unreadable file (for example cut short by a crash) starts the hash empty
                e.printStackTrace();
            }
        }
        return new LinkedHashMap<>();
    }

    private void save() {
        try (Output output = new Output(new FileOutputStream(file))) {
            kryo.writeClassAndObject(output, entries);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
