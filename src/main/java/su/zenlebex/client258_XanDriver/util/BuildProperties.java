/*
 * Reads the system build.prop file from the Android root directory into a Properties object once,
 * inside load(), and answers every later key lookup from that in-memory snapshot.
 */
package su.zenlebex.client258_XanDriver.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildProperties {

    private final Properties properties;

    /**
     * Throws IOException if the file cannot be opened or parsed; once built, the properties are
     * never reloaded.
     */
    private BuildProperties() throws IOException {
        InputStream inputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        this.properties = new Properties();
        this.properties.load(inputStream);
        inputStream.close();
    }

    public static BuildProperties load() throws IOException {
        return new BuildProperties();
    }

    public String getProperty(String key) {
        // Returns null when the key is absent.
        return this.properties.getProperty(key);
    }

    public String getPropertyOrDefault(String key, String defaultValue) {
        return this.properties.getProperty(key, defaultValue);
    }
}
