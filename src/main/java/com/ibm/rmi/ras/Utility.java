/*
 * Loads the bundle lazily on the first call and keeps it, and synchronization makes concurrent
 * first calls load it once.
 */
package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the ORB's message texts from the ORBMessages resource beside this class.
 */
public class Utility
{
    private static ResourceBundle messages;

    /**
     * Returns the text for the key, or the key itself when there is none.
     */
    public static synchronized String getMessage(String key)
    {
        try {
            if (messages == null)
                messages = ResourceBundle.getBundle("com.ibm.rmi.ras.ORBMessages");
            return messages.getString(key);
        } catch (MissingResourceException ex) {
            // Also reached when the bundle itself cannot be found; messages then stays null, so
            // the next call tries again.
            return key;
        }
    }
}
