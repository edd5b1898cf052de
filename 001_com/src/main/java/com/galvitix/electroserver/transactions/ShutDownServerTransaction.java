/*
 * Stops the singleton server's chat and web services, waits four seconds, then ends the JVM with
 * status 0. Only a logged-in administrator can trigger it; any other request is logged and
 * ignored.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.ElectroServer;
import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;

/**
 * This shuts the server down and exits the running application altogether.
 * 
 */
public class ShutDownServerTransaction extends AbstractTransaction {

	public void execute(People people, Places places, User executingUser, String doc) {
		if ( people.isUserLoggedIn(executingUser) && people.isAdministrator(executingUser) ) {
			ElectroServer electroServer = ElectroServer.getInstance();
			electroServer.stopChatServer();
			electroServer.stopWebServer();

			try {
				logger.info("Waiting for shut down to finish...");
				// Runs on the thread handling the request, so that thread is blocked for the
				// 4*1000 ms pause; an interrupt just ends the wait early, and the exit still
				// follows.
				Thread.sleep(4*1000);
			} catch (InterruptedException ex) {
			}
			System.exit(0);

		} else {
			logger.fine("Ignoring ShutDownServerTransaction request by '"+executingUser.getName()+"'");
		}
	}

}
