/*
 * Looks up the zone named in the request's Zone node and replies with the XML listing its rooms,
 * or with the zone-doesn't-exist message when places has no such zone; no login check is made.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

public class GetRoomsInZoneTransaction extends AbstractTransaction {
	
	public GetRoomsInZoneTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String zoneName = StringParser.extractNodeContents(doc, "Zone");
		String response;
		Zone zone = places.getZoneByName(zoneName);
		// Both branches set response, so exactly one message is sent whatever the lookup returns.
		if (zone == null)
		{
			response = XmlHelper.ZONE_DOESNT_EXIST;
		}
		else
		{
			response = XmlHelper.getRoomsInZoneXml(zone);
		}
		
		user.sendMessage(response);
	}
}
