package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fennonix.protoplex.api.server.Message;

/**
 * This singleton maps the 'action' of an incoming request to a
 * transaction handler. This is done using a hashtable where the
 * key is the action and the value is the transaction handler which
 * will start running the corresponding action.
 * 
 */
public class TransactionHandler {
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls build only
	 * one instance.
	 */
	private static TransactionHandler _instance;
	//logger
	private Logger logger = Logger.getLogger("ElectroServer");
	
	/**
	 * Holds all the actions -- one per supported request
	 */
	private HashMap _transactionMapping;
	
	/**
	 * Constructor
	 */
	public TransactionHandler() {
		// Keys must match the Action node's text exactly, including case. A single transaction
		// object per action is shared by every user and request, so transactions must not keep
		// per-request state in fields.
		_transactionMapping = new HashMap();
		
		//add the logic to the transaction handler.
		//each handler is mapped to a particular XML action.
		//the Xml action is the value of the 'Action' node in the XML
		//message sent to the server
		_transactionMapping.put("Login", new LoginTransaction());
		_transactionMapping.put("Logout", new LogoutTransaction());
		_transactionMapping.put("GetUserLocation", new GetUserLocationTransaction());
		_transactionMapping.put("GetAllZones", new GetAllZonesTransaction());
		_transactionMapping.put("GetRoomsInZone", new GetRoomsInZoneTransaction());
		_transactionMapping.put("GetUsersInRoom", new GetUsersInRoomTransaction());
		_transactionMapping.put("CreateRoom", new CreateRoomTransaction());
		_transactionMapping.put("JoinRoom", new JoinRoomTransaction());
		_transactionMapping.put("ChangeRoomDetails", new ChangeRoomDetailsTransaction());
		_transactionMapping.put("SendPublicMessage", new SendPublicMessageTransaction());
		_transactionMapping.put("SendPrivateMessage", new SendPrivateMessageTransaction());
		_transactionMapping.put("CreateRoomVariable", new CreateRoomVariableTransaction());
		_transactionMapping.put("UpdateRoomVariable", new UpdateRoomVariableTransaction());
		_transactionMapping.put("DeleteRoomVariable", new DeleteRoomVariableTransaction());
		_transactionMapping.put("CreateUserVariable", new CreateUserVariableTransaction());
		_transactionMapping.put("UpdateUserVariable", new UpdateUserVariableTransaction());
		_transactionMapping.put("DeleteUserVariable", new DeleteUserVariableTransaction());
		_transactionMapping.put("ExecutePlugin", new ExecutePluginTransaction());
		_transactionMapping.put("ModeratorCommand", new ModeratorCommandTransaction());
		_transactionMapping.put("AdminLogin", new AdminLoginTransaction());
		_transactionMapping.put("LoadConfiguration", new LoadConfigurationTransaction());
		_transactionMapping.put("SaveConfiguration", new SaveConfigurationTransaction());
		_transactionMapping.put("GetMemoryStats", new GetMemoryStatsTransaction());
		_transactionMapping.put("GetServerTime", new GetServerTimeTransaction());
		_transactionMapping.put("GetLoggedInUserCount", new GetLoggedInUserCountTransaction());
		_transactionMapping.put("ShutDownServer", new ShutDownServerTransaction());
		_transactionMapping.put("RestartServer", new RestartServerTransaction());
		_transactionMapping.put("AddFriend", new AddFriendTransaction());
		_transactionMapping.put("DeleteFriend", new DeleteFriendTransaction());
		_transactionMapping.put("GetFriends", new GetFriendsTransaction());
		_transactionMapping.put("RegisterRawHandler", new RegisterRawHandlerTransaction());
	}
	
	/**
	 * The usual singleton accessor
	 */
	public static synchronized TransactionHandler getInstance() {
		if (_instance==null) {
			_instance = new TransactionHandler();
		}
		return _instance;
	}
	
	/**
	 * Takes a message and parses the action from the message. Then it loads
	 * the corresponding transaction handler which takes care of the work.
	 */
	public void handleTransaction(People people, Places places, User user, Message message) {
		// An unparseable message gives a null action, which is then treated the same as an unknown
		// action.
		String actionName = XmlHelper.getAction( message.getText() );
		Transaction transaction = null;

		if (actionName == null) {
			logger.fine("Could not parse action name from message: "+message);
		} else {
			transaction = (Transaction) _transactionMapping.get(actionName);
		}
		
		// An unknown or missing action is forwarded to the user's raw handler if one is registered
		// and the user is in a room. Otherwise the client gets an error.
		if (transaction==null) {
			//the action was not found -- if the user is in a room and
			//they have a RawHandler registered, send the raw packet to 
			//that dude
			
			if (user.isInRoom() && user.getRawHandlerName()!=null) {
				// The name is resolved in the user's current room each time. After a room change,
				// the handler works only if the new room has a plugin with that name.
				AbstractPlugin plugin = user.getRoom().getPluginByName(user.getRawHandlerName());
				if (plugin!=null) {
					// The plugin receives the sender's name and the full, unparsed message text.
					Map params = new HashMap();
					params.put(AbstractPlugin.EXECUTING_USER_NAME, user.getName());
					params.put(AbstractPlugin.MESSAGE_TEXT, message.getText());
					try {
						plugin.pluginRequest(params);
					}
					catch (Exception exception) {
						// A plugin that throws disconnects the user, the same as a failing regular
						// transaction.
						logger.log(Level.SEVERE, "Exception while exectuting raw transaction... "+exception, exception);
						user.sendMessage(XmlHelper.ACTION_THREW_EXCEPTION);
						//and leave
						user.leaveServer(people, places);
					}
				}
				else {
					logger.log(Level.SEVERE, "User attempted to send a raw inbound message with a handler registered but no matching plugin was found!");
					// The stale name is cleared so later unknown actions get the usual error
					// instead of repeating this lookup.
					user.setRawHandlerName(null);
				
					user.sendMessage(XmlHelper.INVALID_PLUGIN_NAME);
				}
				// Raw messages reset the idle timer whether or not a plugin was found. Unknown
				// actions with no raw handler do not reset it.
				people.resetIdleTimer(user);
				
			}
			else {
				logger.fine("No transaction handler found for action '"+actionName+"'");
				user.sendMessage(XmlHelper.NO_HANDLER_FOR_SPECIFIED_ACTION);
				
			}
		} else {
			try {
				logger.fine("Executing handler for '"+actionName+"'");
				// Reset before execute, so the activity still counts if the transaction throws.
				people.resetIdleTimer(user);
				transaction.execute(people, places, user, message.getText());
				logger.fine("Handler for '"+actionName+"' completed OK");
			}
			catch (Exception e) {
				// Any exception from a transaction sends an error and then removes the user from
				// the server.
				logger.log(Level.SEVERE, "Exception while running transaction '"+actionName+"': "+e, e);
				user.sendMessage(XmlHelper.ACTION_THREW_EXCEPTION);
				//and leave
				user.leaveServer(people, places);
			}
		}
	}
}
