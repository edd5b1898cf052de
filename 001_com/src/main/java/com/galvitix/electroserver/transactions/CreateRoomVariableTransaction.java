/*
 * Reads the first RoomVariable node of the request, builds a variable owned by the executing user,
 * and adds it to that user's room. createRoomVariable adds it and announces it with "Create" when
 * the name is free, and otherwise hands the variable to UpdateRoomVariableTransaction.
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
 * Creates a room variable and tells the room; an existing one is updated instead.
 */
public class CreateRoomVariableTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User executingUser, String doc) {
		if (!executingUser.isInRoom()) {
			executingUser.sendMessage(XmlHelper.ACTION_REQUIRES_ROOM);
			return;
		}
		String roomData = StringParser.getAllNodes(doc, "RoomVariable")[0];
		createRoomVariable(places, executingUser.getRoom(), XmlHelper.createRoomVariableFromXml(roomData, executingUser.getName()));
	}

	/**
	 * Builds the RoomVariable from its parts; the constructor takes locked before persistent, the
	 * reverse of this method's parameters.
	 */
	public static boolean createRoomVariable(Places places, Room room, boolean persistent, boolean locked, String key, String value, String userName) {
		return createRoomVariable(places, room, new RoomVariable(key, value, locked, persistent, userName));
	}

	public static boolean createRoomVariable(Places places, Room room, RoomVariable variable) {
		// The room lock makes the name check and the add one step, so two creators of the same
		// name cannot both add.
		synchronized (room) {
			if (room.getRoomVariable(variable.getName()) == null) {
				room.addRoomVariable(variable);
				places.sendMessageToRoom(room, XmlHelper.buildUpdateRoomVariableXml(variable, "Create"));
				return true;
			}
		}
		// Reached when the name is taken; the lock is already released, and the result is whatever
		// the update reports.
		return UpdateRoomVariableTransaction.updateRoomVariable(places, room, variable);
	}
}
