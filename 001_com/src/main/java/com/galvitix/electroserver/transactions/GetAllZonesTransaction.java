/*
 * Answers a request for the zone list by taking every zone name from places, building the reply
 * XML from them and sending it back to the requester; the request body is not read and no login
 * check is made.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetAllZonesTransaction extends AbstractTransaction {
	
	public GetAllZonesTransaction() {}
	
	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String[] zones = places.getAllZoneNames();
		String response = XmlHelper.buildGetAllZonesXml(zones);
		user.sendMessage(response);
	}
}
