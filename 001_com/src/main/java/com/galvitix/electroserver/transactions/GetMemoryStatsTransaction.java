/*
 * Sends a logged-in requester the memory figures reported by EnvironmentDetails as XML; requests
 * from users not logged in are logged at fine level and dropped without a reply.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.EnvironmentDetails;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetMemoryStatsTransaction extends AbstractTransaction {
	
	public GetMemoryStatsTransaction() {}
	
	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		if (!people.isUserLoggedIn(user))
		{
			logger.fine("Ignoring GetMemoryStatsTransaction '"+user.getName());
			return;
		}
		
		// The array is read by position, with index 0 total, 1 max and 2 free memory, so this
		// order must match what getMemoryStatistics fills in.
		long[] stats = EnvironmentDetails.getMemoryStatistics();
		long totalMemory = stats[0];
		long maxMemory = stats[1];
		long freeMemory = stats[2];
		String results = XmlHelper.buildMemoryStatsXml(totalMemory, maxMemory, freeMemory);
		
		user.sendMessage(results);
	}

}
