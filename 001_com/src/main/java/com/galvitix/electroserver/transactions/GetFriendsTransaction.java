/*
 * Sends a logged-in user their friends list as XML; a user who is not logged in receives the
 * login-required message instead.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetFriendsTransaction extends AbstractTransaction {
	
	public GetFriendsTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		if (!people.isUserLoggedIn(user))	{
			user.sendMessage(XmlHelper.ACTION_REQUIRES_LOGIN);
			return;
		}
		
		String[] friends = people.getFriends(user.getName());
		// A null result from people.getFriends becomes an empty array, so a reply is still built,
		// listing no friends.
		if (friends == null) {
			friends = new String[0];
		}
		String message = XmlHelper.buildGetFriendsXml(friends);
		user.sendMessage(message);
	}
}
