/*
 * For a logged-in user, hands the request to createRoom, which can also be called with no user.
 * createRoom finds or makes the zone, checks and adds the room under the zone's lock, announces it
 * when visible, and then joins the creator.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Creates a room in a zone, making the zone if needed, and joins the creator to it.
 */
public class CreateRoomTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User user, String doc) {
		if (!people.isUserLoggedIn(user)) {
			user.sendMessage(XmlHelper.ACTION_REQUIRES_LOGIN);
			return;
		}
		createRoom(people, places, doc, user);
	}

	/**
	 * With no creator (a plugin's room) nobody is told of a failure, and the room stays when empty.
	 */
	public static CreateRoomResults createRoom(People people, Places places, String doc, User creator) {
		String zoneName = StringParser.extractNodeContents(doc, "Name");
		// The zone name comes from a Name node of the whole request, the room name from the Name
		// inside its Room node.
		String roomName = StringParser.extractNodeContents(StringParser.extractNodeContents(doc, "Room"), "Name");
		Zone zone = places.getOrCreateZone(zoneName);
		Room room;
		// Locking the zone makes the existence check and addRoom one step against other creators
		// that lock the same zone.
		synchronized (zone) {
			if (zone.getRoomByName(roomName) != null) {
				if (creator != null) {
					creator.sendMessage(XmlHelper.ROOM_ALREADY_EXISTS_MESSAGE);
				}
				return new CreateRoomResults(CreateRoomResults.ROOM_ALREADY_EXISTS);
			}
			room = XmlHelper.buildRoomFromXml(doc, people, places, zone, creator, creator == null);
			if (room == null) {
				// A zone with no rooms after a failed build is removed, so a zone made just for
				// this request does not stay behind.
				if (zone.getNumberOfRooms() == 0) {
					places.removeZone(zone);
				}
				return new CreateRoomResults(CreateRoomResults.ROOM_NOT_CREATED);
			}
			room.setPersistent(creator == null);
			zone.addRoom(room);
			if (!room.isHidden()) {
				places.sendCreateRoomUpdate(zone, room);
			}
		}
		if (creator != null) {
			// Joining happens after the zone lock is released, so the zone is not held while the
			// creator joins.
			places.joinRoom(room, creator);
		}
		return new CreateRoomResults(CreateRoomResults.ROOM_CREATED);
	}
}
