/*
 * Replies with the users in a room named by the Zone and Room nodes of the request, resolving the
 * zone through places and then the room within that zone.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetUsersInRoomTransaction extends AbstractTransaction {
	
	public GetUsersInRoomTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String zoneName = StringParser.extractNodeContents(doc, "Zone");
		String roomName = StringParser.extractNodeContents(doc, "Room");
		Zone zone = places.getZoneByName(zoneName);
		
		// A missing zone and a missing room give the same reply, a null user list with empty zone
		// and room names, so the client cannot tell which lookup failed.
		if(zone == null) {
			String message = XmlHelper.buildUsersInRoomXml(null, "", "");
			user.sendMessage(message);
			return;
		}
		
		Room room = zone.getRoomByName(roomName);
		
		if (room == null)
		{
			String message = XmlHelper.buildUsersInRoomXml(null, "", "");
			user.sendMessage(message);
			return;
		}
		
		User[] users = room.getUsers();
		// The success reply echoes the zone and room names as sent in the request, not names read
		// from the Zone and Room objects.
		String message = XmlHelper.buildUsersInRoomXml(users, zoneName, roomName);
		user.sendMessage(message);
	}
}
