/*
 * Replies to a logged-in user with the number of logged-in users, taken from people.getLoginCount
 * and wrapped in XML.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetLoggedInUserCountTransaction extends AbstractTransaction {
	
	public GetLoggedInUserCountTransaction() {}
	
	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		// Unlike GetFriendsTransaction, a request from a user who is not logged in is only logged
		// at info level and gets no reply at all.
		if(!people.isUserLoggedIn(user)) {
			logger.info("Ignoring GetLoggedInUserCountTransaction request by '"+user.getName()+"'");
			return;
		}
		
		int userCount = people.getLoginCount();
		String results = XmlHelper.buildLoggedInUserCountXml(userCount);
		user.sendMessage(results);
	}

}
