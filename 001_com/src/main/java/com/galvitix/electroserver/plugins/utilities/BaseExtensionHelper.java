package com.galvitix.electroserver.plugins.utilities;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.RoomVariable;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.UserVariable;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.monitoring.WindowsDataEngine;
import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;
import com.galvitix.electroserver.plugins.entities.RoomStub;
import com.galvitix.electroserver.plugins.entities.UserStub;
import com.galvitix.electroserver.plugins.entities.ZoneStub;
import com.galvitix.electroserver.transactions.CreateRoomResults;
import com.galvitix.electroserver.transactions.CreateRoomTransaction;
import com.galvitix.electroserver.transactions.CreateRoomVariableTransaction;
import com.galvitix.electroserver.transactions.CreateUserVariableTransaction;
import com.galvitix.electroserver.transactions.DeleteRoomVariableTransaction;
import com.galvitix.electroserver.transactions.DeleteUserVariableTransaction;
import com.galvitix.electroserver.transactions.JoinRoomTransaction;
import com.galvitix.electroserver.transactions.UpdateRoomVariableTransaction;
import com.galvitix.electroserver.transactions.UpdateUserVariableTransaction;
import com.galvitix.electroserver.utilities.EnvironmentDetails;
import com.galvitix.electroserver.utilities.FileTools;
import com.galvitix.electroserver.utilities.LanguageFilter;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade handed to plugins, resolving users, zones and rooms by name through the People and Places
 * it was built with. Lookups that find nothing return null, false or a failure map instead of
 * throwing, except where noted per method.
 */
public class BaseExtensionHelper {

    private Logger _logger = Logger.getLogger("ElectroServer");
    private String name;
    private People people;
    private Places places;

    public BaseExtensionHelper(String name, People people, Places places) {
        this.name = name;
        this.people = people;
        this.places = places;
    }

    protected People getPeople() {
        return people;
    }

    protected Places getPlaces() {
        return places;
    }

    /**
     * Forcibly removes a user from the server.
     * @param userName String.
     */
    public void kick(String userName) {
        // No null check here, so an unknown or logged-out name throws a NullPointerException.
        User user = people.getUserByName(userName);
        user.leaveServer(people, places);
    }

    /**
     * Places a user's name in a list that will prevent them from logging in;
     * this is essentially a black list.
     * @param userName String, the name of the user.
     * @param expires long, when the ban expires.
     */
    public void ban(String userName, long expires) {
        // No login check, so a name that is not currently logged in can still be banned.
        people.banUser(userName, expires);
    }

    /**
     * Sets a variable local to the user object.
     * @param userName String, the name of the user.
     * @param key Object, the key of the variable.
     * @param value Object, the value of the variable.
     */
    public void setUserServerVariable(String userName, Object key, Object value) {
        User user = people.getUserByName(userName);
        // An unknown user is ignored silently, with no log entry and no indication to the caller.
        if (user == null) {
            return;
        }
        user.setUserServerVariable(key, value);
    }

    /**
     * Removes a variable local to the user object.
     * @param userName String, the name of the user.
     * @param key Object, the key of the variable.
     */
    public void removeUserServerVariable(String userName, Object key) {
        User user = people.getUserByName(userName);
        if (user == null) {
            return;
        }
        user.removeUserServerVariable(key);
    }

    /**
     * Gets a reference to a value in the user object.
     * @param userName String, the name of the user.
     * @param key Object, the key of the variable.
     * @return the value of the object referenced by the passed in key.
     */
    public Object getUserServerVariable(String userName, Object key) {
        User user = people.getUserByName(userName);
        // A null return cannot tell a missing user from a missing key.
        if (user == null) {
            return null;
        }
        return user.getUserServerVariable(key);
    }

