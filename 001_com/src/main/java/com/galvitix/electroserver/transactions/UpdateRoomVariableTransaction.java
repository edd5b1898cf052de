/*
 * Replaces a room variable and tells the room when its value changed. execute takes the first
 * RoomVariable node from the request and builds the variable under the executing user's name. The
 * seven-argument overload builds one from plain values. Both end in the three-argument method,
 * which returns whether an update message went out.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.RoomVariable;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Updates the value for the specified room variable.
 * 
 */
public class UpdateRoomVariableTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User executingUser, String doc) {
		if (!executingUser.isInRoom()) {
			executingUser.sendMessage(XmlHelper.ACTION_REQUIRES_ROOM);
		} else {
			// Indexing [0] needs at least one RoomVariable node; with none the array access
			// throws, and handleTransaction catches that exception.
			String roomData = StringParser.getAllNodes(doc, "RoomVariable")[0];
			Room room = executingUser.getRoom();
			RoomVariable newVariable = XmlHelper.createRoomVariableFromXml(roomData, executingUser.getName());
			updateRoomVariable(places, room, newVariable);
		}
	}

	public static boolean updateRoomVariable(Places places, Room room, boolean persistent, boolean locked, String key, String value, String userName) {
		RoomVariable newVariable = new RoomVariable(key, value, locked, persistent, userName);
		return updateRoomVariable(places, room, newVariable);
	}
	
	public static boolean updateRoomVariable(Places places, Room room, RoomVariable newVariable) {
		RoomVariable oldVariable = room.getRoomVariable(newVariable.getName());
		// A locked existing variable is never replaced, and nothing is sent.
		if (oldVariable!=null && oldVariable.isLocked()) {
			return false;
		} else {
			room.updateRoomVariable(newVariable);
			// A variable that did not exist before is stored but not broadcast and returns false.
			// For example, old "3" and new "3" is stored with false returned, while old "3" and
			// new "4" is broadcast with true returned.
			if (oldVariable!=null && !oldVariable.getValue().equals(newVariable.getValue())) {
				//notify the room
				places.sendMessageToRoom(room, XmlHelper.buildUpdateRoomVariableXml(newVariable, "Update"));
				return true;
			} else return false;
		}
	}
}
