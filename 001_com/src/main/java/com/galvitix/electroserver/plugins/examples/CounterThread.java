/*
 * Background thread that repeatedly writes a timestamp and the logged-in user count from the
 * PluginHelper to standard output and to a file. The constructor opens the file, run loops until
 * setActive(false) or an interruption, and the writer is closed when the loop ends.
 */
package com.galvitix.electroserver.plugins.examples;

import com.galvitix.electroserver.plugins.utilities.PluginHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

class CounterThread extends Thread {

    private int interval;
    private PluginHelper helper;
    private String fileLocation;
    /**
     * Volatile so a false set from another thread is seen by the loop, which only checks it after
     * the current sleep ends.
     */
    private volatile boolean active = true;
    private BufferedWriter writer;

    /**
     * Throws if the file cannot be opened, so the plugin's init fails instead of the thread.
     */
    public CounterThread(int interval, String fileLocation, PluginHelper helper) throws IOException {
        super();
        this.interval = interval;
        this.helper = helper;
        this.fileLocation = fileLocation;
        // FileWriter with a path replaces any existing contents of the file.
        writer = new BufferedWriter(new FileWriter(fileLocation));
    }

    public void run() {
        try {
            while (active) {
                // For example, the date text followed by ", 3" when three users are counted.
                String line = new Date().toString() + ", " + helper.getLoggedInUserCount() + "\n";
                System.out.print(line);
                writer.write(line);
                // Flushing every line keeps the file current during a long run.
                writer.flush();
                try {
                    // The interval is in milliseconds; an interruption here leaves the loop
                    // through the break.
                    sleep(interval);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every exit path; a failure to close is ignored.
                writer.close();
            } catch (IOException closeFailed) {
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
