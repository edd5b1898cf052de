/*
 * Login handler that accepts every login and counts it in a static counter shared by all instances
 * and lowered by the logout handler. Changes to the counter are guarded by LOCK, and updateTimer
 * prints the count at most once per INTERVAL.
 */
package com.galvitix.electroserver.plugins.examples;

import com.galvitix.electroserver.plugins.AbstractEventHandler;
import com.galvitix.electroserver.plugins.EventException;
import com.galvitix.electroserver.plugins.LoginEventInterface;
import com.galvitix.electroserver.plugins.utilities.LoginResponse;

import java.util.Map;

public class UserCounterLoginHandler extends AbstractEventHandler implements LoginEventInterface {

    private static Object LOCK = new Object();
    private static int counter = 0;
    private static long lastTime = 0;
    private static final int INTERVAL = 1000;

    public void eventInit(Map parameters) throws EventException {
    }

    public LoginResponse login(String userName, String password, Map eventVariables) throws EventException {
        incrementUserCount();
        return new LoginResponse(true, null);
    }

    public static void displayUserCount() {
        System.out.println("User Count: " + counter);
    }

    public static void incrementUserCount() {
        // Locking the shared LOCK stops concurrent increments and decrements from losing updates.
        synchronized (LOCK) {
            counter++;
        }
    }

    public static void decrementUserCount() {
        synchronized (LOCK) {
            counter--;
        }
    }

    public static void updateTimer() {
        long currentTime = System.currentTimeMillis();

        // With lastTime 5000, a call at 5800 prints nothing, and a call at 6001 prints and sets
        // lastTime to 6001; a call at exactly 6000 does not print.
        if (currentTime > (lastTime + INTERVAL)) {
            displayUserCount();
            lastTime = currentTime;
        }
    }
}
