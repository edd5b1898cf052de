/*
 * Keeps a zone's name and its rooms in a synchronized map keyed by room name, so lookups and
 * counts can run from several threads. Adding a room under a name already present replaces the
 * earlier entry. CreateRoomTransaction locks the zone object itself for its check-then-add, which
 * is a separate lock from the map's.
 */
package com.galvitix.electroserver.entities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A named group of rooms, keyed by room name.
 */
public class Zone {
    private String name;
    private Map rooms = Collections.synchronizedMap(new HashMap());

    public Zone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addRoom(Room room) {
        rooms.put(room.getName(), room);
    }

    /**
     * Removes this very room, not another that has taken its name.
     */
    public void removeRoom(Room room) {
        // Holding the map's lock makes the identity check and the removal one step, so a
        // same-named room added in between stays.
        synchronized (rooms) {
            if (rooms.get(room.getName()) == room) {
                rooms.remove(room.getName());
            }
        }
    }

    public Room getRoomByName(String roomName) {
        return (Room) rooms.get(roomName);
    }

    public Room[] getRooms() {
        synchronized (rooms) {
            // Iterating the values view of a synchronized map needs the map's lock; the array
            // returned is a snapshot.
            return (Room[]) rooms.values().toArray(new Room[0]);
        }
    }

    public int getNumberOfRooms() {
        return rooms.size();
    }

    public int getNumberOfUsers() {
        int count = 0;
        Room[] all = getRooms();
        for (int i = 0; i < all.length; i++) {
            // Sums over the snapshot, so rooms added or removed during the count are not seen.
            count += all[i].getNumberOfUsers();
        }
        return count;
    }
}
