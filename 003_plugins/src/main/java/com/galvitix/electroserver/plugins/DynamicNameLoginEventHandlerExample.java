package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.LoginResponse;

import java.util.Map;

/**
 * This demonstrates generating usernames on the fly. If the user supplies a
 * username other than "testName", that will not be modified.
 */
public class DynamicNameLoginEventHandlerExample extends AbstractEventHandler implements LoginEventInterface {

    // The last number given, so two logins in the same millisecond still get two names
    private static long lastNumber;

    @Override
    public void eventInit(Map args) throws EventException {
    }

    @Override
    public LoginResponse login(String username, String password, Map args) throws EventException {
        LoginResponse lr = new LoginResponse(true, null);
        if (username == null || username.length() == 0 || username.equals("testName")) {
            // Locks the class, not this instance, because the counter is static and shared.
            synchronized (DynamicNameLoginEventHandlerExample.class) {
                // Never reuses a number, even within one millisecond or if the clock steps back:
                // last 1000 and clock 1000 gives 1001.
                lastNumber = Math.max(lastNumber + 1, System.currentTimeMillis());
                lr.setUsername("user_" + lastNumber);
            }
        }
        return lr;

    }
}
