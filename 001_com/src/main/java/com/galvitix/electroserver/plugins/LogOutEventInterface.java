/*
 * Logout callback receiving a user name; may throw EventException.
 */
package com.galvitix.electroserver.plugins;

public interface LogOutEventInterface {
    
    public void logOut(String userName) throws EventException;
    
}
