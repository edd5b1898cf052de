/*
 * Deletes the named variable of the executing user's room, taking the name from the Name node
 * inside RoomVariable.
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
 * Deletes a room variable after telling the room.
 */
public class DeleteRoomVariableTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User executingUser, String doc) {
		if (!executingUser.isInRoom()) {
			executingUser.sendMessage(XmlHelper.ACTION_REQUIRES_ROOM);
			return;
		}
		String name = StringParser.extractNodeContents(StringParser.extractNodeContents(doc, "RoomVariable"), "Name");
		deleteRoomVariable(places, executingUser.getRoom(), name);
	}

	/**
	 * Returns false when the room has no variable of that name.
	 */
	public static boolean deleteRoomVariable(Places places, Room room, String name) {
		RoomVariable variable = room.getRoomVariable(name);
		// An unknown name sends nothing to the room and leaves it unchanged.
		if (variable == null) {
			return false;
		}
		// The Delete message is built while the variable still exists, so it carries the
		// variable's current fields; removal from the room follows.
		places.sendMessageToRoom(room, XmlHelper.buildUpdateRoomVariableXml(variable, "Delete"));
		room.deleteRoomVariable(name);
		return true;
	}
}
