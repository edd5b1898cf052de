/*
 * Runs a named plugin for the requesting user. It reads the plugin name, the method and any
 * Name/Value variable pairs from the request XML, and packs them with the caller's name into one
 * parameter map for the plugin's pluginRequest. The plugin is looked up first in the user's
 * current room and then server-wide through places, so a room plugin shadows a global one of the
 * same name.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.HashMap;
import java.util.logging.Level;

public class ExecutePluginTransaction extends AbstractTransaction {
	
	public ExecutePluginTransaction() {
	}

	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String pluginName = StringParser.extractNodeContents(doc, "Plugin");
		String method = StringParser.extractNodeContents(doc, "Method");
		
		// A variable named the same as AbstractPlugin.METHOD replaces the method entry.
		// EXECUTING_USER_NAME is put last, so it always wins over a variable of that name.
		HashMap parameters = new HashMap();
		parameters.put(AbstractPlugin.METHOD, method);
		
		String[] variablesXml = StringParser.getAllNodes(doc, "Variable");
		//get the variables in the message
		for (int i = 0; i < variablesXml.length; i++) {
			String tempName = StringParser.extractNodeContents(variablesXml[i], "Name");
			String tempValue = StringParser.extractNodeContents(variablesXml[i], "Value");
			parameters.put(tempName, tempValue);
		}
		//place the executing users name into the parameters list
		parameters.put(AbstractPlugin.EXECUTING_USER_NAME, user.getName());
		
		AbstractPlugin plugin = null;
		if (user.isInRoom())
			plugin = user.getRoom().getPluginByName(pluginName);
		
		if(plugin == null)
			plugin = places.getPluginByName(pluginName);
		
		if(plugin == null) {
			user.sendMessage(XmlHelper.INVALID_PLUGIN_NAME);
		}else {
			try {
				plugin.pluginRequest(parameters);
			}catch(PluginException e) {
				// A PluginException is only logged; the user gets no reply.
				logger.log(Level.SEVERE, "Trouble with ExecutePluginTransaction: "+e.getMessage(), e);
			}
		}
	}
}
