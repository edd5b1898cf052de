package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Replies with the room and zone of the user named by UserName.
 */
public class GetUserLocationTransaction extends AbstractTransaction {
	
	public GetUserLocationTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String name = StringParser.extractNodeContents(doc, "UserName");
		User locatedUser = people.getUserByName(name);
		
		// An unknown name still gets a location reply, with null room and zone and a false found
		// flag.
		if (locatedUser == null)
		{
			user.sendMessage(XmlHelper.buildUserLocationXml(name, null, null, false));
			return;
		}
		
		// Assumes a located user is in a room; a user found but not in a room makes
		// getRoom().getZone() fail.
		Room room = locatedUser.getRoom();
		Zone zone = room.getZone();
		String message = XmlHelper.buildUserLocationXml(locatedUser.getName(),room,zone, true);
		user.sendMessage(message);
	}
}
