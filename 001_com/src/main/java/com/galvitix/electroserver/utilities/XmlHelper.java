/*
 * Builds the XML messages the server sends to clients and reads parts of the XML that clients send
 * in. The public constants are complete canned replies, and the build methods assemble replies in
 * a StringBuffer. The composite replies reuse the fragment builders for users, rooms, room
 * variables and chat messages, or the shared header and footer pair. On the reading side, XPath
 * over DOM nodes gives single values and a parameter map, and StringParser works on raw strings to
 * build a RoomVariable or a whole Room with its variables and plugins. The class holds no mutable
 * state, and every member is static.
 */
package com.galvitix.electroserver.utilities;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.RoomVariable;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.UserVariable;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.utilities.LoginResponse;
import com.galvitix.electroserver.plugins.utilities.PluginHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each full message built here has the same shell: an XmlDoc root holding an Action element
 * followed by a Parameters element. Only the fragment builders, such as buildUserXml and
 * buildRoomXml, return pieces meant to be nested inside that shell.
 */
public class XmlHelper {

    /**
     * Fixed replies, each a finished document that callers pass straight to a user's sendMessage,
     * as buildRoomFromXml does with VULGAR_ROOM_NAME and ERROR_CREATING_ROOM_PLUGIN. The generic
     * errors use the Action value ERROR with a Reason and no Result.
     */
    public static final String INVALID_TRANSACTION_PARAMETERS = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have attempted to execute a transaction without populating needed parameters.</Reason></Parameters></XmlDoc>";
    public static final String BANNED_IP_MESSAGE = "<XmlDoc><Action>ConnectionResponse</Action><Parameters><Result>Denied</Result><Reason>Your IP address has been banned</Reason></Parameters></XmlDoc>";
    public static final String BANNED_USER_MESSAGE = "<XmlDoc><Action>ConnectionResponse</Action><Parameters><Result>Denied</Result><Reason>You have been banned</Reason></Parameters></XmlDoc>";
    public static final String SERVER_OVER_CAPACITY = "<XmlDoc><Action>ConnectionResponse</Action><Parameters><Result>Denied</Result><Reason>Server is over maximum capacity</Reason></Parameters></XmlDoc>";
    /**
     * Every LoginResponse denial carries an empty Variables element, which keeps the same shape
     * that buildLoginResponseMessage gives when its response has no variables.
     */
    public static final String USERNAME_IN_USE_MESSAGE = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Reason>Your username is in use</Reason><Variables></Variables></Parameters></XmlDoc>";
    public static final String VULGAR_USER_NAME = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Reason>Your username contains vulgarity/inappropriate language!</Reason><Variables></Variables></Parameters></XmlDoc>";
    public static final String CANT_LOG_IN_AS_ADMINISTRATOR = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Reason>Your username is an administrator username and you can't log in as an administor from this context.</Reason><Variables></Variables></Parameters></XmlDoc>";
    public static final String USER_ALREADY_LOGGED_IN_MESSAGE = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Reason>Your connection is already logged in</Reason><Variables></Variables></Parameters></XmlDoc>";
    public static final String INVALID_PASSWORD_MESSAGE = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Reason>The specified password is incorrect</Reason><Variables></Variables></Parameters></XmlDoc>";
    public static final String NO_MATCHING_MODERATOR = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Reason>The specified username does not match a known moderator</Reason><Variables></Variables></Parameters></XmlDoc>";
    public static final String NO_MATCHING_ADMINISTRATOR = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Reason>The specified username does not match a known administrator</Reason><Variables></Variables></Parameters></XmlDoc>";
    /**
     * The plain accepted and denied replies have no Reason element. Only the specific denials
     * above explain themselves.
     */
    public static final String LOGIN_ACCEPTED = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Accepted</Result><Variables></Variables></Parameters></XmlDoc>";
    public static final String LOGIN_DENIED = "<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Denied</Result><Variables></Variables></Parameters></XmlDoc>";
    public static final String ROOM_ALREADY_EXISTS_MESSAGE = "<XmlDoc><Action>CreateRoom</Action><Parameters><Result>Failure</Result><Reason>The room already exists</Reason></Parameters></XmlDoc>";
    public static final String VULGAR_ROOM_NAME = "<XmlDoc><Action>CreateRoom</Action><Parameters><Result>Failure</Result><Reason>The room name specified contains vulgarity/inappropriate language</Reason></Parameters></XmlDoc>";
    public static final String NO_HANDLER_FOR_SPECIFIED_ACTION = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have specified an action that does not have a handler associated with it</Reason></Parameters></XmlDoc>";
    public static final String ACTION_REQUIRES_ADMINISTRATOR = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have specified an action that requires you to be an administrator!</Reason></Parameters></XmlDoc>";
    public static final String ACTION_REQUIRES_MODERATOR = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have specified an action that requires you to be a moderator!</Reason></Parameters></XmlDoc>";
    public static final String ACTION_REQUIRES_LOGIN = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have specified an action that requires you to be logged in</Reason></Parameters></XmlDoc>";
    public static final String ACTION_REQUIRES_ROOM = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have specified an action that requires you to be in a room</Reason></Parameters></XmlDoc>";
    public static final String ACTION_THREW_EXCEPTION = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have attempted to execute an action that threw an exception</Reason></Parameters></XmlDoc>";
    public static final String REQUIRED_PARAMETERS_MISSING = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have attempted to execute an action but didn't pass in all required parameters</Reason></Parameters></XmlDoc>";
    public static final String WRONG_CONFIGURATION_PACKET_SEQUENCE = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have attempted to save a configuration packet but used the incorrect packet number!</Reason></Parameters></XmlDoc>";
    /**
     * Unlike the earlier ERROR replies, these three "doesn't exist" replies also include a Result
     * of Failure alongside the Reason.
     */
    public static final String ZONE_DOESNT_EXIST = "<XmlDoc><Action>ERROR</Action><Parameters><Result>Failure</Result><Reason>You have specified a zone that doesn't exist</Reason></Parameters></XmlDoc>";
    public static final String ROOM_DOESNT_EXIST = "<XmlDoc><Action>ERROR</Action><Parameters><Result>Failure</Result><Reason>You have specified a room that doesn't exist</Reason></Parameters></XmlDoc>";
    public static final String USER_DOESNT_EXIST = "<XmlDoc><Action>ERROR</Action><Parameters><Result>Failure</Result><Reason>You have specified a user that doesn't exist</Reason></Parameters></XmlDoc>";
    public static final String CANT_JOIN_SAME_ROOM = "<XmlDoc><Action>JoinRoom</Action><Parameters><Result>Failure</Result><Reason>You can't join the room you are already in</Reason></Parameters></XmlDoc>";
    public static final String INVALID_ROOM_PASSWORD = "<XmlDoc><Action>JoinRoom</Action><Parameters><Result>Failure</Result><Reason>The room password is incorrect</Reason></Parameters></XmlDoc>";
    public static final String ROOM_FULL = "<XmlDoc><Action>JoinRoom</Action><Parameters><Result>Failure</Result><Reason>The room is full</Reason></Parameters></XmlDoc>";
    public static final String INVALID_PLUGIN_NAME = "<XmlDoc><Action>ExecutePlugin</Action><Parameters><Result>Failure</Result><Reason>The specified plugin was not found</Reason></Parameters></XmlDoc>";
    public static final String PLUGIN_EXCEPTION = "<XmlDoc><Action>ExecutePlugin</Action><Parameters><Result>Failure</Result><Reason>The requested plugin threw an error! Check the log file for details!</Reason></Parameters></XmlDoc>";
    public static final String ERROR_CREATING_ROOM_PLUGIN = "<XmlDoc><Action>CreateRoom</Action><Parameters><Result>Failure</Result><Reason>You have attemped to create a plugin and it has errored. Check the log file for details.</Reason></Parameters></XmlDoc>";
    /**
     * These three borrow the layout of buildMessageXml, with the sender fixed as Server, the text
     * in Message and an empty Variables element. They reach the client looking like ordinary
     * public or broadcast messages.
     */
    public static final String MODERATOR_SPECIFIED_INVALID_CLIENT = "<XmlDoc><Action>SendPublicMessage</Action><Parameters><User>Server</User><Message>You have specified an invalid client for this action!</Message><Variables /></Parameters></XmlDoc>";
    public static final String ACTION_CANNOT_BE_PERFORMED_ON_SELF = "<XmlDoc><Action>SendPublicMessage</Action><Parameters><User>Server</User><Message>You have specified an action that can not be performed on yourself!</Message><Variables /></Parameters></XmlDoc>";
    public static final String SERVER_SHUTDOWN_IN_PROGRESS = "<XmlDoc><Action>SendBroadcastMessage</Action><Parameters><User>Server</User><Message>Server shut down initiated!</Message><Variables /></Parameters></XmlDoc>";
    public static final String INACTIVITY_TIMEOUT = "<XmlDoc><Action>ERROR</Action><Parameters><Reason>You have timed out due to inactivity!</Reason></Parameters></XmlDoc>";


