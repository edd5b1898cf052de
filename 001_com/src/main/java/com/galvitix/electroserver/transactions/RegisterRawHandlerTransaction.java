package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.utilities.StringParser;

/**
 * This action re-routes raw messages that the server receives from the specified
 * user to the given plugin. This is a dangerous action in that you will need
 * to create your own protocol. You will have to make sure that you clear
 * the handler when you want the messages to return to be treated like a normal
 * message.
 * 
 */
public class RegisterRawHandlerTransaction extends AbstractTransaction {

	/**
	 * Only a user in a room may register, because the plugin is looked up by name among that
	 * room's plugins.
	 */
	public void execute(People people, Places places, User executingUser, String doc) {
		if (!executingUser.isInRoom()) {
			String reason = "You have specified an action that requires you to be in a room";
			String msg = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>"+reason+"</Reason></Parameters></XmlDoc>";
			executingUser.sendMessage(msg);
		} else {
			String name = StringParser.extractNodeContents(doc, "Name");
			
			//verify that the room specified has a plugin by that name
			AbstractPlugin plugin = executingUser.getRoom().getPluginByName(name);
			if (plugin==null) {
				String reason = "The specified plugin was not found";
				String t = "<XmlDoc><Action>ExecutePlugin</Action><Parameters><Result>Failure</Result><Reason>"+reason+"</Reason></Parameters></XmlDoc>";
				executingUser.sendMessage(t);
			} else {
				// Only the name is stored. TransactionHandler looks it up again in the user's
				// current room for each unmapped action, and clears it if no plugin matches.
				executingUser.setRawHandlerName(name);
			}
		}
	}
}
