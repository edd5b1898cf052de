/*
 * Carries out a moderator's kick or ban on another user named in the request. After checking that
 * the caller is a moderator, does not name themself and that the target exists, it sends the
 * target a private message with the reason and removes them with leaveServer. It then announces
 * the same text to the moderator's room.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

public class ModeratorCommandTransaction extends AbstractTransaction {
	
	public ModeratorCommandTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String minorAction = StringParser.extractNodeContents(doc, "MinorAction");
		String badUserName = StringParser.extractNodeContents(doc, "UserName");
		String reason = StringParser.extractNodeContents(doc, "Reason");
		if (!user.isModerator())
		{
			logger.info("User '"+user.getName()+"' attempted to execute a moderator action"+
					", but isn't a moderator" );
			user.sendMessage(XmlHelper.ACTION_REQUIRES_MODERATOR);
			return;
		}
		
		if (user.getName().equals(badUserName))
		{
			user.sendMessage(XmlHelper.ACTION_CANNOT_BE_PERFORMED_ON_SELF);
			return;
		}
		
		User badUser = people.getUserByName(badUserName);
		
		if (badUser == null)
		{
			user.sendMessage(XmlHelper.MODERATOR_SPECIFIED_INVALID_CLIENT);
			return;
		}
		
		String messagePrefix = null;
		
		// Any MinorAction other than Ban is handled as a kick. An Expires of -1 bans the name
		// permanently; any other value is minutes, so 5 sets an end time 5*60000 = 300000 ms after
		// now.
		if (minorAction.equals("Ban"))
		{
			int expires = Integer.parseInt(StringParser.extractNodeContents(doc,"Expires"));
			if (expires == -1)
			{
				messagePrefix = "Banned " + badUserName + " permanently ! Reason: ";
				people.banUserAsName(badUserName);
			}
			else
			{
				messagePrefix = "Banned '" + badUserName + "' for " + expires + " minute(s)! Reason: ";
				// The L suffix makes the product long, so large minute counts do not overflow int
				// before the current time is added.
				people.banUser(badUserName, (expires*60000L)+System.currentTimeMillis());
			}
		}
		else
		{
			messagePrefix = "Kicked " + badUserName + "! Reason: ";
		}
		
		badUser.sendMessage(XmlHelper.buildPrivateMessageXml(user.getName(), messagePrefix+reason, null));
		badUser.leaveServer(people, places);
		places.sendMessageToRoom(user.getRoom(), XmlHelper.buildPublicMessageXml(user.getName(), messagePrefix+reason, null));
	}
}