    /** The text with &, <, > and " written as entities, for use inside an element. */
    public static String escape(String text) {
        // The ampersand must be replaced first. Otherwise the ampersands introduced by the later
        // replacements would be escaped again: "<" would become "&lt;" and then "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads the Action element's text directly from the raw message string through StringParser,
     * with no DOM parse. This is the key callers use to choose a handler.
     */
    public static String getAction(String doc) {
        return StringParser.extractNodeContents(doc, "Action");
    }

    /**
     * Version numbers go into single-quoted attributes and the free-form version text becomes the
     * element body. For example, (1, 2, 3, "beta") gives <Version Major='1' Minor='2'
     * Sub='3'>beta</Version> inside an Accepted ConnectionResponse.
     */
    public static String buildConnectionAcceptedXml(int majorVersion, int minorVersion, int subVersion, String version) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<XmlDoc><Action>ConnectionResponse</Action><Parameters><Result>Accepted</Result><Version");
        buffer.append(" Major='");
        buffer.append(majorVersion);
        buffer.append("' Minor='");
        buffer.append(minorVersion);
        buffer.append("' Sub='");
        buffer.append(subVersion);
        buffer.append("'>");
        buffer.append(version);
        buffer.append("</Version></Parameters></XmlDoc>");
        return buffer.toString();
    }

    /**
     * The user name is concatenated as given, so any markup characters in it end up in the output
     * unchanged.
     */
    public static String buildFriendLoginXml(String userName) {
        return "<XmlDoc><Action>FriendLoggedIn</Action><Parameters><FriendName>" + userName + "</FriendName></Parameters></XmlDoc>";
    }

