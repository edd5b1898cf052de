package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.LoginResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * This is an example login event handler. It just demonstrates what can be done
 * during the login process.
 */
public class LoginEventHandlerExample extends AbstractEventHandler implements LoginEventInterface {

    @Override
    public void eventInit(Map args) throws EventException {
    }

    /**
     * Accepts only the one hard-coded pair. A null username throws NullPointerException, and so
     * does a null password once the name matches.
     */
    @Override
    public LoginResponse login(String username, String password, Map args) throws EventException {
        boolean result = false;
        String message = null;
        // Indicate if this user is a moderator
        boolean moderator = false;
        //simple test for username and password
        if (username.equals("TestLogin") && password.equals("TestLoginPassword")) {
            result = true;
            message = "login successful";
        } else {
            result = false;
            message = "login invalid!";
        }
        // A failed login still gets the moderator flag and both variable maps below.
        LoginResponse lr = new LoginResponse(result, message);
        //set moderator flag in login response
        lr.setModerator(moderator);

        //setup user server variables
        Map<String, String> userVariablesMap = new HashMap<String, String>();
        // User server variables and response variables each get their own map.
        userVariablesMap.put("Key", "Value");
        lr.setUserServerVariables(userVariablesMap);
        //setup response variables
        Map<String, String> respVariablesMap = new HashMap<String, String>();
        respVariablesMap.put("Key", "Value");
        lr.setResponseVariables(respVariablesMap);

        return lr;
    }
}
