/*
 * Parses configuration.xml into a DOM document and answers XPath queries against it to fill
 * settings fields and to set up licences, administrators, moderators, banned names, plugins,
 * filters, persistent rooms and the web server. loadPropertiesFromFile must run before any other
 * load or configure method, since each reads the parsed document. Required values go through
 * getString, getInt and getBoolean, which throw a ConfigurationException naming the XPath;
 * optional ones go through getOptionalString and getOptionalBoolean. The single shared instance
 * keeps its fields across reloads, so a field not read on one load keeps its earlier value.
 */
package com.galvitix.electroserver.utilities;

import com.galvitix.electroserver.crypto.CipherHelper;
import com.galvitix.electroserver.entities.License;
import com.galvitix.electroserver.entities.ListenAddress;
import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.Room;
import com.galvitix.electroserver.entities.Zone;
import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.BaseExtension;
import com.galvitix.electroserver.plugins.ScriptPlugin;
import com.galvitix.electroserver.plugins.utilities.PluginHelper;
import com.galvitix.electroserver.webserver.WebServer;

import java.io.File;
import java.io.StringWriter;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the server's settings from configuration.xml in the working folder, and sets up the parts
 * of the server that the settings describe. One instance serves every (re)start.
 */
public class PropertiesLoader {

    /**
     * A relative path, so the file is looked up in the process's working directory.
     */
    public static final String CONFIGURATION_FILE = "configuration.xml";
    /**Logins allowed when no valid licence is found.*/
    public static final int DEMO_CONNECTIONS = 5;

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static PropertiesLoader instance;

    /**
     * Set by loadPropertiesFromFile; null until then.
     */
    private Document properties;

    private ListenAddress[] chatServerListenAddresses;
    private int maxConnections;
    private int clientInputQueueSize;
    private int clientOutputQueueSize;
    private int noLoginTimeout;
    private int idleTimeout;
    private long maxDirectBufferSpace;
    private int adminListenPort;
    private String adminUsername;
    private String adminPassword;
    private Level loggingLevel;
    private boolean logToScreen;
    private String rootLogFile;
    private int maxLogFileSize;
    private int numberOfLogFiles;
    private boolean threadPoolEnabled;
    private int threadPoolMinimumSize;
    private int threadPoolMaximumSize;
    private long threadPoolKeepAlive;
    private boolean checkForUpdates;
    private boolean debugHeartbeatEnabled;

    /**
     * Synchronized so two threads asking at once still get one instance.
     */
    public static synchronized PropertiesLoader getInstance() {
        if (instance == null) {
            instance = new PropertiesLoader();
        }
        return instance;
    }

