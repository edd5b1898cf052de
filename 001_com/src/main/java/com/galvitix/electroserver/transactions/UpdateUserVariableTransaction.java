/*
 * Sets a variable on a user and, when that user is in a room with user variables enabled, sends
 * the change to everyone in that room. execute reads the name and value from the Name and Data
 * nodes and acts only for logged-in users. The static method can be called directly for any user.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Updates given variable for the supplied user.
 * 
 */
public class UpdateUserVariableTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User executingUser, String doc) {
		if ( people.isUserLoggedIn(executingUser) ) {
			String name = StringParser.extractNodeContents(doc, "Name");
			String value = StringParser.extractNodeContents(doc, "Data");
			updateUserVariable(executingUser, places, name, value);
		} else {
			logger.info("ignoring UpdateUserVariable request as user is not logged in");
		}
	}
	
	public static void updateUserVariable(User user, Places places, String key, String value) {
		user.setVariable(key, value);
		//send out the change to all other players in the room
		if (user.isInRoom() && user.getRoom().areUserVariablesEnabled()) {
			String userVarDoc = XmlHelper.buildUpdateUserVariableXml(user.getName(), key, value);
			places.sendMessageToRoom(user.getRoom(), userVarDoc);
		}
	}
}
