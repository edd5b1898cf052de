/*
 * Logs a connection in under a user name, and a connection that is already logged in is sent a
 * message and removed. When login event handlers are available they decide acceptance and may set
 * the user's name; otherwise a non-empty password marks a moderator login that must match a known
 * moderator. The name is then checked for being empty, vulgar, in use, an administrator name or
 * banned, and any failure ends with leaveServer. Only after every check passes does
 * people.loginUser run and the UserVariable nodes get set on the user.
 */
package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.plugins.EventException;
import com.galvitix.electroserver.utilities.LanguageFilter;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class LoginTransaction extends AbstractTransaction {
	
	public LoginTransaction() {}
	
	/** (non-Javadoc)
	 * @see com.galvitix.electroserver.transactions.AbstractTransaction#execute(com.galvitix.electroserver.entities.People, com.galvitix.electroserver.entities.Places, com.galvitix.electroserver.entities.User, java.lang.String)
	 */
	public void execute(People people, Places places, User user, String doc) {
		String name = StringParser.extractNodeContents(doc, "Name");
		String password = StringParser.extractNodeContents(doc, "Password");
		
		if(people.isUserLoggedIn(user)) {
			logger.info("User '"+name+"' is trying to log in twice");
			user.sendMessage(XmlHelper.USER_ALREADY_LOGGED_IN_MESSAGE);
			user.leaveServer(people, places);
			return;
		}
		
		// no password found
		if(password==null) {
			// A missing Password node counts as an empty password, so when no login events are
			// available the moderator branch below is skipped.
			password = "";
		}
		
		boolean executedEventHandler = false;
		if (people.areLoginEventsAvailable())
		{
			// Name/Data pairs from EventHandlerVariable nodes go into a map, where a repeated name
			// keeps its last value.
			Map eventHandlerVariables = new HashMap();
			String[] eventHandlerVariablesArray = StringParser.getAllNodes(doc, "EventHandlerVariable");
			if (eventHandlerVariablesArray.length > 0){
				for (int i = 0; i < eventHandlerVariablesArray.length; i++)
				{
					String varName = StringParser.extractNodeContents(eventHandlerVariablesArray[i], "Name");
					String value = StringParser.extractNodeContents(eventHandlerVariablesArray[i], "Data");
					eventHandlerVariables.put(varName, value);
				}
			}
			try
			{
				// A false result rejects the login without any message from this code; an
				// EventException does the same after it is logged.
				if (!people.executeLoginEvents(user,name,password,eventHandlerVariables)) {
					user.leaveServer(people, places);
					return;
				}
			}
			catch (EventException e)
			{
				logger.log(Level.SEVERE, "Exception executing login events: "+e,e);
				user.leaveServer(people, places);
				return;
			}

			executedEventHandler = true;
			
			// An event handler may have set the user's name, which then replaces the requested
			// name for every check below.
			if (user.getName() != null)
				name = user.getName();
			
		}else {
			
			if (password.length() > 0) {
				if (!people.isModerator(name)) {
					user.sendMessage(XmlHelper.NO_MATCHING_MODERATOR);
					user.leaveServer(people, places);
					return;
				}

				if (!people.isValidModeratorLogin(name,password)) {
					user.sendMessage(XmlHelper.INVALID_PASSWORD_MESSAGE);
					user.leaveServer(people, places);
					return;
				}
				user.setModerator(true);
			}
		}
		
		if (name==null || name.length()==0) {
			logger.info("User attempted login with empty username");
			user.sendMessage(XmlHelper.INVALID_TRANSACTION_PARAMETERS);
			user.leaveServer(people, places);
			return;
		}
		
		LanguageFilter filter = LanguageFilter.getInstance();
		if (filter.userNameContainsVulgarity(name)) {
			logger.info("Attempted user name '"+name+"' contains vulgarity");
			user.sendMessage(XmlHelper.VULGAR_USER_NAME);
			user.leaveServer(people, places);
			return;
		}
		
		//user name currently logged in?
		if (people.isUserNameLoggedIn(name))	{
			logger.info("User '"+name+"' is already logged in, username in use");
			user.sendMessage(XmlHelper.USERNAME_IN_USE_MESSAGE);
			user.leaveServer(people, places);
			return;
		}
		
		//user name is an administrator username?
		if (people.isAdministrator(name))
		{
			logger.info("User '"+name+"' is an administrator username and can't be used in this transaction");
			user.sendMessage(XmlHelper.CANT_LOG_IN_AS_ADMINISTRATOR);
			user.leaveServer(people, places);
			return;
		}
		
		//is user banned?
		if (people.isUserBanned(name)) {
			logger.info("User '"+name+"' is trying to log in but they are banned");
			user.sendMessage(XmlHelper.BANNED_USER_MESSAGE);
			user.leaveServer(people, places);
			return;
		}
		
		people.loginUser(user, name);
		String[] userVariables = StringParser.getAllNodes(doc, "UserVariable");
		// User variables are applied only after people.loginUser, in document order.
		if (userVariables.length > 0) {
			for (int i = 0; i < userVariables.length; i++)
			{
				String varname = StringParser.extractNodeContents(userVariables[i], "Name");
				String value = StringParser.extractNodeContents(userVariables[i], "Data");
				user.setVariable(varname, value);
			}
		}
		
		// When event handlers ran, LOGIN_ACCEPTED is not sent from here.
		if (!executedEventHandler) {
			user.sendMessage(XmlHelper.LOGIN_ACCEPTED);
		}
	}
}