    /**
     * Gets a reference to a value in the user object, or the given default
     * if there is none.
     * @param userName String, the name of the user.
     * @param key Object, the key of the variable.
     * @param defaultValue Object, returned when no value is found.
     * @return the value referenced by the key, or defaultValue.
     */
    public Object getUserServerVariable(String userName, Object key, Object defaultValue) {
        // A stored null and an absent key both yield defaultValue.
        Object value = getUserServerVariable(userName, key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Send a message to multiple users.
     * @param users String array.
     * @param message String.
     * @param variables Map.
     */
    public void sendPrivateMessgeToMany(String[] users, String message, Map variables) {
        // Messages go out in array order. A name that is not logged in is skipped.
        for (int i = 0; i < users.length; i++) {
            sendPrivateMessage(users[i], message, variables);
        }
    }

    /**
     * Send a message to a single user.
     * @param userName String.
     * @param message String.
     * @param variables Map.
     */
    public void sendPrivateMessage(String userName, String message, Map variables) {
        // The message is wrapped with this helper's name so the client can tell which plugin sent
        // it.
        String output = XmlHelper.buildPluginMessageXml(getName(), message, variables);
        User user = people.getUserByName(userName);
        if (user != null) {
            user.sendMessage(output);
        }
    }

    /**
     * Checks to see whether a user is logged in.
     * @param userName String.
     * @return boolean, true of the user is logged in, false otherwise.
     */
    public boolean isUserLoggedIn(String userName) {
        User user = people.getUserByName(userName);
        if (user == null) {
            return false;
        }
        return true;
    }

    /**
    * Calls a server level plugin.
    * @param pluginName String, the name of the plugin you want to execute.
    * @param parameters Map
    * @return Map, the map returned by the plugin specified.
    * @exception PluginException if the requested plugin could not be found.
     */
    public Map callRemotePlugin(String pluginName, Map parameters) throws PluginException {
        // Unlike callRemoteRoomPlugin, a missing server plugin is reported by throwing
        // PluginException, not by a status entry.
        AbstractPlugin plugin = places.getPluginByName(pluginName);
        if (plugin == null) {
            throw new PluginException("Unable to locate plugin named '" + pluginName + "'");
        }
        return plugin.pluginInterop(parameters);
    }

    /**
    * Calls a room level plugin.
    * @param zoneName String, the zone of the room you want to execute the plugin in.
    * @param roomName String, the room of the plugin you want to execute.
    * @param pluginName String, the name of the plugin you want to execute.
    * @param parameters Map
    * @return Map, the map returned by the plugin specified.  It also contain a key called "callRemoteRoomPlugin_exectionStatus",
    * which will contain the key "success" of "failure", and if it's failure, it will contain the key "callRemoteRoomPlugin_errorMessage"
    * which will contain an error message
     */
    public Map callRemoteRoomPlugin(String zoneName, String roomName, String pluginName, Map parameters) throws PluginException {
        // Each lookup step runs only if the previous one succeeded. The first missing zone, room
        // or plugin sets the error message, and the later steps are skipped.
        Map results = null;
        boolean error = false;
        String errorMessage = null;

        // The misspelt key is what callers look up, so renaming it would break them.
        String statusKey = "callRemoteRoomPlugin_exectionStatus";
        String statusSuccess = "success";
        String statusFailure = "failure";
        String errorKey = "callRemoteRoomPlugin_errorMessage";

        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            error = true;
            errorMessage = "Unable to locate zone named '" + zoneName + "'";
        }
        if (!error) {
            Room room = zone.getRoomByName(roomName);
            if (room == null) {
                error = true;
                errorMessage = "Unable to locate room named '" + roomName + "'";
            }
            if (!error) {
                AbstractPlugin plugin = room.getPluginByName(pluginName);
                if (plugin == null) {
                    error = true;
                    errorMessage = "Unable to locate plugin named '" + pluginName + "'";
                }
                if (!error) {
                    // The status key is written into the map the plugin returned, so the plugin's
                    // own map is changed. A null return from the plugin throws a
                    // NullPointerException here.
                    results = plugin.pluginInterop(parameters);
                    results.put(statusKey,statusSuccess);
                }
            }
        }
        if (error) {
            // On failure any partial result is dropped and a fresh map carries only the status and
            // message.
            results = new HashMap();
            results.put(statusKey,statusFailure);
            results.put(errorKey,errorMessage);
        }
        return results;
    }

    /**
    * Writes a file to the disk.
    * @param fileName String, the full pathway and file name.
    * @param data String to write to the file.
    * @param append Boolean, overwrite or append to the file.
    * @return boolean, true if the file was saved successfully, false otherwise.
    */
    public boolean writeFile(String fileName, String data, boolean append) {

        boolean success = false;

        try {
            // The string is encoded with the platform default charset, so the bytes on disk depend
            // on the host.
            FileTools.writeFile(fileName, data.getBytes(), append);
            // Only set once the write call returns without an exception. Any failure is logged and
            // shows up as false.
            success = true;
        } catch(Exception e) {
            _logger.log(Level.SEVERE,"Unable to save file as per plugin request. File = '"+fileName+"': "+e.getMessage(),e);
        }

        return success;

    }

    /**
    * Returns a string version of a file.
    * @param fileName String, the full pathway and file name.
    * @return String, the data in the file if it could be read, otherwise,
    * an error message.
    */
    public String readFile(String fileName) {
        String output = null;

        try {
            byte[] bytes = FileTools.readFile(fileName);
            // The bytes are decoded with the platform default charset.
            output = new String(bytes);
        } catch(Exception e) {
            // A read failure returns this text in place of the file contents, so callers cannot
            // tell it apart from a file holding the same text.
            output = "ERROR: Check log file for details!";
            _logger.log(Level.SEVERE,"Unable to read file as per plugin request. File = '"+fileName+"': "+e.getMessage(),e);
        }

        return output;

    }

    /**
    * Returns true or false depending on whether the passed in path is a directory.
    * @param path String, the full pathway to the directory you want to see.
    * @return boolean, true if the path is a directory, false otherwise.
    */
    public boolean isDirectory(String path) {
        File file = new File(path);
        return file.isDirectory();
    }

    /**
    * Returns true or false depending on whether the passed in path is a file.
    * @param path String, the full pathway.
    * @return boolean, true if the path is a file, false otherwise.
    */
    public boolean isFile(String path) {
        File file = new File(path);
        return file.isFile();
    }

    /**
    * Returns true or false depending on whether the passed in path exists.
    * @param path String, the full pathway.
    * @return boolean, true if the file exists, false otherwise.
    */
    public boolean doesFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
    * Returns true or false depending on whether the passed in path exists.
    * @param path String, the full pathway.
    * @return boolean, true of the directory exists, false otherwise.
    */
    public boolean doesDirectoryExist(String path) {
        File file = new File(path);
        return file.isDirectory();
    }

    /**
    * Creates a directory on the local drive.
    * @param path String, the full pathway.
    * @return boolean, true if created, false otherwise.
    */
    public boolean createDirectory(String path) {
        File file = new File(path);
        // mkdirs also creates any missing parents. It returns false if the directory already
        // exists.
        return file.mkdirs();
    }

    /**
    * Deletes a directory on the local drive.
    * @param path String, the full pathway.
    * @return boolean, true if deleted, false otherwise.
    */
    public boolean deleteDirectory(String path) {
        File file = new File(path);
        // File.delete only removes an empty directory and returns false otherwise.
        return file.delete();
    }

    /**
    * Deletes a file from the local drive.
    * @param path String, the full pathway.
    * @return boolean, true if deleted, false otherwise.
    */
    public boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
    * Returns the current server time.
    * @return long, the current time in milliseconds.
    */
    public long getServerTime() {
        return System.currentTimeMillis();
    }

    /**
    * Write a string to the electroserver logs.
    * @param message, the string you want written to the log.
    */
    public void severe(String message) {
        _logger.log(Level.SEVERE, message);
    }

    /**
    * Write a string to the electroserver logs.
    * @param message, the string you want written to the log.
    */
    public void warning(String message) {
        _logger.log(Level.WARNING, message);
    }

    /**
    * Write a string to the electroserver logs.
    * @param message, the string you want written to the log.
    */
    public void info(String message) {
        _logger.log(Level.INFO, message);
    }

    /**
    * Write a string to the electroserver logs.
    * @param message, the string you want written to the log.
    */
    public void config(String message) {
        _logger.log(Level.CONFIG, message);
    }

    /**
    * Write a string to the electroserver logs.
    * @param message, the string you want written to the log.
    */
    public void fine(String message) {
        _logger.log(Level.FINE, message);
    }

    /**
    * Write a string to the electroserver logs.
    * @param message, the string you want written to the log.
    */
    public void finer(String message) {
        _logger.log(Level.FINER, message);
    }

    /**
    * Write a string to the electroserver logs.
    * @param message, the string you want written to the log.
    */
    public void finest(String message) {
        _logger.log(Level.FINEST, message);
    }

    public String getName() {
        return name;
    }

    public Logger getLogger() {
        return _logger;
    }

    public UserVariable[] getUserVariables(String userName) {
        User user = getPeople().getUserByName(userName);
        if (user == null) {
            // Unlike the user server variable methods above, these lookups log a warning for an
            // unknown user.
            _logger.log(Level.WARNING,"Unable to locate user named '"+userName+"'");
            return null;
        }
        // Hand out copies rather than the user's own variables.
        UserVariable[] variablesOrig = user.getUserVariables();
        // Each variable is rebuilt from its name and value, so replacing an entry in the returned
        // array does not affect the user. The values themselves are shared, not copied.
        UserVariable[] variables = new UserVariable[variablesOrig.length];
        for (int i=0; i<variablesOrig.length; i++) {
            variables[i] = new UserVariable(variablesOrig[i].getName(), variablesOrig[i].getValue());
        }
        return variables;
    }

    public Map getUserVariablesAsMap(String userName) {
        User user = getPeople().getUserByName(userName);
        if (user == null) {
            _logger.log(Level.WARNING,"Unable to locate user named '"+userName+"'");
            return null;
        }
        UserVariable[] variablesOrig = user.getUserVariables();
        Map variables = new HashMap();
        for (int i=0; i<variablesOrig.length; i++) {
            // If two variables share a name, the later one overwrites the earlier in the map.
            variables.put(variablesOrig[i].getName(), variablesOrig[i].getValue());
        }
        return variables;
    }

    public boolean createUserVariable(String userName, String variableName, String variableValue) {
        // True as long as the user exists, because the transaction's outcome is not checked.
        boolean results = true;
        User user = getPeople().getUserByName(userName);
        if (user == null) {
            _logger.log(Level.WARNING,"Unable to locate user named '"+userName+"'");
            return false;
        }
        // The transaction is given Places, which it uses to reach the rooms the user is in.
        CreateUserVariableTransaction.createUserVariable(user, getPlaces(), variableName, variableValue);
        return results;
    }

    public boolean updateUserVariable(String userName, String variableName, String variableValue) {
        boolean results = true;
        User user = getPeople().getUserByName(userName);
        if (user == null) {
            _logger.log(Level.WARNING,"Unable to locate user named '"+userName+"'");
            return false;
        }
        UpdateUserVariableTransaction.updateUserVariable(user, getPlaces(), variableName, variableValue);
        return results;
    }

    public boolean deleteUserVariable(String userName, String variableName) {
        boolean results = true;
        User user = getPeople().getUserByName(userName);
        if (user == null) {
            _logger.log(Level.WARNING,"Unable to locate user named '"+userName+"'");
            return false;
        }
        DeleteUserVariableTransaction.deleteUserVariable(user, getPlaces(), variableName);
        return results;
    }

    public RoomVariable[] getRoomVariables(String zoneName, String roomName) {
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            return null;
        }
        Room room = zone.getRoomByName(roomName);
        if (room == null) {
            return null;
        }
        // Hand out copies rather than the room's own variables.
        RoomVariable[] variablesOrig = room.getRoomVariables();
        // Rebuilt without the last constructor argument, so the copies carry no link back to the
        // room's own data.
        RoomVariable[] variables = new RoomVariable[variablesOrig.length];
        for (int i=0; i<variablesOrig.length; i++) {
            variables[i] = new RoomVariable(variablesOrig[i].getName(), variablesOrig[i].getValue(),
                    variablesOrig[i].isLocked(), variablesOrig[i].isPersistent(), null);
        }
        return variables;
    }

