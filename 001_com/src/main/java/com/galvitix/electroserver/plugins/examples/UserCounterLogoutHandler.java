/*
 * Logout handler that lowers the static user count kept by UserCounterLoginHandler, so the count
 * equals logins minus logouts.
 */
package com.galvitix.electroserver.plugins.examples;

import com.galvitix.electroserver.plugins.AbstractEventHandler;
import com.galvitix.electroserver.plugins.EventException;
import com.galvitix.electroserver.plugins.LogOutEventInterface;

import java.util.Map;

public class UserCounterLogoutHandler extends AbstractEventHandler implements LogOutEventInterface {

    public void eventInit(Map parameters) throws EventException {
    }

    public void logOut(String userName) throws EventException {
        // Uses the same lock-guarded counter as the login side.
        UserCounterLoginHandler.decrementUserCount();
    }
}
