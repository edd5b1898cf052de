/*
 * Moves a logged-in user into a room. execute parses the zone name, the room name and password
 * from the nested Room node, and an optional Numbered flag, then delegates to the static joinRoom;
 * callers can pass userNotified false to join without error messages being sent. joinRoom checks
 * in order that the zone exists, the room exists, the password is valid and the room is not full,
 * and returns the matching result code. Only when all checks pass does it set the user's numbering
 * and call places.joinRoom.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.utilities.Convertor;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

public class JoinRoomTransaction extends AbstractTransaction {
	
	/**
	 * Result codes returned by joinRoom; each failure code names the check that stopped the join.
	 */
	public static final int JOIN_SUCCESSFUL = 0;
	public static final int ZONE_DOESNT_EXIST = 1;
	public static final int ROOM_DOESNT_EXIST = 2;
	public static final int INVALID_ROOM_PASSWORD = 3;
	public static final int ROOM_FULL = 4;
	
	public JoinRoomTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		logger.fine("Join Room executed: "+user.getName());
		if(!people.isUserLoggedIn(user)) {
			logger.fine("Ignoring JoinRoomTransaction '"+user.getName());
			user.sendMessage(XmlHelper.ACTION_REQUIRES_LOGIN);
			return;
		}
		
		String zoneName = StringParser.extractNodeContents(doc, "Name");
		String roomNode = StringParser.extractNodeContents(doc, "Room");
		String roomName = StringParser.extractNodeContents(roomNode, "Name");
		String roomPassword = StringParser.extractNodeContents(roomNode, "Password");
		// Numbering defaults to on; only a non-empty Numbered value is converted, so an absent or
		// empty node keeps true.
		boolean numbered = true;
		
		String numberedAsString = StringParser.extractNodeContents(roomNode, "Numbered");
		if (numberedAsString != null && numberedAsString.length() > 0)
			numbered = Convertor.convertToBoolean(numberedAsString);
		
		joinRoom(people,places,user,true,numbered,zoneName,roomName,roomPassword);
		
	}
	
	public static int joinRoom(People people, Places places, User user,boolean userNotified, boolean numbered, String zoneName, String roomName, String roomPassword) {
		Zone zone = places.getZoneByName(zoneName);
		if(zone == null) {
			if(userNotified)
				user.sendMessage(XmlHelper.ZONE_DOESNT_EXIST);
			return ZONE_DOESNT_EXIST;
		}
		
		Room room = zone.getRoomByName(roomName);
		if (room == null) {
			if(userNotified)
				user.sendMessage(XmlHelper.ROOM_DOESNT_EXIST);
			return ROOM_DOESNT_EXIST;
		}
		
		if (!room.passwordValid(roomPassword)) {
			if(userNotified)
				user.sendMessage(XmlHelper.INVALID_ROOM_PASSWORD);
			return INVALID_ROOM_PASSWORD;
		}
		
		if (room.isFull()) {
			if(userNotified)
				user.sendMessage(XmlHelper.ROOM_FULL);
			return ROOM_FULL;
		}
		// An unnumbered join does not call setNumber, so the user keeps whatever number it held
		// before; only numbered joins draw room.getNextNumber.
		user.setNumbered(numbered);
		
		if (numbered) {
			int number = room.getNextNumber();
			user.setNumber(number);
		}
		
		places.joinRoom(room,user);
		
	
		return JOIN_SUCCESSFUL;
	}
	
	
}
