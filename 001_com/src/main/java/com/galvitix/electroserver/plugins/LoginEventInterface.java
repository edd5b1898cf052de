package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.LoginResponse;

import java.util.Map;

public interface LoginEventInterface {
    
    /**
     * Given the user name, the password and the login's event handler variables.
     */
    public LoginResponse login(String userName, String password, Map eventHandlerVariables) throws EventException;
    
}
