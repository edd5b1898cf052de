package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.LoadVars;
import com.galvitix.electroserver.plugins.utilities.PluginHelper;

import java.util.Map;

/**
 * Base for plugins; a scope says whether it is bound to the server, a room or both.
 */
public abstract class AbstractPlugin extends BaseExtension {
    
    /** Constant for the server scope */
    public static final int SERVER = 0;
    
    /** Constant for the room scope */
    public static final int ROOM = 1;
    
    /** Constant for both the server and the room scope */
    public static final int BOTH = 2;
    
    /** The method passed to the plugin that is to be executed */
    public static final String METHOD = "Method";
    
    /** The name of the user that is executing the request */
    public static final String EXECUTING_USER_NAME = "ExecutingUserName";

    /** The message text */
    public static final String MESSAGE_TEXT = "MessageText";

    // instance variables
    private int _scope;
    private PluginHelper _helper;
    
    public AbstractPlugin() {
    }
    
    /**
     * This method is called when the plugin is <code>init</code>
     * @param parameters The parameters from the configuration file
     * @throws PluginException if this class could not be started up properly
     */
    public abstract void pluginInit(Map parameters) throws PluginException;
    // handles an arbitrary request passed to the plugin
    public abstract void pluginRequest(Map parameters) throws PluginException;
    /**
     * This method is called when the plugin is destroyed
     * @throws PluginException if this class could not be destroyed properly
     */
    public abstract void pluginDestroy() throws PluginException;
    
    /**
     * A plugin can expose itself for interop with other plugins by overriding this method.
     * The default implementation returns null.
     */
    public Map pluginInterop(Map parameters) throws PluginException {
    	// Returning null means the plugin offers no interop.
    	return null;
    }
    
    /**
     * Allows a plugin to know when a user enters the given room it lives in
     * @param userName
     * @param userNumber
     * @throws PluginException
     */
    public void pluginUserEnter(String userName, int userNumber) throws PluginException {
    }

    /**
     * Allows a plugin to know when a user exits the given room it lives in
     * @param userName
     * @param userNumber
     * @throws PluginException
     */
    public void pluginUserExit(String userName, int userNumber) throws PluginException {
    }
    
    /**
     * Set the scope of this plugin
     * @param scope The scope of the plugin
     */
    public final void setScope(int scope) {
        this._scope = scope;
    }
    
    /**
     * Get the scope of this plugin
     * @return The scope of the plugin
     */
    public final int getScope() {
        return _scope;
    }
    
    public final boolean isPluginActive() {
        return isExtensionActive();
    }
    
    public final boolean getPluginActive() {
        return isExtensionActive();
    }
    
    public final void setPluginActive(boolean pluginActive) {
        setExtensionActive(pluginActive);
    }
    
    public final void setPluginHelper(PluginHelper helper) {
        this._helper = helper;
    }
    
    public final PluginHelper getPluginHelper() {
        return this._helper;
    }
    
    /**
     * Case-insensitive; an unrecognised scope gives -1.
     */
    public final static int getScopeByName(String scope) {
        if (scope.equalsIgnoreCase("SERVER")) {
            return SERVER;
        } else if (scope.equalsIgnoreCase("ROOM")) {
            return ROOM;
        } else if (scope.equalsIgnoreCase("BOTH")) {
            return BOTH;
        } else {
            return -1;
        }
    }
    
    // method used by plugins to load from the global var lists
    public void loadVars(Map config) {
    	// Adds this plugin to the caller's map, so the map passed in is changed.
    	config.put("Plugin", this);
        LoadVars loader = new LoadVars(config);
        // The load runs through LoadVars.start, not within this call.
        loader.start();
    } 
    
}
