/*
 * Plugin that takes the MESSAGE_TEXT request parameter and sends it unchanged as a raw public
 * message.
 */
package com.galvitix.electroserver.plugins.examples;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;
import com.galvitix.electroserver.plugins.utilities.PluginHelper;

import java.util.Map;

public class RawEchoPlugin extends AbstractPlugin {

    private PluginHelper _helper = null;

    public void pluginInit(Map parameters) throws PluginException {
        // pluginInit must run before pluginRequest, because the request uses this helper to send
        // the message.
        _helper = this.getPluginHelper();
    }

    public void pluginRequest(Map parameters) throws PluginException {

        String message = (String) parameters.get(MESSAGE_TEXT);


        _helper.sendRawPublicMessage(message);

    }

    public void pluginDestroy() throws PluginException {
    }
}
