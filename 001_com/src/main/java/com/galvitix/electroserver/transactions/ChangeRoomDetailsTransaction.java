/*
 * Updates the executing user's current room from the request: description, password and capacity
 * from child nodes of Room, and six boolean flags from Room's attributes. It then compares the
 * hidden flag before and after to pick which update, if any, goes to other users.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.Convertor;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Changes the details of the user's room; the name stays. The zone is told of the change.
 */
public class ChangeRoomDetailsTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User user, String doc) {
		if (!user.isInRoom()) {
			user.sendMessage(XmlHelper.ACTION_REQUIRES_ROOM);
			return;
		}
		Room room = user.getRoom();
		String roomNode = StringParser.extractNodeContents(doc, "Room");
		// An absent Room node becomes an empty string, so the child lookups below find nothing and
		// leave those fields unchanged.
		if (roomNode == null) roomNode = "";
		// Captured before setHidden so the change in visibility can be detected at the end.
		boolean wasHidden = room.isHidden();
		String description = StringParser.extractNodeContents(roomNode, "Description");
		// Each child node is applied only when present, so a request can change any subset of
		// these three fields.
		if (description != null) room.setDescription(description);
		String password = StringParser.extractNodeContents(roomNode, "Password");
		if (password != null) room.setPassword(password);
		String capacity = StringParser.extractNodeContents(roomNode, "Capacity");
		if (capacity != null) room.setCapacity(Convertor.convertToInt(capacity));
		// Each flag defaults to the room's current value, so an omitted attribute leaves that
		// setting as it was; attributes are read from the whole request, not from roomNode.
		room.setHidden(StringParser.getBooleanAttributeValue(doc, "Room", "Hidden", room.isHidden()));
		room.setUpdatable(StringParser.getBooleanAttributeValue(doc, "Room", "Updatable", room.isUpdatable()));
		room.setNumbered(StringParser.getBooleanAttributeValue(doc, "Room", "Numbered", room.isNumbered()));
		room.setUserVariablesEnabled(StringParser.getBooleanAttributeValue(doc, "Room", "UserVariablesEnabled", room.areUserVariablesEnabled()));
		room.setFloodFilteringEnabled(StringParser.getBooleanAttributeValue(doc, "Room", "FloodingFilterEnabled", room.isFloodingFilterEnabled()));
		room.setUserListEnabled(StringParser.getBooleanAttributeValue(doc, "Room", "UserListEnabled", room.isUserListEnabled()));
		// Newly hidden: other rooms get a remove update; newly visible: a create update; visible
		// before and after: a partial update to the zone; hidden before and after: nothing is
		// sent.
		if (room.isHidden() && !wasHidden) {
			places.sendRemoveRoomUpdateToOtherRooms(room.getZone(), room);
		} else if (!room.isHidden() && wasHidden) {
			places.sendCreateRoomUpdateToOtherRooms(room.getZone(), room);
		} else if (!room.isHidden()) {
			places.sendPartialRoomUpdateToZone(room.getZone(), room, null);
		}
	}
}
