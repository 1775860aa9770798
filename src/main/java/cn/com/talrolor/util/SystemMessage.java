/*
 * Loads system.properties once, in the static block, and serves trimmed string and integer lookups
 * with fallbacks.
 */
package cn.com.talrolor.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings read once from system.properties on the classpath.
 */
public class SystemMessage {

    private static final Logger logger = LoggerFactory.getLogger(SystemMessage.class);

    private static final Properties props = new Properties();

    static {
        try (InputStream in = SystemMessage.class.getClassLoader().getResourceAsStream("system.properties")) {
            // If the file is missing or unreadable, props stays empty and every lookup returns
            // null or its default.
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                logger.error("system.properties not found on the classpath");
            }
        } catch (Exception e) {
            logger.error("load system.properties error", e);
        }
    }

    public static String getString(String key) {
        String value = props.getProperty(key);
        return value == null ? null : value.trim();
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        // A value empty after trimming counts as absent, so "key=" yields defaultValue.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static Integer getInteger(String key, int defaultValue) {
        String value = getString(key);
        try {
            // For example, " 42 " is trimmed to 42, while "abc" is logged and defaultValue
            // returned.
            return value == null || value.isEmpty() ? defaultValue : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            logger.error("setting " + key + " is not a number: " + value);
            return defaultValue;
        }
    }
}
