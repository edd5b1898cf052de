package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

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
			executingUser.sendMessage(XmlHelper.ACTION_REQUIRES_ROOM);
		} else {
			String name = StringParser.extractNodeContents(doc, "Name");
			
			//verify that the room specified has a plugin by that name
			AbstractPlugin plugin = executingUser.getRoom().getPluginByName(name);
			if (plugin==null) {
				executingUser.sendMessage(XmlHelper.INVALID_PLUGIN_NAME);
			} else {
				// Only the name is stored. TransactionHandler looks it up again in the user's
				// current room for each unmapped action, and clears it if no plugin matches.
				executingUser.setRawHandlerName(name);
			}
		}
	}
}
