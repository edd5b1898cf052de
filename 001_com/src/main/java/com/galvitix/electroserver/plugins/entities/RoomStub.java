package com.galvitix.electroserver.plugins.entities;

import com.galvitix.electroserver.entities.Room;

/**
 * Stub of room data.
 * 
 */
public class RoomStub {

    /**
     * Fields are copied once at construction, so a stub keeps the room's state from that moment
     * and later changes to the Room do not show here.
     */
    private String name;
    private String password;
    private boolean hidden;

    /**
     * Creates a new RoomStub by copying data from the provided Room.
     *
     * @param room  the Room to make a stub from
     */
    public RoomStub(Room room) {
        super();
        this.name = room.getName();
        this.hidden = room.isHidden();
        // The password is copied as the room holds it; a null from the room stays null.
        this.password = room.getPassword();
    }

    /**
     * Returns the name of this room.
     * 
     * @return the name of this room
     */
    public String getName() {
        return name;
    }

    /**
     * Gets whether this room is currently hidden.
     *
     * @return  true if this room is hidden, otherwise false
     */
    public boolean isHidden() {
        return hidden;
    }

   /**
     * Gets the password for this room.
     * 
     * @return the password for this room
     */
    public String getPassowrd() {
        return password;
    }
}
