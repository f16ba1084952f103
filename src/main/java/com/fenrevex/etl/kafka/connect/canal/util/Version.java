/*
 * Reads the version once, when the class loads, from a classpath properties file.
 */
package com.fenrevex.etl.kafka.connect.canal.util;

import java.io.InputStream;
import java.util.Properties;

public class Version {

    private static final String VERSION;

    static {
        Properties properties = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("/kafka-connect-canal.properties")) {
            properties.load(in);
        } catch (Exception e) {
            // When the resource is missing, load gets a null stream and throws, so the first use
            // of Version fails instead of returning null.
            throw new ExceptionInInitializerError(e);
        }
        // Null when the file has no version key.
        VERSION = properties.getProperty("version");
    }

    /**
     * The project version that the build wrote into kafka-connect-canal.properties.
     */
    public static String getVersion() {
        return VERSION;
    }
}
