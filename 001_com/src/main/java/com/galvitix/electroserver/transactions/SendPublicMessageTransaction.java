package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.FloodingFilter;
import com.galvitix.electroserver.utilities.LanguageFilter;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Sends a public message to the room that the supplied user is in.
 * 
 */
public class SendPublicMessageTransaction extends AbstractTransaction {

	/**
	 * Constructor
	 */
	public SendPublicMessageTransaction() {
	}

	/**
	 * Requires login and a room. The message goes to the sender's current room.
	 */
	public void execute(People people, Places places, User executingUser, String doc) {
		// check to make sure the user is logged in
		if ( people.isUserLoggedIn(executingUser) && executingUser.isInRoom() ) {

			// obtain the message
			String message = StringParser.extractNodeContents(doc, "Message");

			//is the flooding filter turned on for this room?
			if (executingUser.getRoom().isFloodingFilterEnabled()) {
				// Flooding is checked only when the sender's room enables it, passing false where
				// the private path passes true.
				FloodingFilter flooding = FloodingFilter.getInstance();
				int status = flooding.processMessage(people, places, executingUser, message, false);
				if (status==1) {
					return;
				}
			}

			//run through the filter
			LanguageFilter filter = LanguageFilter.getInstance();
			// The language filter always runs. A status of 1 from it or from the flooding filter
			// ends here with nothing sent.
			int status = filter.processMessage(people, places, executingUser, message, false);
			if (status==1) {
				return;
			}

			// Variables is read only after both filters pass.
			String variables = StringParser.extractNodeContents(doc, "Variables");
			String msg = XmlHelper.buildPublicMessageXml(executingUser.getName(), message, variables);

			// find the room
			Room room = executingUser.getRoom();

			// send the message to the room
			places.sendMessageToRoom(room, msg);

		}
		else {
			// the user or room was not specified
			logger.info("ignoring public message send from '"+executingUser.getName()+"', loggedin="+people.isUserLoggedIn(executingUser)+", inroom="+executingUser.isInRoom());
		}
	}

}
