package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.FloodingFilter;
import com.galvitix.electroserver.utilities.LanguageFilter;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Sends a private message to the supplied list of users.
 * 
 */
public class SendPrivateMessageTransaction extends AbstractTransaction {

	/**
	 * Requires the sender to be logged in and in a room. Recipients are the User nodes inside
	 * Users, and names with no matching user are skipped.
	 */
	public void execute(People people, Places places, User executingUser, String doc) {
		// check to make sure the user is logged in
		if ( people.isUserLoggedIn(executingUser) && executingUser.isInRoom() ) {

			// get the list of usernames
			String usersNode = StringParser.extractNodeContents(doc, "Users");

			// create an array of all the user nodes
			String[] userNames = StringParser.getAllNodes(usersNode, "User");

			// obtain the message
			String message = StringParser.extractNodeContents(doc, "Message");
			String variables = StringParser.extractNodeContents(doc, "Variables");

			// run through the flooding filter if it is enabled
			FloodingFilter flooding = FloodingFilter.getInstance();
			// This flooding check is a server-wide setting, not the per-room switch used for
			// public messages, and it passes true where the public path passes false.
			if (flooding.checkingPrivateMessages()) {
				int status = flooding.processMessage(people, places, executingUser, message, true);
				// A status of 1 from either filter ends the send, so no recipient gets the
				// message.
				if (status==1) {
					return;
				}
			}

			//run through the filter
			LanguageFilter filter = LanguageFilter.getInstance();
			int status = filter.processMessage(people, places, executingUser, message, false);
			if (status==1) {
				return;
			}

			// construct the XML block here so we do not have to keep building
			// it over and over again
			String msg = XmlHelper.buildPrivateMessageXml(executingUser.getName(), message, variables);
			
			// loop over all the names
			for (int i = 0; i < userNames.length; i++) {
				// the username
				String userName = StringParser.extractNodeContents(userNames[i], "User");
				// find the user from the system
				User targetUser = people.getUserByName(userName);
				// send the message
				if (targetUser != null) {
					// Every recipient gets the same prebuilt XML, and a name listed twice is sent
					// the message twice.
					targetUser.sendMessage(msg);
				}

			}

		} else {
			// the user or room was not specified
			logger.fine("ignoring private message send from '"+executingUser.getName()+"', loggedin="+people.isUserLoggedIn(executingUser)+", inroom="+executingUser.isInRoom());
		}
	}

}
