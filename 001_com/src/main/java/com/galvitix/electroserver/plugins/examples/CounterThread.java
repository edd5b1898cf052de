package com.galvitix.electroserver.plugins.examples;

import com.galvitix.electroserver.plugins.utilities.PluginHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

/**
 * Appends one line of the form "date, count" to the file every interval milliseconds until
 * setActive(false) is seen.
 */
class CounterThread extends Thread {

    private int interval;
    private PluginHelper helper;
    private String fileLocation;
    private boolean active = true;
    private BufferedWriter writer;

    public CounterThread(int interval, String fileLocation, PluginHelper helper) {
        super();
        this.interval = interval;
        this.helper = helper;
        this.fileLocation = fileLocation;
        try {
            // If opening the file fails, writer stays null and the first write in run throws,
            // ending the thread.
            writer = new BufferedWriter(new FileWriter(fileLocation));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        try {
            // The flag is checked only once per pass, so stopping can take up to one full
            // interval.
            while (active) {
                String line = new StringBuffer().append(new Date().toString()).append(", ").append(helper.getLoggedInUserCount()).append("\n").toString();
                System.out.print(line);
                writer.write(line);
                writer.flush();
                try {
                    // An interrupt during the sleep ends the loop instead of being ignored.
                    sleep(interval);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Not reached when a write fails, so the file is then left open.
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
