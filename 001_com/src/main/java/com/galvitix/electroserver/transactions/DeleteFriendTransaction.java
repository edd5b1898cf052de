/*
 * For a logged-in user, passes the request's FriendName to People.deleteFriend; otherwise replies
 * that login is required.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

/**
 * Stops tracking a friend.
 */
public class DeleteFriendTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User user, String doc) {
		if (!people.isUserLoggedIn(user)) {
			user.sendMessage(XmlHelper.ACTION_REQUIRES_LOGIN);
			return;
		}
		// Whether the friend is in the list is left to deleteFriend; no reply is sent here.
		people.deleteFriend(user.getName(), StringParser.extractNodeContents(doc, "FriendName"));
	}
}
