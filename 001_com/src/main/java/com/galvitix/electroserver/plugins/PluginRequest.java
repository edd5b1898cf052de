/*
 * Declares an empty class with no fields or methods.
 */
package com.galvitix.electroserver.plugins;

public class PluginRequest {

}
