package com.galvitix.electroserver.plugins.utilities;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;

/**
 * BaseExtensionHelper for a plugin, with the room it runs in (null for a server plugin).
 */
public class PluginHelper extends BaseExtensionHelper {

    private Room room;

    /**
     * The name, people and places go to BaseExtensionHelper; only the room is kept here.
     */
    public PluginHelper(Room room, String name, People people, Places places) {
        super(name, people, places);
        this.room = room;
    }

    /**
     * Sends the text as it is, with no XML around it, to everyone in the plugin's room.
     */
    public void sendRawPublicMessage(String text) {
        // With no room, as for a server plugin, the text is dropped rather than sent server-wide.
        if (room != null) {
            getPlaces().sendMessageToRoom(room, text);
        }
    }

}
