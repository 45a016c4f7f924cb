package com.fensalor.web.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The server's messages, from the bundle com.fensalor.web.resources.messages.
 */
public class Resources {
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.fensalor.web.resources.messages");

    /**
     * @throws java.util.MissingResourceException for an unknown key
     */
    public static String getText(String key) {
        return bundle.getString(key);
    }

    public static String getText(String key, Object[] args) {
        return MessageFormat.format(getText(key), args);
    }

    public static String _T(String key) {
        return getText(key);
    }
}