    public boolean createRoomVariable(String zoneName, String roomName, boolean locked, String name, String data) {
        boolean results = true;
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            _logger.log(Level.WARNING,"Unable to locate zone named '"+zoneName+"'");
            return false;
        }
        Room room = zone.getRoomByName(roomName);
        if (room == null) {
            _logger.log(Level.WARNING,"Unable to locate room named '"+roomName+"'");
            return false;
        }
        // The fourth argument, true, is the persistent flag, so variables created through this
        // helper are always persistent. The transaction's result is ignored, so true means only
        // that the room was found.
        CreateRoomVariableTransaction.createRoomVariable(places, room, true, locked, name, data, null);
        return results;
    }

    public boolean updateRoomVariable(String zoneName, String roomName, boolean locked, String name, String data) {
        boolean results = true;
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            _logger.log(Level.WARNING,"Unable to locate zone named '"+zoneName+"'");
            return false;
        }
        Room room = zone.getRoomByName(roomName);
        if (room == null) {
            _logger.log(Level.WARNING,"Unable to locate room named '"+roomName+"'");
            return false;
        }
        // Unlike create, this returns the transaction's own result, so it can fail on a missing or
        // locked variable.
        results = UpdateRoomVariableTransaction.updateRoomVariable(places, room, true, locked, name, data, null);
        if(!results) {
            _logger.log(Level.WARNING,"Unable to update room variable named '"+name+"'. Does it exist? Is it locked?");
        }
        return results;
    }

    public boolean deleteRoomVariable(String zoneName, String roomName, String name) {
        boolean results = true;
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            _logger.log(Level.WARNING,"Unable to locate zone named '"+zoneName+"'");
            return false;
        }
        Room room = zone.getRoomByName(roomName);
        if (room == null) {
            _logger.log(Level.WARNING,"Unable to locate room named '"+roomName+"'");
            return false;
        }
        results = DeleteRoomVariableTransaction.deleteRoomVariable(places, room, name);
        if(!results) {
            _logger.log(Level.WARNING,"Unable to delete room variable named '"+name+"'. Does it exist?");
        }
        return results;
    }

    public boolean sendPublicMessageToRoom(String zoneName, String roomName, String message, Map variables) {
        boolean results = true;
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            _logger.log(Level.WARNING,"Unable to locate zone named '"+zoneName+"'");
            return false;
        }
        Room room = zone.getRoomByName(roomName);
        if (room == null) {
            _logger.log(Level.WARNING,"Unable to locate room named '"+roomName+"'");
            return false;
        }

        String msg = XmlHelper.buildPluginMessageXml(getName(), message, variables);
        places.sendMessageToRoom(room, msg);

        return results;
    }

    public boolean sendPublicMessageToZone(String zoneName, String message, Map variables) {
        boolean results = true;
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            _logger.log(Level.WARNING,"Unable to locate zone named '"+zoneName+"'");
            return false;
        }

        String msg = XmlHelper.buildPluginMessageXml(getName(), message, variables);
        // The final true is a flag passed to sendMessageToZone.
        places.sendMessageToZone(zone, msg, true);

        return results;
    }

    public boolean sendPublicMessageToServer(String message, Map variables) {
        boolean results = true;
        String[] zones = getPlaces().getAllZoneNames();
        for (int i=0; i<zones.length; i++) {
            // The zone is looked up again by name, so a zone removed since getAllZoneNames throws
            // a NullPointerException. The result is always true, whatever each zone's send
            // returned.
            Zone zone = getPlaces().getZoneByName(zones[i]);
            sendPublicMessageToZone(zone.getName(), message, variables);
        }

        return results;
    }

    public ZoneStub[] getAllZones() {
        String[] zones = getPlaces().getAllZoneNames();
        ZoneStub[] stubs = new ZoneStub[zones.length];
        for (int i=0; i<zones.length; i++) {
            stubs[i] = new ZoneStub(zones[i]);
        }
        return stubs;
    }

    public RoomStub[] getRoomsInZone(String zoneName) {
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            _logger.log(Level.WARNING,"Unable to locate zone named '"+zoneName+"'");
            return null;
        }
        Room[] rooms = zone.getRooms();
        RoomStub[] stubs = new RoomStub[rooms.length];
        for (int i=0; i<rooms.length; i++) {
            // The stubs are built from live Room and User objects, taken at the time of the call.
            stubs[i] = new RoomStub(rooms[i]);
        }
        return stubs;
    }

    public UserStub[] getUsersInRoom(String zoneName, String roomName) {
        Zone zone = getPlaces().getZoneByName(zoneName);
        if (zone == null) {
            _logger.log(Level.WARNING,"Unable to locate zone named '"+zoneName+"'");
            return null;
        }
        Room room = zone.getRoomByName(roomName);
        if (room == null) {
            _logger.log(Level.WARNING,"Unable to locate room named '"+roomName+"'");
            return null;
        }
        User[] users = room.getUsers();
        UserStub[] stubs = new UserStub[users.length];
        for (int i=0; i<users.length; i++) {
            stubs[i] = new UserStub(users[i]);
        }
        return stubs;
    }

    public int getLoggedInUserCount() {
        return getPeople().getLoginCount();
    }

    public int createRoom(String doc) {
        // Returns the result code from the create-room transaction without any interpretation.
        CreateRoomResults results = CreateRoomTransaction.createRoom(getPeople(), getPlaces(), doc, null);
        return results.getCode();
    }

    public int moveToRoom(String userName, String zone, String room, String roomPassword, boolean numbered) {
        User user = getPeople().getUserByName(userName);
        if(user == null) {
            // Returns 5 for an unknown user; any other code comes straight from joinRoom.
            return 5;
        }
        // The false argument is a joinRoom flag passed as is; numbered is forwarded from the
        // caller.
        return JoinRoomTransaction.joinRoom(getPeople(), getPlaces(), user, false, numbered, zone, room, roomPassword);
    }

    /**
     * The first value is the current amount of memory that the VM is using.
     * The second value is the amount of free memory in the VM.
     * The third value is the maximum amount of memory that the VM will try to use.
     */
    public long[] getMemoryStatistics() {
        return  EnvironmentDetails.getMemoryStatistics();
    }

    public long getPhysicalMemoryAvailable() {
        // Both readings come from WindowsDataEngine and are passed through without interpretation.
        return WindowsDataEngine.getInstance().getMemory();
    }

    public double getCpuPercentUsed() {
        return WindowsDataEngine.getInstance().getCpu();
    }

    public boolean stringContainsVulgarity(String testString) {
        LanguageFilter filter = LanguageFilter.getInstance();
        return filter.containsVulgarity(testString);
    }


}
