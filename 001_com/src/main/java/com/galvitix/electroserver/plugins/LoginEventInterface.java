package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.LoginResponse;

import java.util.Map;

public interface LoginEventInterface {
    
    /**
     * Given the login message, the user name and the user variables.
     */
    public LoginResponse login(String message, String userName, Map userVariables) throws EventException;
    
}
