/*
 * Lets an administrator fetch the server's configuration file: the file named by
 * PropertiesLoader.CONFIGURATION_FILE is read whole and sent back wrapped in XML.
 * Non-administrators get the requires-administrator message, and the file is not read.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.FileTools;
import com.galvitix.electroserver.utilities.PropertiesLoader;
import com.galvitix.electroserver.utilities.XmlHelper;

public class LoadConfigurationTransaction extends AbstractTransaction {
	
	public LoadConfigurationTransaction() {}
	
	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		if(!people.isAdministrator(user))
		{
			logger.info("ignoring LoadConfigurationTransaction from '"+user.getName()+"' because they are not an administrator");
			user.sendMessage(XmlHelper.ACTION_REQUIRES_ADMINISTRATOR);
			return;
		}
		
		String configFile = null;
		try
		{
			// The bytes are decoded with the platform default charset. Any read failure is
			// rethrown as an unchecked RuntimeException, so no reply is sent.
			configFile = new String(FileTools.readFile(PropertiesLoader.CONFIGURATION_FILE));
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
		user.sendMessage(XmlHelper.buildLoadConfigurationMessage(configFile));
	}

}
