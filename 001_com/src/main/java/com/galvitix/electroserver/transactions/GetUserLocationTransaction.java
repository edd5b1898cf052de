/*
 * Reports where a named user is: it reads UserName from the request, looks that user up in people,
 * and replies with XML carrying the name, room, zone and a found flag.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetUserLocationTransaction extends AbstractTransaction {
	
	public GetUserLocationTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String name = StringParser.extractNodeContents(doc, "UserName");
		User locatedUser = people.getUserByName(name);
		
		// For an unknown name the reply echoes the requested name with null room and zone and the
		// flag false, so the client can tell a missing user from a found user who is in no room.
		if (locatedUser == null)
		{
			user.sendMessage(XmlHelper.buildUserLocationXml(name, null, null, false));
			return;
		}
		
		// A located user in no room is reported with null room and zone.
		Room room = locatedUser.getRoom();
		Zone zone = room == null ? null : room.getZone();
		String message = XmlHelper.buildUserLocationXml(locatedUser.getName(),room,zone, true);
		user.sendMessage(message);
	}
}
