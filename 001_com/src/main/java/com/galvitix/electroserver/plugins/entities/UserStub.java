package com.galvitix.electroserver.plugins.entities;

import com.galvitix.electroserver.entities.User;

/**
 * Stub of the user object. Not a deep copy.
 * 
 */
public class UserStub {

    /**
     * Only the name is copied; the stub keeps no reference to the User.
     */
    private String name;

    /**
     * Creates a new UserStub by copying data from the provided User.
     *
     * @param user  the User to make a stub from
     */
    public UserStub(User user) {
        super();
        // A null user throws NullPointerException here.
        this.name = user.getName();
    }

    /**
     * Gets the name of this user.
     * 
     * @return the name of this user.
     */
    public String getName() {
        return name;
    }
}
