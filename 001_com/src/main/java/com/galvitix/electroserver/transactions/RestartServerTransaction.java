package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;

/**
 * Causes the ElectroServer to stop all services and then start them again as if
 * it had just started up.
 * 
 */
public class RestartServerTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User executingUser, String doc) {
		// Only logged-in administrators can restart; anyone else is just logged at fine level.
		if ( people.isUserLoggedIn(executingUser) && people.isAdministrator(executingUser) ) {
			// Runs on its own thread, so this call returns instead of waiting through the stop,
			// pause and start.
			Thread thread = new RestartThread();
			thread.start();
		} else {
			logger.fine("Ignoring RestartServerTransaction request by '"+executingUser.getName()+"'");
		}
	}

}
