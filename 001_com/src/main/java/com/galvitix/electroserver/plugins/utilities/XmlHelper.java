package com.galvitix.electroserver.plugins.utilities;

/**
 * The server's XML builders under the name that scripts are given.
 */
public class XmlHelper extends com.galvitix.electroserver.utilities.XmlHelper {
}
