/*
 * Reads Name and Password from the request, runs the checks in a fixed order, and either logs the
 * connection in under that name with administrator rights or sends the first failing reason.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Logs a connection in as one of the configured administrators. Every refusal drops the
 * connection.
 */
public class AdminLoginTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User user, String doc) {
		String name = StringParser.extractNodeContents(doc, "Name");
		String password = StringParser.extractNodeContents(doc, "Password");
		String refusal = null;
		// Only the first failure is reported, in this order: connection already logged in, missing
		// or unknown name, wrong password, name already in use by another login.
		if (people.isUserLoggedIn(user)) {
			refusal = XmlHelper.USER_ALREADY_LOGGED_IN_MESSAGE;
		} else if (name == null || !people.isAdministrator(name)) {
			refusal = XmlHelper.NO_MATCHING_ADMINISTRATOR;
		} else if (!people.isValidAdministratorLogin(name, password)) {
			refusal = XmlHelper.INVALID_PASSWORD_MESSAGE;
		} else if (people.isUserNameLoggedIn(name)) {
			refusal = XmlHelper.USERNAME_IN_USE_MESSAGE;
		}
		if (refusal != null) {
			logger.info("Administrator login refused for '" + name + "'");
			user.sendMessage(refusal);
			// The refusal message is sent before leaveServer is called, so it goes out while the
			// connection is still open.
			user.leaveServer(people, places);
			return;
		}
		// The user is logged in under the name before the administrator flag is set and the
		// acceptance is sent.
		people.loginUser(user, name);
		user.setAdministrator(true);
		user.sendMessage(XmlHelper.LOGIN_ACCEPTED);
	}
}
