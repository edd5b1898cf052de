/*
 * Lets an administrator replace the configuration file with the contents of the request's
 * ConfigurationData node, and records in a shared flag that a save happened. Anyone else gets an
 * error message. A failed write is only logged, so the sender gets no reply either way.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.utilities.FileTools;
import com.galvitix.electroserver.utilities.PropertiesLoader;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.io.IOException;

/**
 * Saves the XML block to the 'configuration.xml' file
 * 
 */
public class SaveConfigurationTransaction extends AbstractTransaction {

	/**
	 * Static, so it is shared by every instance and becomes true after any successful save;
	 * nothing here sets it back to false.
	 */
	private static boolean savedSinceLastRestart = false;

	public void execute(People people, Places places, User executingUser, String doc) {
		//check to see if the user is an administrator
		if (people.isAdministrator(executingUser)) {
			//grab the Xml data
			String fileContents = StringParser.extractNodeContents(doc, "ConfigurationData");
			try {
				//save the data as the new configuration
				byte[] fileAsBytes = fileContents.getBytes();
				FileTools.writeFile(PropertiesLoader.CONFIGURATION_FILE, fileAsBytes);
				// Set only after writeFile returns without throwing, so a failed write leaves the
				// flag as it was.
				savedSinceLastRestart = true;
			}
			catch (IOException ex) {
				logger.severe("ERROR! Failed to save configuration file. Message = "+ex.getMessage());
			}
		} else {
			logger.info("ignoring SaveConfigurationTransaction from '"+executingUser.getName()+"' because they are not an administrator");
			executingUser.sendMessage(XmlHelper.ACTION_REQUIRES_ADMINISTRATOR);
		}
	}

	public static boolean hasBeenUpdatedSinceLastRestart() {
		return savedSinceLastRestart;
	}
}
