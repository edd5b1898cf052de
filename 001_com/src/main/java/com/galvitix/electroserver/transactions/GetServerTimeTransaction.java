/*
 * Sends a logged-in user the server's current time as XML built by XmlHelper.buildServerTimeXml;
 * the request body is not read.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetServerTimeTransaction extends AbstractTransaction  {
	
	public GetServerTimeTransaction() {}
	
	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		// A user who is not logged in gets no reply; the request is only logged at fine level.
		if(!people.isUserLoggedIn(user)) {
			logger.fine("Ignoring GetServerTimeTransaction request by '"+user.getName()+"'");
			return;
		}
		
		String results = XmlHelper.buildServerTimeXml();
		user.sendMessage(results);
	}

}
