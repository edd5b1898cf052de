/*
 * Holds a message string plus a map of response variables, which can be added or removed one key
 * at a time or swapped out as a whole map.
 */
package com.galvitix.electroserver.plugins.utilities;

import java.util.HashMap;
import java.util.Map;

public class EventResponse {

    private String _message;
    private Map _responseVariables = new HashMap();

    public EventResponse(String message) {
        setMessage(message);
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public Map getResponseVariables() {
        return _responseVariables;
    }

    /**
     * Replaces the map itself, so later add and remove calls act on the map passed in here.
     */
    public void setResponseVariables(Map responseVariables) {
        this._responseVariables = responseVariables;
    }

    public void addResponseVariable(String key, String value) {
        _responseVariables.put(key, value);
    }

    public void removeResponseVariable(String key) {
        _responseVariables.remove(key);
    }
    
}