    public static String buildFriendLogoutXml(String userName) {
        return "<XmlDoc><Action>FriendLoggedOut</Action><Parameters><FriendName>" + userName + "</FriendName></Parameters></XmlDoc>";
    }

    /**
     * The array is read for its length, so it must not be null. An empty array gives an empty
     * Friends element, and each entry becomes one Friend element in array order.
     */
    public static String buildGetFriendsXml(String[] users) {
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc><Action>GetFriends</Action><Parameters><Friends>");
        for (int i = 0; i < users.length; i++) {
            buff.append("<Friend>");
            buff.append(users[i]);
            buff.append("</Friend>");
        }
        buff.append("</Friends></Parameters></XmlDoc>");
        return buff.toString();
    }

    /**
     * A null users array is accepted and yields an empty Users element. The elements of a non-null
     * array must themselves be non-null, because getName is called on each one.
     */
    public static String buildUsersInRoomXml(User[] users, String zoneName, String roomName) {

        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc><Action>GetUsersInRoom</Action><Parameters>");

        buff.append("<Zone>");
        buff.append(zoneName);
        buff.append("</Zone>");

        buff.append("<Room>");
        buff.append(roomName);
        buff.append("</Room>");

        buff.append("<Users>");
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                buff.append("<User>");
                buff.append(users[i].getName());
                buff.append("</User>");
            }
        }
        buff.append("</Users></Parameters></XmlDoc>");

        return buff.toString();
    }

    /**
     * The Zone and Room elements appear only when success is true. A failure reply carries just
     * Status and User. When success is true but zone or room is null, the literal text "null" is
     * written. For example, a user found in a zone but in no room gives <Room>null</Room>.
     */
    public static String buildUserLocationXml(String user, Room room, Zone zone, boolean success) {

        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc><Action>GetUserLocation</Action><Parameters>");

        buff.append("<Status>");
        if (success) {
            buff.append("Success");
        } else {
            buff.append("Failure");
        }
        buff.append("</Status>");

        buff.append("<User>");
        buff.append(user);
        buff.append("</User>");

        if (success) {
            buff.append("<Zone>");
            if (zone == null) {
                buff.append("null");
            } else {
                buff.append(zone.getName());
            }
            buff.append("</Zone>");

            buff.append("<Room>");
            if (room == null) {
                buff.append("null");
            } else {
                buff.append(room.getName());
            }
            buff.append("</Room>");
        }

        buff.append("</Parameters></XmlDoc>");

        return buff.toString();
    }

    /**
     * The variable's value is written between the Data tags exactly as getValue returns it.
     */
    public static String buildUpdateUserVariableXml(String userName, UserVariable variable) {
        return "<XmlDoc><Action>UpdateUserVariable</Action><Parameters><UserVariable><User>" + userName + "</User><Name>" + variable.getName() + "</Name><Data>" + variable.getValue() + "</Data></UserVariable></Parameters></XmlDoc>";
    }

    /**
     * Wraps the name and value in a UserVariable so the layout comes from a single builder.
     */
    public static String buildUpdateUserVariableXml(String userName, String name, String value) {
        return buildUpdateUserVariableXml(userName, new UserVariable(name, value));
    }

    public static String buildDeleteUserVariableXml(String userName, String name) {
        return "<XmlDoc><Action>DeleteUserVariable</Action><Parameters><UserVariable><User>" + userName + "</User><Name>" + name + "</Name></UserVariable></Parameters></XmlDoc>";
    }

    /**
     * The number -1 means "no number" to buildUserXml. A real number is sent only when both the
     * room and the user are numbered. For example, a user with number 3 in a numbered room gets
     * <AssignedNumber>3</AssignedNumber>, while the same user in an unnumbered room gets no
     * AssignedNumber element.
     */
    public static String buildUserJoinedXml(Room room, User user) {
        int assignedNumber = -1;
        if (room.isNumbered() && user.isNumbered()) {
            assignedNumber = user.getNumber();
        }
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>UpdateUserList</Action>");
        buff.append("<Parameters>");
        buff.append("<MinorAction>UserJoined</MinorAction>");
        // Whether the joiner's variables are included follows the room's setting, matching what
        // buildEnterRoomXml sends for existing users.
        boolean userVarsEnabled = room.areUserVariablesEnabled();
        buff.append(buildUserXml(user, assignedNumber, userVarsEnabled));
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");
        return buff.toString();
    }

    /**
     * A departure carries only the user's name, with no moderator or administrator attributes,
     * number or variables, unlike the UserJoined form.
     */
    public static String buildUserLeftXml(String userName) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>UpdateUserList</Action>");
        buff.append("<Parameters>");
        buff.append("<MinorAction>UserLeft</MinorAction>");

        buff.append("<User>");

        buff.append("<Name>");
        buff.append(userName);
        buff.append("</Name>");

        buff.append("</User>");

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * Renders one User element. The Moderator and Administrator attributes are written only when
     * true, so an ordinary user has a bare User tag. A user who is both gets both attributes.
     */
    public static String buildUserXml(User user, int assignedNumber, boolean showUserVars) {
        StringBuffer buff = new StringBuffer();
        buff.append("<User");
        if (user.isModerator()) {
            buff.append(" Moderator=\"true\"");
        }
        if (user.isAdministrator()) {
            buff.append(" Administrator=\"true\"");
        }
        buff.append(">");

        buff.append("<Name>");
        buff.append(user.getName());
        buff.append("</Name>");

        // The test is greater than -1, so 0 is a valid number that gets written. Any negative
        // value suppresses the element.
        if (assignedNumber > -1) {
            buff.append("<AssignedNumber>");
            buff.append(assignedNumber);
            buff.append("</AssignedNumber>");
        }

        // When enabled, the UserVariables element is always present, even if it is empty.
        // getUserVariables must return a non-null array because its length is read.
        if (showUserVars) {
            buff.append("<UserVariables>");
            UserVariable[] userVars = user.getUserVariables();
            for (int i = 0; i < userVars.length; i++) {
                UserVariable userVariable = userVars[i];
                // Passing false leaves out the User child inside each variable, because the
                // enclosing User element already names the owner.
                buff.append(buildUserVariableXml(userVariable, user.getName(), false));
            }
            buff.append("</UserVariables>");
        }

        buff.append("</User>");
        return buff.toString();
    }

    /**
     * Builds the successful JoinRoom reply for a user entering a room. It lists the current
     * occupants only when the room's user list is enabled, and it always lists the room variables,
     * which may be an empty element.
     */
    public static String buildEnterRoomXml(Room room) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>JoinRoom</Action>");
        buff.append("<Parameters>");
        buff.append("<Result>Success</Result>");

        if (room.isUserListEnabled()) {
            buff.append("<Users>");
            boolean roomIsNumbered = room.isNumbered();
            User[] users = room.getUsers();
            // The else branch resets the number for each user, so an unnumbered user never
            // inherits the previous user's number in a numbered room.
            int number = -1;
            for (int i = 0; i < users.length; i++) {
                User tempUser = users[i];
                if (roomIsNumbered && tempUser.isNumbered()) {
                    number = tempUser.getNumber();
                } else {
                    number = -1;
                }
                buff.append(buildUserXml(tempUser, number, room.areUserVariablesEnabled()));
            }
            buff.append("</Users>");
        }

        buff.append("<RoomVariables>");
        // getRoomVariables must return a non-null array. Each variable is rendered by
        // buildRoomVariableXml in array order.
        RoomVariable[] roomVariables = room.getRoomVariables();
        for (int i = 0; i < roomVariables.length; i++) {
            RoomVariable tempVariable = roomVariables[i];
            buff.append(buildRoomVariableXml(tempVariable));
        }
        buff.append("</RoomVariables>");

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * Builds a UserVariable element with Name and Data. The User child is included only when
     * includeUser is true, which lets the same layout serve both standalone updates and nesting
     * inside a User element.
     */
    private static String buildUserVariableXml(UserVariable variable, String userName, boolean includeUser) {
        StringBuffer buff = new StringBuffer();

        buff.append("<UserVariable>");

        if (includeUser) {
            buff.append("<User>");
            buff.append(userName);
            buff.append("</User>");
        }

        buff.append("<Name>");
        buff.append(variable.getName());
        buff.append("</Name>");

        buff.append("<Data>");
        buff.append(variable.getValue());
        buff.append("</Data>");

        buff.append("</UserVariable>");

        return buff.toString();
    }

    public static String buildRoomVariableXml(RoomVariable variable) {
        StringBuffer buff = new StringBuffer();

        buff.append("<RoomVariable>");

        buff.append("<Name>");
        buff.append(variable.getName());
        buff.append("</Name>");

        buff.append("<Data>");
        buff.append(variable.getValue());
        buff.append("</Data>");

        buff.append("</RoomVariable>");

        return buff.toString();
    }

    /**
     * The minorAction text is inserted as given before the single RoomVariable fragment. The
     * caller picks the value the client will switch on.
     */
    public static String buildUpdateRoomVariableXml(RoomVariable variable, String minorAction) {
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>UpdateRoomVariable</Action>");
        buff.append("<Parameters>");

        buff.append("<MinorAction>");
        buff.append(minorAction);
        buff.append("</MinorAction>");

        buff.append(XmlHelper.buildRoomVariableXml(variable));

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");
        return buff.toString();
    }

    /**
     * Only numbered users appear in the list, each with its current number and without user
     * variables. An array with no numbered users yields an empty Users element.
     */
    public static String buildRenumberRoomXml(User[] users) {
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>RenumberUsers</Action>");
        buff.append("<Parameters>");
        buff.append("<Users>");
        for (int i = 0; i < users.length; i++) {
            User user = users[i];
            if (user.isNumbered()) {
                buff.append(buildUserXml(user, user.getNumber(), false));
            }
        }
        buff.append("</Users>");
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");
        return buff.toString();
    }

    /**
     * A null map produces no Variables element at all, because buildMessageXml drops a null
     * string. Keys are cast to String, and values are written with toString, so a non-String key
     * or a null value throws. The entries follow the map's iteration order.
     */
    public static String buildPluginMessageXml(String userName, String message, Map variables) {
        String variablesString = null;
        if (variables != null) {
            StringBuffer buff = new StringBuffer();
            Set keys = variables.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                Object value = variables.get(name);
                buff.append("<Variable>");
                buff.append("<Name>");
                buff.append(name);
                buff.append("</Name>");
                buff.append("<Value>");
                buff.append(value.toString());
                buff.append("</Value>");
                buff.append("</Variable>");
            }
            variablesString = buff.toString();
        }
        return buildMessageXml("SendPluginMessage", userName, message, variablesString);
    }

    /**
     * This overload takes the variables as a ready-made XML fragment and places it inside
     * Variables unchanged.
     */
    public static String buildPluginMessageXml(String userName, String message, String variables) {
        return buildMessageXml("SendPluginMessage", userName, message, variables);
    }

    public static String buildPublicMessageXml(String userName, String message, String variables) {
        return buildMessageXml("SendPublicMessage", userName, message, variables);
    }

    public static String buildPrivateMessageXml(String userName, String message, String variables) {
        return buildMessageXml("SendPrivateMessage", userName, message, variables);
    }

    /**
     * The Variables wrapper is written only for a non-empty string. With null or "" the Parameters
     * element holds just User and Message. With "<Variable>…</Variable>" it holds that fragment
     * inside Variables.
     */
    private static String buildMessageXml(String action, String userName, String message, String variables) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>").append(action).append("</Action>");
        buff.append("<Parameters>");

        buff.append("<User>").append(userName).append("</User>");
        buff.append("<Message>").append(message).append("</Message>");

        if (variables != null && variables.length() > 0) {
            buff.append("<Variables>").append(variables).append("</Variables>");
        }

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * The zone's Users attribute is its total user count. Hidden rooms are left out of the list
     * but still count toward the zone total, because that figure comes from the zone and not from
     * the rooms written.
     */
    public static String buildEnterZoneXml(Zone zone) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>RoomList</Action>");
        buff.append("<Parameters>");

        buff.append("<Zone Users=\"");
        buff.append(zone.getNumberOfUsers());
        buff.append("\">");

        buff.append("<Name>");
        buff.append(zone.getName());
        buff.append("</Name>");

        buff.append("<Rooms>");
        Room[] rooms = zone.getRooms();
        for (int i = 0; i < rooms.length; i++) {
            Room room = rooms[i];
            if (!room.isHidden()) {
                buff.append(buildRoomXml(room.getName(), room.getDescription(), room.getNumberOfUsers(), room.getCapacity(), room.isPasswordProtected()));
            }
        }
        buff.append("</Rooms>");

        buff.append("</Zone>");

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * The attributes are written first and carry counts and the password flag. The flag prints as
     * true or false. A null or empty description becomes a self-closing Description element, so
     * the element is always present for the client.
     */
    public static String buildRoomXml(String name, String description, int numberOfUsers, int capacity, boolean isPasswordProtected) {

        StringBuffer buff = new StringBuffer();
        buff.append("<Room Users=\"");
        buff.append(numberOfUsers);
        buff.append("\" MaxCapacity=\"");
        buff.append(capacity);
        buff.append("\" IsPasswordProtected=\"");
        buff.append(isPasswordProtected);
        buff.append("\">");

        buff.append("<Name>");
        buff.append(name);
        buff.append("</Name>");

        // Both null and "" take the same branch. For example, description "" gives <Description />
        // and not <Description></Description>.
        if (description == null || description.length() == 0) {
            buff.append("<Description />");
        } else {
            buff.append("<Description>");
            buff.append(description);
            buff.append("</Description>");
        }
        buff.append("</Room>");

        return buff.toString();
    }

    /**
     * Sends the changed details of a single room, wrapped in its zone with the zone's current user
     * count. It uses the same Room fragment as the full room list, so clients can replace the
     * entry by name.
     */
    public static String buildPartialRoomUpdateXml(String zoneName, int numberOfZoneUsers, String roomName, String roomDescription, int numberOfRoomUsers, int roomCapacity, boolean isRoomPasswordProtected) {

        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>UpdateRoomList</Action>");
        buff.append("<Parameters>");
        buff.append("<MinorAction>ChangeRoomDetails</MinorAction>");
        buff.append("<Zone Users=\"").append(numberOfZoneUsers).append("\">");
        buff.append("<Name>").append(zoneName).append("</Name>");
        buff.append("<Rooms>");

        buff.append(buildRoomXml(roomName, roomDescription, numberOfRoomUsers, roomCapacity, isRoomPasswordProtected));

        buff.append("</Rooms>");
        buff.append("</Zone>");
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * The array must not be null. Each zone name becomes one Zone element in the order given.
     */
    public static String buildGetAllZonesXml(String[] zonesNames) {
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>GetAllZones</Action>");
        buff.append("<Parameters>");
        buff.append("<Zones>");
        for (int i = 0; i < zonesNames.length; i++) {
            buff.append("<Zone>");
            buff.append(zonesNames[i]);
            buff.append("</Zone>");
        }
        buff.append("</Zones>");
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * The three figures are written exactly as passed. Their units are whatever the caller
     * supplies.
     */
    public static String buildMemoryStatsXml(long totalMemory, long maxMemory, long freeMemory) {
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>GetMemoryStats</Action>");
        buff.append("<Parameters>");
        buff.append("<Total>");
        buff.append(totalMemory);
        buff.append("</Total>");
        buff.append("<Max>");
        buff.append(maxMemory);
        buff.append("</Max>");
        buff.append("<Free>");
        buff.append(freeMemory);
        buff.append("</Free>");
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * It has the same layout as the partial update except for the MinorAction of CreateRoom, so a
     * client adds a new entry with the full room details.
     */
    public static String buildCreateRoomUpdateXml(String zoneName, int numberOfZoneUsers, String roomName, String roomDescription, int numberOfRoomUsers, int roomCapacity, boolean roomIsPasswordProtected) {
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>UpdateRoomList</Action>");
        buff.append("<Parameters>");

        buff.append("<MinorAction>CreateRoom</MinorAction>");

        buff.append("<Zone Users=\"");
        buff.append(numberOfZoneUsers);
        buff.append("\">");
        buff.append("<Name>");
        buff.append(zoneName);
        buff.append("</Name>");
        buff.append("<Rooms>");

        buff.append(XmlHelper.buildRoomXml(roomName, roomDescription, numberOfRoomUsers, roomCapacity, roomIsPasswordProtected));

        buff.append("</Rooms>");
        buff.append("</Zone>");
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * A deletion names the room only, with no attributes or description, because the client needs
     * just the name to drop the entry.
     */
    public static String buildRemoveRoomUpdateXml(String zoneName, int numberOfZoneUsers, String roomName) {
        StringBuffer buff = new StringBuffer();
        buff.append("<XmlDoc>");
        buff.append("<Action>UpdateRoomList</Action>");
        buff.append("<Parameters>");
        buff.append("<MinorAction>DeleteRoom</MinorAction>");
        buff.append("<Zone Users=\"");
        buff.append(numberOfZoneUsers);
        buff.append("\">");
        buff.append("<Name>");
        buff.append(zoneName);
        buff.append("</Name>");
        buff.append("<Rooms>");

        buff.append("<Room>");
        buff.append("<Name>");
        buff.append(roomName);
        buff.append("</Name>");
        buff.append("</Room>");

        buff.append("</Rooms>");
        buff.append("</Zone>");
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * The sender is the fixed name LanguageFilter, and the message text is inserted as given,
     * followed by an empty Variables element.
     */
    public static String buildLanguageFilterMessage(String message) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>SendPublicMessage</Action>");
        buff.append("<Parameters>");
        buff.append("<User>LanguageFilter</User>");

        buff.append("<Message>");
        buff.append(message);
        buff.append("</Message>");

        buff.append("<Variables />");

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * This matches buildLanguageFilterMessage except that the sender is FloodingFilter.
     */
    public static String buildFloodingFilterMessage(String message) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>SendPublicMessage</Action>");
        buff.append("<Parameters>");
        buff.append("<User>FloodingFilter</User>");

        buff.append("<Message>");
        buff.append(message);
        buff.append("</Message>");

        buff.append("<Variables />");

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * The configuration data is placed raw inside FileData. A caller that passes XML text gets it
     * nested as markup and not as escaped text.
     */
    public static String buildLoadConfigurationMessage(String data) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>LoadConfiguration</Action>");
        buff.append("<Parameters>");
        buff.append("<FileData>");
        buff.append(data);
        buff.append("</FileData>");
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * An accepted login carries a Username element only when the response has a non-null username.
     * A denied login carries the response message as its Reason. Both cases end with the Variables
     * list.
     */
    public static String buildLoginResponseMessage(LoginResponse response) {
        StringBuffer buff = new StringBuffer();

        buff.append("<XmlDoc>");
        buff.append("<Action>LoginResponse</Action>");
        buff.append("<Parameters>");

        if (response.isLoginSuccessful()) {
            buff.append("<Result>");
            buff.append("Accepted");
            buff.append("</Result>");

            if (response.getUsername() != null) {
                buff.append("<Username>");
                buff.append(response.getUsername());
                buff.append("</Username>");
            }
        } else {
            buff.append("<Result>");
            buff.append("Denied");
            buff.append("</Result>");

            buff.append("<Reason>");
            buff.append(response.getMessage());
            buff.append("</Reason>");
        }

        buff.append("<Variables>");
        // getResponseVariables must be non-null. Keys and values are cast to String, so any other
        // type throws a ClassCastException. Each entry becomes a Variable with Name and Data, and
        // an empty map gives an empty Variables element.
        Map loginVariables = response.getResponseVariables();
        Set entries = loginVariables.keySet();
        Iterator entryIterator = entries.iterator();
        while (entryIterator.hasNext()) {
            String key = (String) entryIterator.next();
            String value = (String) loginVariables.get(key);
            buff.append("<Variable>");
            buff.append("<Name>");
            buff.append(key);
            buff.append("</Name>");
            buff.append("<Data>");
            buff.append(value);
            buff.append("</Data>");
            buff.append("</Variable>");
        }
        buff.append("</Variables>");

        buff.append("</Parameters>");
        buff.append("</XmlDoc>");

        return buff.toString();
    }

    /**
     * The server time is the current System.currentTimeMillis value, the milliseconds since the
     * Unix epoch, taken when the message is built.
     */
    public static String buildServerTimeXml() {
        StringBuffer buff = new StringBuffer();
        buildHeader(buff, "GetServerTime");
        buff.append("<ServerTime>");
        buff.append(System.currentTimeMillis());
        buff.append("</ServerTime>");
        buildFooter(buff);
        return buff.toString();
    }

    public static String buildLoggedInUserCountXml(int userCount) {
        StringBuffer buff = new StringBuffer();
        buildHeader(buff, "GetLoggedInUserCount");
        buff.append("<LoggedInUsers>");
        buff.append(userCount);
        buff.append("</LoggedInUsers>");
        buildFooter(buff);
        return buff.toString();
    }

    /**
     * Opens the standard shell up to and including the Parameters tag. Every call must be followed
     * by buildFooter on the same buffer once the body is appended, or the document is left
     * unclosed.
     */
    public static void buildHeader(StringBuffer buff, String headerName) {
        buff.append("<XmlDoc>");
        buff.append("<Action>");
        buff.append(headerName);
        buff.append("</Action>");
        buff.append("<Parameters>");
    }

    /**
     * Closes exactly what buildHeader opened.
     */
    public static void buildFooter(StringBuffer buff) {
        buff.append("</Parameters>");
        buff.append("</XmlDoc>");
    }

    /**
     * The path is evaluated relative to the given node. A path that matches nothing returns null
     * instead of throwing, and when several nodes match, only the first is read.
     */
    public static String loadSingleNodeAsString(Node doc, String path) throws TransformerException {
        Node baseNode = XPathAPI.selectSingleNode(doc, path);
        if (baseNode == null) {
            return null;
        }
        return loadSingleNodeAsString(baseNode);
    }

    /**
     * Only the first child is examined. For <Name>Bob</Name> it returns "Bob". For <Name/> or
     * <Name></Name> there is no child, so it returns null. If the first child is an element, DOM
     * gives it a null node value, so the result is null as well.
     */
    public static String loadSingleNodeAsString(Node baseNode) {
        Node baseNodeContents = baseNode.getFirstChild();
        if (baseNodeContents == null) {
            return null;
        }
        String value = baseNodeContents.getNodeValue();
        // An empty string is turned into null, so callers see a single "absent" value whether the
        // text is missing or blank.
        if (value != null && value.length() > 0) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * Reads Variables/Variable under the given node into a map from Name to value. The map holds
     * mixed value types: a String, or null for blank, by default, and the Value DOM node itself
     * when the Variable has a Deep attribute that converts to true, so nested XML can be walked
     * later. A repeated name overwrites the earlier entry, and a missing Name is stored under the
     * null key.
     */
    public static Map buildParametersMap(Node doc) throws TransformerException {

        NodeList variableNodes = XPathAPI.selectNodeList(doc, "Variables/Variable");

        Map parameters = new HashMap();

        for (int i = 0; i < variableNodes.getLength(); i++) {

            Node tempNode = variableNodes.item(i);

            // The XPath step selects Variable elements, and element nodes always have an attribute
            // map, so getAttributes is not null here.
            NamedNodeMap attributes = tempNode.getAttributes();
            Node deepNode = attributes.getNamedItem("Deep");

            boolean valueNodeIsDeep;
            if (deepNode != null) {
                String deepNodeAsString = deepNode.getNodeValue();
                valueNodeIsDeep = Convertor.convertToBoolean(deepNodeAsString);
            } else {
                valueNodeIsDeep = false;
            }

            // Both lookups are relative to this Variable node, so each name and value pair stays
            // within its own element.
            String name = loadSingleNodeAsString(tempNode, "Name");
            if (!valueNodeIsDeep) {
                String value = loadSingleNodeAsString(tempNode, "Value");
                parameters.put(name, value);
            } else {
                Node valueNode = XPathAPI.selectSingleNode(tempNode, "Value");
                parameters.put(name, valueNode);
            }
        }
        return parameters;
    }

    /**
     * Builds the same visible-room list as buildEnterZoneXml under the GetRoomsInZone action. Here
     * the Zone element has no Users attribute, and the header and footer helpers supply the shell.
     */
    public static String getRoomsInZoneXml(Zone zone) {
        StringBuffer response = new StringBuffer();
        XmlHelper.buildHeader(response, "GetRoomsInZone");

        Room[] rooms = zone.getRooms();

        response.append("<Zone>");
        response.append("<Name>").append(zone.getName()).append("</Name>");
        response.append("<Rooms>");
        for (int i = 0; i < rooms.length; i++) {
            Room room = rooms[i];
            if (!room.isHidden()) {
                response.append(XmlHelper.buildRoomXml(room.getName(), room.getDescription(), room.getNumberOfUsers(), room.getCapacity(), room.isPasswordProtected()));
            }
        }
        response.append("</Rooms>");
        response.append("</Zone>");

        XmlHelper.buildFooter(response);
        return response.toString();
    }

    /**
     * The Persistent and Locked flags are read as attributes of the RoomVariable element, and Name
     * and Data as its child contents. Each is passed through Convertor or used directly, and
     * userName goes to the RoomVariable unchanged. buildRoomFromXml passes null for it when there
     * is no user.
     */
    public static RoomVariable createRoomVariableFromXml(String xmlDoc, String userName) {
        String persistentAsString = StringParser.getAttributeValue(xmlDoc, "RoomVariable", "Persistent");
        boolean persistent = Convertor.convertToBoolean(persistentAsString);

        String lockedAsString = StringParser.getAttributeValue(xmlDoc, "RoomVariable", "Locked");
        boolean locked = Convertor.convertToBoolean(lockedAsString);

        String name = StringParser.extractNodeContents(xmlDoc, "Name");
        String data = StringParser.extractNodeContents(xmlDoc, "Data");
        return new RoomVariable(name, data, locked, persistent, userName);
    }

    /**
     * Builds a Room in the given zone from a creation request. Steps: read the settings, reject a
     * vulgar name, apply the settings, add the room variables, then load and initialise each room
     * plugin. Any rejection or plugin exception returns null. When suppressClient is false, the
     * user gets the matching error message, or on success is given a number. The user may be null
     * only when suppressClient is true, because it is dereferenced only inside those checks and
     * the variable-owner null test.
     */
    public static Room buildRoomFromXml(String doc, People people, Places places, Zone zone, User user, boolean suppressClient) {
        //Actual Room node
        String roomNode = StringParser.extractNodeContents(doc, "Room");

        //room details
        String roomName = StringParser.extractNodeContents(roomNode, "Name");
        // Name, Description and Password come from inside the Room element's contents.
        String roomDescription = StringParser.extractNodeContents(roomNode, "Description");
        String roomPassword = StringParser.extractNodeContents(roomNode, "Password");
        // Capacity is read from the whole document rather than from the Room contents, so the
        // first Capacity element anywhere in the message is used.
        String roomCapacityAsString = StringParser.extractNodeContents(doc, "Capacity");
        int roomCapacity = Convertor.convertToInt(roomCapacityAsString);
        // Each flag falls back to its default when the attribute is absent: Hidden false,
        // Updatable true, Numbered false, UserVariablesEnabled true, FloodingFilterEnabled true,
        // UserListEnabled true.
        boolean roomHidden = StringParser.getBooleanAttributeValue(doc, "Room", "Hidden", false);
        boolean roomUpdatable = StringParser.getBooleanAttributeValue(doc, "Room", "Updatable", true);
        boolean roomNumbered = StringParser.getBooleanAttributeValue(doc, "Room", "Numbered", false);
        boolean userVariablesEnabled = StringParser.getBooleanAttributeValue(doc, "Room", "UserVariablesEnabled", true);
        boolean floodingFilterEnabled = StringParser.getBooleanAttributeValue(doc, "Room", "FloodingFilterEnabled", true);
        boolean userListEnabled = StringParser.getBooleanAttributeValue(doc, "Room", "UserListEnabled", true);

        // check the room name against language filter.
        LanguageFilter filter = LanguageFilter.getInstance();
        // The name is checked before any Room is constructed, so a rejected request leaves nothing
        // to undo. The attempt is logged whether or not the client is told.
        if (filter.roomNameContainsVulgarity(roomName)) {
            Logger logger = Logger.getLogger("ElectroServer");
            logger.info("Attempted room name '" + roomName + "' contains vulgarity");
            if (!suppressClient) {
                user.sendMessage(XmlHelper.VULGAR_ROOM_NAME);
            }
            return null;
        }

        //build the room
        Room room = new Room(roomName, zone);
        room.setDescription(roomDescription);
        room.setPassword(roomPassword);
        room.setCapacity(roomCapacity);
        room.setHidden(roomHidden);
        room.setUpdatable(roomUpdatable);
        room.setNumbered(roomNumbered);
        room.setUserVariablesEnabled(userVariablesEnabled);
        room.setFloodFilteringEnabled(floodingFilterEnabled);
        room.setUserListEnabled(userListEnabled);

        //loop through any room variables
        String[] roomVariablesXml = StringParser.getAllNodes(roomNode, "RoomVariable");
        for (int i = 0; i < roomVariablesXml.length; i++) {
            RoomVariable variable = createRoomVariableFromXml(roomVariablesXml[i], user == null ? null : user.getName());
            room.addRoomVariable(variable);
        }

        // A single try covers every plugin, so an exception from any of them abandons the whole
        // room and the method returns null, even if earlier plugins were already added to it.
        try {
            //load the room level plugins
            PropertiesLoader loader = PropertiesLoader.getInstance();
            String[] plugins = StringParser.getAllNodes(roomNode, "Plugin");
            for (int i = 0; i < plugins.length; i++) {
                String pluginName = StringParser.extractNodeContents(plugins[i], "Name");

                AbstractPlugin plugin = loader.loadRoomPlugin(pluginName, room, people, places);
                // The plugin's own init parameter map is the base. Each Variable under the Plugin
                // element then puts its Name and Value into that map, overriding a default with
                // the same name.
                Map initVariables = plugin.getInitParameters();
                String[] variableNodes = StringParser.getAllNodes(plugins[i], "Variable");
                for (int j = 0; j < variableNodes.length; j++) {
                    String variableName = StringParser.extractNodeContents(variableNodes[j], "Name");
                    String variableValue = StringParser.extractNodeContents(variableNodes[j], "Value");
                    initVariables.put(variableName, variableValue);
                }

                // The merged map is stored on the plugin and a PluginHelper bound to this room and
                // plugin name is attached before pluginInit runs. Init code can therefore rely on
                // both, and only a fully initialised plugin is added to the room.
                plugin.setInitParameters(initVariables);
                PluginHelper helper = new PluginHelper(room, pluginName, people, places);
                plugin.setPluginHelper(helper);
                plugin.pluginInit(initVariables);
                room.addPlugin(plugin);
            }
        } catch (Exception e) {
            Logger logger = Logger.getLogger("ElectroServer");
            logger.log(Level.SEVERE, "Error building room level plugin. Message = " + e.getMessage(), e);
            if (!suppressClient) {
                user.sendMessage(XmlHelper.ERROR_CREATING_ROOM_PLUGIN);
            }
            return null;
        }
        // The number is taken from the room's counter and the user is marked numbered whether or
        // not the room itself is numbered. Whether it is shown is decided later by the room's
        // numbered flag in buildUserJoinedXml and buildEnterRoomXml.
        if (!suppressClient) {
            //even though the numbering may or may not be enabled for the room, assign them a number.
            int number = room.getNextNumber();
            user.setNumbered(true);
            user.setNumber(number);
        }
        return room;
    }
}
