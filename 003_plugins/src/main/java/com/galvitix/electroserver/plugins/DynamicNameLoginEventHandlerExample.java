package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.LoginResponse;

import java.util.Map;

/**
 * This demonstrates generating usernames on the fly. If the user supplies a
 * username other than "testName", that will not be modified.
 */
public class DynamicNameLoginEventHandlerExample extends AbstractEventHandler implements LoginEventInterface {

    @Override
    public void eventInit(Map args) throws EventException {
    }

    @Override
    public LoginResponse login(String username, String password, Map args) throws EventException {
        getEventHelper();
        boolean result = true;
        String message = null;
        LoginResponse lr = new LoginResponse(result, message);
        if (username == null || username.length() == 0 || username.equals("testName")) {
            lr.setUsername("user_" + System.currentTimeMillis());
        }
        return lr;

    }
}
