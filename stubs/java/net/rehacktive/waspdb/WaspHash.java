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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named map of keys to object graphs, kept in memory and in one file. A read gives back the
 * stored instance itself, so changes made to it are seen by every later read; an instance stored
 * again under another key (its id changed) is moved there. Each put, remove or flush writes the
 * file at once, with the values as they were when last put.
 */
public class WaspHash {

    private final File file;
    private final Kryo kryo;
    /** key -> serialized value, in insertion order: the file's content */
    private final LinkedHashMap<Object, byte[]> entries;
    /** key -> stored instance, in the same order */
    private final LinkedHashMap<Object, Object> values = new LinkedHashMap<>();

    WaspHash(File file, Kryo kryo) {
        this.file = file;
        this.kryo = kryo;
        this.entries = load();
        for (Map.Entry<Object, byte[]> entry : entries.entrySet()) {
            values.put(entry.getKey(), read(entry.getValue()));
        }
    }

    /**
     * The value stored under the key, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> V get(Object key) {
        return (V) values.get(key);
    }

    /**
     * Stores the value under the key, replacing what was there; the same instance under another key is removed.
     */
    public synchronized boolean put(Object key, Object value) {
        values.entrySet().removeIf(e -> e.getValue() == value && !key.equals(e.getKey()));
        entries.keySet().retainAll(values.keySet());
        entries.put(key, write(value));
        values.put(key, value);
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
        values.remove(key);
        save();
        return true;
    }

    /**
     * All stored values, in the order their keys were first stored.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> List<V> getAllValues() {
        return new ArrayList<>((Collection<V>) values.values());
    }

    /**
     * Removes every entry.
     */
    public synchronized void flush() {
        entries.clear();
        values.clear();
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
