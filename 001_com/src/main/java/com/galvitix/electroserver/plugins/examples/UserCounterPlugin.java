/*
 * Plugin that starts a CounterThread at init to log the user count to a file, and stops it on
 * destroy. The interval in milliseconds and the fileLocation are read from the init parameters.
 */
package com.galvitix.electroserver.plugins.examples;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;

import java.io.IOException;
import java.util.Map;

public class UserCounterPlugin extends AbstractPlugin {

    /**
     * The default of 1000 ms is kept when no interval parameter is given; a non-numeric value
     * makes parseInt throw out of pluginInit.
     */
    private int interval = 1000;
    private CounterThread thread;

    public void pluginInit(Map parameters) throws PluginException {

        String intervalString = (String) parameters.get("interval");
        String fileLocation = (String) parameters.get("fileLocation");

        if (intervalString != null) {
            interval = Integer.parseInt(intervalString);
        }

        try {
            thread = new CounterThread(interval, fileLocation, this.getPluginHelper());
        } catch (IOException e) {
            // Wrapping the IOException fails plugin init with the file path in the message, before
            // any thread starts.
            throw new PluginException("Cannot open the counter file '" + fileLocation + "': " + e.getMessage(), e);
        }
        thread.start();

    }

    public void pluginRequest(Map parameters) throws PluginException {
    }

    public void pluginDestroy() throws PluginException {

        // Only clears the flag; the thread exits after its current sleep and then closes the file.
        thread.setActive(false);

    }
}