    public void loadPropertiesFromFile() throws Exception {
        // A parse failure propagates before the assignment, leaving any earlier document in place.
        properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(CONFIGURATION_FILE));
    }

    public Document getParsedProperties() {
        return properties;
    }

    public void loadRequiredProperties() throws Exception {
        try {
            // ListenAddress reads the addresses itself; any exception it raises is rethrown as a
            // ConfigurationException that keeps its message.
            chatServerListenAddresses = ListenAddress.getAllListenAddresses();
        } catch (Exception e) {
            throw new ConfigurationException("Bad value in //ChatServer/Addresses/Address: " + e.getMessage());
        }
        // Each getInt stops the load at the first value Convertor cannot parse, with the XPath and
        // the value in the message.
        maxConnections = getInt("//ChatServer/MaxConnections");
        clientInputQueueSize = getInt("//ChatServer/ClientInputQueueSize");
        clientOutputQueueSize = getInt("//ChatServer/ClientOutputQueueSize");
        noLoginTimeout = getInt("//ChatServer/NoLoginTimeout");
        idleTimeout = getInt("//ChatServer/IdleTimeout");
        // maxDirectBufferSpace and threadPoolKeepAlive are parsed as int and widened to long, so
        // they are limited to the int range.
        maxDirectBufferSpace = getInt("//ChatServer/MaxDirectBufferSpace");
        adminListenPort = getInt("//AdminListener/Port");
        adminUsername = getString("//AdminListener/Username");
        adminPassword = getString("//AdminListener/Password");
        try {
            // Level.parse accepts a level name such as INFO or an integer value; an
            // IllegalArgumentException becomes a ConfigurationException.
            loggingLevel = Level.parse(getString("//Logging/Level"));
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("Bad value for //Logging/Level: " + e.getMessage());
        }
        logToScreen = getBoolean("//Logging/LogToScreen");
        rootLogFile = getString("//Logging/RootLogFile");
        maxLogFileSize = getInt("//Logging/MaxFileSize");
        numberOfLogFiles = getInt("//Logging/NumberOfFiles");
        threadPoolEnabled = getBoolean("//ThreadPool/Enabled");
        // Pool sizes are required only when the pool is enabled; otherwise the fields keep their
        // previous values, 0 on the first load.
        if (threadPoolEnabled) {
            threadPoolMinimumSize = getInt("//ThreadPool/MinimumSize");
            threadPoolMaximumSize = getInt("//ThreadPool/MaximumSize");
            threadPoolKeepAlive = getInt("//ThreadPool/KeepAlive");
        }
        // Both flags are optional: getOptionalBoolean throws no ConfigurationException for a
        // missing element.
        checkForUpdates = getOptionalBoolean("//CheckForUpdates");
        debugHeartbeatEnabled = getOptionalBoolean("//DebugHeartbeat");
    }

    /**
     * The licence named by //License/File, decrypted; a missing, unreadable or expired one gives
     * the demo licence.
     */
    public License loadLicenseFile() throws Exception {
        // Without a //License/File element the method goes straight to the demo licence.
        String fileName = getOptionalString("//License/File");
        if (fileName != null) {
            try {
                // The file bytes are decrypted by CipherHelper and decoded as UTF-8 before the
                // fields are read from the text.
                String text = new String(CipherHelper.getInstance().decrypt(FileTools.readFile(fileName)), "UTF-8");
                String[] ips = StringParser.getAllNodes(text, "IP");
                for (int i = 0; i < ips.length; i++) {
                    // getAllNodes returns each IP element with its tags; the array is overwritten
                    // in place with just the contents.
                    ips[i] = StringParser.extractNodeContents(ips[i], "IP");
                }
                int type = License.getTypeFromString(StringParser.extractNodeContents(text, "Type"));
                int connections = Convertor.convertToInt(StringParser.extractNodeContents(text, "Connections"));
                String expires = StringParser.extractNodeContents(text, "Expires");
                // Without an Expires node the licence is built with the three-argument
                // constructor.
                License license = expires == null ? new License(type, ips, connections) : new License(type, ips, connections, expires);
                if (!license.isExpired()) {
                    return license;
                }
                System.err.println("The license has expired");
            } catch (Exception e) {
                System.err.println("The license file '" + fileName + "' is not valid: " + e);
            }
        }
        System.err.println("Running under the DEMO license, " + DEMO_CONNECTIONS + " connections");
        // The demo licence has no IP addresses and DEMO_CONNECTIONS, that is 5, connections.
        return new License(License.DEMO, new String[0], DEMO_CONNECTIONS);
    }

    public void loadAdministrators(People people) throws Exception {
        // Each Administrator element contributes its Name and Password; no match means no
        // administrators are added.
        NodeList nodes = XPathAPI.selectNodeList(properties, "//Administrators/Administrator");
        for (int i = 0; i < nodes.getLength(); i++) {
            people.addAdministrator(XmlHelper.loadSingleNodeAsString(nodes.item(i), "Name"), XmlHelper.loadSingleNodeAsString(nodes.item(i), "Password"));
        }
    }

    public void loadModerators(People people) throws Exception {
        NodeList nodes = XPathAPI.selectNodeList(properties, "//Moderators/Moderator");
        for (int i = 0; i < nodes.getLength(); i++) {
            people.addModerator(XmlHelper.loadSingleNodeAsString(nodes.item(i), "Name"), XmlHelper.loadSingleNodeAsString(nodes.item(i), "Password"));
        }
    }

    public void loadBannedUsers(People people) throws Exception {
        // The text of each BannedUsers/User element is banned as a name.
        String[] names = getStrings("//BannedUsers/User");
        for (int i = 0; i < names.length; i++) {
            people.banUserAsName(names[i]);
        }
    }

    /**
     * Starts every plugin of Server or Both scope and hands it to places.
     */
    public void loadServerPlugins(People people, Places places) throws Exception {
        NodeList nodes = XPathAPI.selectNodeList(properties, "/ServerSettings/Plugins/Plugin");
        for (int i = 0; i < nodes.getLength(); i++) {
            // newPlugin builds every configured plugin, room-scoped ones included, so a script
            // plugin's script is loaded even when the instance is then dropped here.
            AbstractPlugin plugin = newPlugin(nodes.item(i));
            if (plugin.getScope() != AbstractPlugin.ROOM) {
                AbstractPlugin replaced = places.getPluginByName(plugin.getName());
                // A loaded plugin of the same name is destroyed before its replacement is set up.
                if (replaced != null) {
                    replaced.pluginDestroy();
                }
                // The helper has a null room, so its sendRawPublicMessage sends nothing; the
                // plugin is added to places only after pluginInit returns, so an exception from
                // init stops the loop with that plugin not added.
                plugin.setPluginHelper(new PluginHelper(null, plugin.getName(), people, places));
                plugin.pluginInit(plugin.getInitParameters());
                places.addPlugin(plugin);
                System.err.println("Loaded plugin: " + plugin.getName());
            }
        }
    }

    /**
     * A new instance of the named Room or Both plugin, with its own copy of the configured
     * variables; the caller initialises it.
     */
    public AbstractPlugin loadRoomPlugin(String pluginName, Room room, People people, Places places) throws Exception {
        NodeList nodes = XPathAPI.selectNodeList(properties, "/ServerSettings/Plugins/Plugin");
        for (int i = 0; i < nodes.getLength(); i++) {
            // The first Plugin whose Name equals pluginName is used; a null pluginName matches
            // nothing and ends in the not-configured exception.
            if (pluginName != null && pluginName.equals(XmlHelper.loadSingleNodeAsString(nodes.item(i), "Name"))) {
                AbstractPlugin plugin = newPlugin(nodes.item(i));
                // Any scope except SERVER is accepted.
                if (plugin.getScope() == AbstractPlugin.SERVER) {
                    throw new ConfigurationException("The plugin '" + pluginName + "' is not a room plugin");
                }
                return plugin;
            }
        }
        throw new ConfigurationException("No plugin named '" + pluginName + "' is configured");
    }

    private AbstractPlugin newPlugin(Node node) throws Exception {
        String name = XmlHelper.loadSingleNodeAsString(node, "Name");
        String file = XmlHelper.loadSingleNodeAsString(node, "File");
        // String.valueOf turns a missing Type or Scope into the text "null" rather than a null
        // reference before the lookup.
        int type = BaseExtension.getTypeByName(String.valueOf(XmlHelper.loadSingleNodeAsString(node, "Type")));
        int scope = AbstractPlugin.getScopeByName(String.valueOf(XmlHelper.loadSingleNodeAsString(node, "Scope")));
        AbstractPlugin plugin;
        // A SCRIPT plugin loads File as a script; any other type treats File as a class name and
        // creates it with its no-argument constructor.
        if (type == BaseExtension.SCRIPT) {
            ScriptPlugin scriptPlugin = new ScriptPlugin();
            scriptPlugin.loadScript(file);
            plugin = scriptPlugin;
        } else {
            plugin = (AbstractPlugin) Class.forName(file).newInstance();
        }
        plugin.setName(name);
        plugin.setType(type);
        plugin.setScope(scope);
        // Parameters are built from this node on each call, so each instance gets its own map.
        plugin.setInitParameters(XmlHelper.buildParametersMap(node));
        return plugin;
    }

    public void configureLanguageFilter() throws Exception {
        // The six switches and both word lists are set whether or not the filter is enabled; the
        // thresholds and messages are read, and required, only when it is.
        LanguageFilter filter = LanguageFilter.getInstance();
        filter.setEnabled(getOptionalBoolean("//LanguageFilter/Enabled"));
        filter.setFilterUserNames(getOptionalBoolean("//LanguageFilter/FilterUserNames"));
        filter.setFilterRoomNames(getOptionalBoolean("//LanguageFilter/FilterRoomNames"));
        filter.setSuppressVulgarMessages(getOptionalBoolean("//LanguageFilter/SuppressVulgarMessages"));
        filter.setStripPunctuation(getOptionalBoolean("//LanguageFilter/StripPunctuation"));
        filter.setStripHtml(getOptionalBoolean("//LanguageFilter/StripHtml"));
        // Words are upper-cased in place before being handed to the filter, so both lists hold
        // capital letters only.
        filter.setWordList(toUpperCase(getStrings("//LanguageFilter/Words/Word")));
        filter.setRootWordList(toUpperCase(getStrings("//LanguageFilter/RootWords/Word")));
        if (filter.isEnabled()) {
            filter.setTimesBeforeKick(getInt("//LanguageFilter/TimesBeforeKick"));
            filter.setTimesBeforeBan(getInt("//LanguageFilter/TimesBeforeBan"));
            filter.setBanDuration(getInt("//LanguageFilter/BanDuration"));
            filter.setVulgarWarnMessage(getString("//LanguageFilter/WarnMessage"));
            filter.setVulgarKickMessage(getString("//LanguageFilter/KickMessage"));
            filter.setVulgarBanMessage(getString("//LanguageFilter/BanMessage"));
        }
    }

    public void configureFloodingFilter() throws Exception {
        FloodingFilter filter = FloodingFilter.getInstance();
        filter.setEnabled(getOptionalBoolean("//FloodingFilter/Enabled"));
        if (filter.isEnabled()) {
            // Every setting after Enabled is required when the filter is on and not read at all
            // when it is off.
            filter.setCheckingPrivateMessages(getBoolean("//FloodingFilter/CheckPrivateMessages"));
            filter.setNumberOfRepeatsAllowed(getInt("//FloodingFilter/RepeatsAllowed"));
            filter.setMaximumMessages(getInt("//FloodingFilter/MaximumMessages"));
            filter.setInterval(getInt("//FloodingFilter/Interval"));
            filter.setTimesBeforeKick(getInt("//FloodingFilter/TimesBeforeKick"));
            filter.setTimesBeforeBan(getInt("//FloodingFilter/TimesBeforeBan"));
            filter.setBanDuration(getInt("//FloodingFilter/BanDuration"));
            filter.setFloodingWarnMessage(getString("//FloodingFilter/WarnMessage"));
            filter.setFloodingKickMessage(getString("//FloodingFilter/KickMessage"));
            filter.setFloodingBanMessage(getString("//FloodingFilter/BanMessage"));
        }
    }

    /**
     * Builds each PersistentRooms/Zone/Room in its zone; these rooms stay when their last user
     * leaves.
     */
    public void loadPersistentRooms(People people, Places places) throws Exception {
        NodeList zones = XPathAPI.selectNodeList(properties, "//PersistentRooms/Zone");
        // One transformer serves every room; omitting the XML declaration leaves only the Room
        // element's markup in each string.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (int i = 0; i < zones.getLength(); i++) {
            Zone zone = places.getOrCreateZone(XmlHelper.loadSingleNodeAsString(zones.item(i), "Name"));
            NodeList rooms = XPathAPI.selectNodeList(zones.item(i), "Room");
            for (int j = 0; j < rooms.getLength(); j++) {
                StringWriter roomXml = new StringWriter();
                // Each Room element is written back to text because buildRoomFromXml takes an XML
                // string.
                transformer.transform(new DOMSource(rooms.item(j)), new StreamResult(roomXml));
                // A null creator with true as the last argument is the same call
                // CreateRoomTransaction.createRoom makes for a room with no creator.
                Room room = XmlHelper.buildRoomFromXml(roomXml.toString(), people, places, zone, null, true);
                if (room == null) {
                    // Unlike a client request, a room that cannot be built stops the load, with
                    // its XML in the message.
                    throw new ConfigurationException("Bad value in //PersistentRooms/Zone/Room: " + roomXml);
                }
                room.setPersistent(true);
                // Zone.addRoom puts by name, so a second Room of the same name in one zone
                // replaces the first.
                zone.addRoom(room);
                System.err.println("Loaded room: " + zone.getName() + "/" + room.getName());
            }
        }
    }

    /**
     * The templates are read only when the web server is enabled.
     */
    public void configureWebServer(WebServer webServer) throws Exception {
        // Every other web server setting is required when enabled and not read otherwise.
        webServer.setEnabled(getOptionalBoolean("//WebServer/Enabled"));
        if (webServer.isEnabled()) {
            webServer.setAddress(getString("//WebServer/IP"));
            webServer.setPort(getInt("//WebServer/Port"));
            webServer.setRootDirectory(getString("//WebServer/RootDirectory"));
            webServer.setDirectoryListingEnabled(getBoolean("//WebServer/DirectoryListingEnabled"));
            webServer.setError404Template(getString("//WebServer/Error404Template"));
            webServer.setDirectoryListingTemplate(getString("//WebServer/DirectoryListingTemplate"));
            webServer.setDirectoryListingDeniedTemplate(getString("//WebServer/DirectoryListingDeniedTemplate"));
        }
    }

    /**
     * For example, if Convertor rejects "ten" at //ChatServer/MaxConnections with
     * NumberFormatException, the message is "Bad or missing value for //ChatServer/MaxConnections:
     * 'ten'".
     */
    public static int convertStringToInt(String value, String elementPath) throws ConfigurationException {
        try {
            return Convertor.convertToInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Bad or missing value for " + elementPath + ": '" + value + "'");
        }
    }

    public static boolean convertStringToBoolean(String value, String elementPath) throws ConfigurationException {
        // Only null is reported as missing; any other text is passed on to
        // Convertor.convertToBoolean.
        if (value == null) {
            throw new ConfigurationException("Missing value for " + elementPath);
        }
        return Convertor.convertToBoolean(value);
    }

    private String getOptionalString(String path) throws Exception {
        // Delegates the lookup to XmlHelper.loadSingleNodeAsString; getString treats a null result
        // as a missing element.
        return XmlHelper.loadSingleNodeAsString(properties, path);
    }

    private String getString(String path) throws Exception {
        String value = getOptionalString(path);
        if (value == null) {
            throw new ConfigurationException("Missing value for " + path);
        }
        return value;
    }

    private int getInt(String path) throws Exception {
        // The value, null included, goes straight to convertStringToInt, which produces the error
        // message.
        return convertStringToInt(getOptionalString(path), path);
    }

    private boolean getBoolean(String path) throws Exception {
        return convertStringToBoolean(getOptionalString(path), path);
    }

    private boolean getOptionalBoolean(String path) throws Exception {
        return Convertor.convertToBoolean(getOptionalString(path));
    }

    private String[] getStrings(String path) throws Exception {
        NodeList nodes = XPathAPI.selectNodeList(properties, path);
        // One entry per matched node; no match gives an empty array, so callers' loops do nothing.
        String[] values = new String[nodes.getLength()];
        for (int i = 0; i < values.length; i++) {
            values[i] = XmlHelper.loadSingleNodeAsString(nodes.item(i));
        }
        return values;
    }

    private static String[] toUpperCase(String[] words) {
        for (int i = 0; i < words.length; i++) {
            // Changes the given array and returns that same array.
            words[i] = words[i].toUpperCase();
        }
        return words;
    }

    public boolean checkForUpdates() {
        return checkForUpdates;
    }

    public boolean isDebugHeartbeatEnabled() {
        return debugHeartbeatEnabled;
    }

    public ListenAddress[] getChatServerListenAddresses() {
        return chatServerListenAddresses;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getClientInputQueueSize() {
        return clientInputQueueSize;
    }

    public int getClientOutputQueueSize() {
        return clientOutputQueueSize;
    }

    public int getNoLoginTimeout() {
        return noLoginTimeout;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public long getMaxDirectBufferSpace() {
        return maxDirectBufferSpace;
    }

    public int getAdminListenPort() {
        return adminListenPort;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public Level getLoggingLevel() {
        return loggingLevel;
    }

    public boolean logToScreen() {
        return logToScreen;
    }

    public String getRootLogFile() {
        return rootLogFile;
    }

    public int getMaxLogFileSize() {
        return maxLogFileSize;
    }

    public int getNumberOfLogFiles() {
        return numberOfLogFiles;
    }

    /**
     * When this is false, the three pool getters below return values from an earlier load, or 0.
     */
    public boolean isThreadPoolEnabled() {
        return threadPoolEnabled;
    }

    public int getThreadPoolMinimumSize() {
        return threadPoolMinimumSize;
    }

    public int getThreadPoolMaximumSize() {
        return threadPoolMaximumSize;
    }

    public long getThreadPoolKeepAlive() {
        return threadPoolKeepAlive;
    }
}
