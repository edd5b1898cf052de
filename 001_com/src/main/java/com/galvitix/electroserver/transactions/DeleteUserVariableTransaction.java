/*
 * Removes a variable from a logged-in user and, when the user's room shows user variables, tells
 * that room which variable went.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Deletes a user variable, telling the room when it shows user variables.
 */
public class DeleteUserVariableTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User executingUser, String doc) {
		if (people.isUserLoggedIn(executingUser)) {
			deleteUserVariable(executingUser, places, StringParser.extractNodeContents(doc, "Name"));
		} else {
			// Unlike the other transactions, a user who is not logged in gets no reply; the
			// request is only logged.
			logger.info("ignoring DeleteUserVariable request as user is not logged in");
		}
	}

	public static void deleteUserVariable(User user, Places places, String key) {
		user.removeVariable(key);
		// Outside a room, or in a room with user variables disabled, the variable is removed with
		// no message sent.
		if (user.isInRoom() && user.getRoom().areUserVariablesEnabled()) {
			places.sendMessageToRoom(user.getRoom(), XmlHelper.buildDeleteUserVariableXml(user.getName(), key));
		}
	}
}
