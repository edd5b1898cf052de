/*
 * Each method copies the plugin collection to an array and calls the same callback on every
 * element in array order, casting each to AbstractPlugin.
 */
package com.galvitix.electroserver.plugins.utilities;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;

import java.util.Collection;

/**
 * Calls one of the plugin callbacks on each plugin of a room; the first failure stops the rest.
 */
public class RunPluginHelper {

    public static void runUserEnter(Collection plugins, String userName, int userNumber) throws PluginException {
        // Looping over the copy keeps the loop unaffected if a callback adds plugins to or removes
        // them from the collection.
        Object[] all = plugins.toArray();
        for (int i = 0; i < all.length; i++) {
            ((AbstractPlugin) all[i]).pluginUserEnter(userName, userNumber);
        }
    }

    public static void runUserExit(Collection plugins, String userName, int userNumber) throws PluginException {
        Object[] all = plugins.toArray();
        for (int i = 0; i < all.length; i++) {
            ((AbstractPlugin) all[i]).pluginUserExit(userName, userNumber);
        }
    }

    public static void runDestroy(Collection plugins) throws PluginException {
        Object[] all = plugins.toArray();
        for (int i = 0; i < all.length; i++) {
            ((AbstractPlugin) all[i]).pluginDestroy();
        }
    }
}
