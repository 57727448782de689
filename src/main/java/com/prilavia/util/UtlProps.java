package com.prilavia.util;

import java.util.Properties;

/**
 * Property lookup helpers.
 */
public final class UtlProps {

    private UtlProps() {
    }

    /**
     * Gets an integer property, or the default when the property is absent.
     */
    public static final int getValue(final Properties props, final String name, final int defaultValue) {
        final String value = props.getProperty(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Gets a string property, or the default when the property is absent.
     */
    public static final String getValue(final Properties props, final String name, final String defaultValue) {
        return props.getProperty(name, defaultValue);
    }
}
