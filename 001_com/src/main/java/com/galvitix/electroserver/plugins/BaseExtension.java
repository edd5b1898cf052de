/*
 * Holds the state shared by plugins and event handlers: a name, a type code, the configuration
 * parameters, and an active flag that starts true. getTypeByName turns a configured type name into
 * one of the two type codes.
 */
package com.galvitix.electroserver.plugins;

import java.util.Map;

public abstract class BaseExtension {
    
    /*
     * constants
     */
    
    public static final int JAVA = 0;
    /**
     * AbstractEventHandler accepts only JAVA and rejects other types.
     */
    public static final int SCRIPT = 1;
    
    /*
     * instance variables
     */
    private String _name;
    private int _type;
    private Map _initParameters;
    /**
     * Starts true, so a new extension is active until set otherwise.
     */
    private boolean _extensionActive = true;
    
    public BaseExtension() {
    }
    
    public final void setName(String name) {
        this._name = name;
    }
    
    public final String getName() {
        return _name;
    }
    
    public final void setType(int type) {
        this._type = type;
    }
    
    public final int getType() {
        return _type;
    }
    
    public final boolean isExtensionActive() {
        return _extensionActive;
    }
    
    public final boolean getExtensionActive() {
        return isExtensionActive();
    }
    
    public final void setExtensionActive(boolean extensionActive) {
        this._extensionActive = extensionActive;
    }
    
    public final void setInitParameters(Map initParameters) {
        this._initParameters = initParameters;
    }
    
    public final Map getInitParameters() {
        return _initParameters;
    }
    
    /**
     * Case-insensitive, so "Script" gives 1; any other text gives -1, and null throws
     * NullPointerException.
     */
    public final static int getTypeByName(String type) {
        if (type.equalsIgnoreCase("JAVA")) {
            return JAVA;
        } else if (type.equalsIgnoreCase("SCRIPT")) {
            return SCRIPT;
        } else {
            return -1;
        }
    }

}
