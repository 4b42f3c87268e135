package com.ibm.team.repository.servlet.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The servlet's texts, read from messages.properties beside this class.
 */
public class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("com.ibm.team.repository.servlet.internal.messages"); //$NON-NLS-1$

    /**
     * @return the text for the server's log and its answers
     */
    public static String getServerString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * @return the text shown to a client
     */
    public static String getClientString(String key) {
        return getServerString(key);
    }
}
