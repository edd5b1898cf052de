/*
 * Checked exception for event handler failures, with optional message.
 */
package com.galvitix.electroserver.plugins;

public class EventException extends Exception {
    
    public EventException() {
    }
    
    public EventException(String msg) {
        super(msg);
    }
    
}
