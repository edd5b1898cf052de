/*
 * Checked exception that carries an optional detail message through to Exception.
 */
package com.galvitix.electroserver.utilities;

public class ConfigurationException extends Exception {

    public ConfigurationException(){
        super();
    }

    public ConfigurationException(String msg){
        super(msg);
    }

}
