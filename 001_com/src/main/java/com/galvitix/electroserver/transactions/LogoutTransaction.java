/*
 * Logs a user out. Unless Disconnect is FALSE in any letter case, the user leaves the server. With
 * FALSE, a logged-in user instead calls leaveServer with false, loses its moderator and
 * administrator flags and is added back to people. A user who is not logged in always leaves the
 * server.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;

public class LogoutTransaction extends AbstractTransaction {
	
	public LogoutTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String disconnectString = StringParser.extractNodeContents(doc, "Disconnect");
		boolean disconnect = true;
		
		if ("FALSE".equalsIgnoreCase(disconnectString))
			disconnect = false;
		
		if (people.isUserLoggedIn(user))
		{
			if (disconnect)
			{
				user.leaveServer(people, places);
			}
			else
			{
				user.leaveServer(people, places,false);
				user.setModerator(false);
				user.setAdministrator(false);
				people.addUser(user);
			}
		}
		else
		{
			user.leaveServer(people, places);
		}
	}
}
