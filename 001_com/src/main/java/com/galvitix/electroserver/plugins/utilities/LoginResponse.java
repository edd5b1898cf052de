package com.galvitix.electroserver.plugins.utilities;

import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A login event handler's answer: whether the login is accepted, the name and server variables
 * the user gets, and whether the user is a moderator.
 */
public class LoginResponse extends EventResponse {

    private boolean _loginSuccessful;
    private String _username;
    private boolean _moderator;
    /**
     * Starts as an empty map, so the getter returns a map even when no variables were set.
     */
    private Map _userServerVariables = new HashMap();

    public LoginResponse(boolean loginSuccessful, String message) {
        super(message);
        _loginSuccessful = loginSuccessful;
    }

    public boolean isLoginSuccessful() {
        return _loginSuccessful;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public boolean isModerator() {
        return _moderator;
    }

    public void setModerator(boolean moderator) {
        _moderator = moderator;
    }

    /**
     * The map itself, not a copy: a handler may add variables straight into it.
     */
    public Map getUserServerVariables() {
        return _userServerVariables;
    }

    public void setUserServerVariables(Map userServerVariables) {
        // Keeps the given map itself, so later changes to that map show here.
        _userServerVariables = userServerVariables;
    }

    public String buildLoginResponseMessage() {
        return XmlHelper.buildLoginResponseMessage(this);
    }
}
