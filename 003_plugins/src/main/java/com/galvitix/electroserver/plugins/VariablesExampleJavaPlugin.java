package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.PluginHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This example demostrates how to read a plugin variable. Variables are initialized
 * in the zone configuration file:
 * <br/><br/>
 * <xmp>
 * <plugin id="VariablesExampleJavaPlugin" class="com.galvitix.electroserver.plugins.VariablesExampleJavaPlugin" >
 *    <activationSetting runlevel="5"/>
 *    <variable name="TestVariable" value="NOT-INITIALIZED-FROM-CONFIG-FILE" />
 * </plugin>
 * </xmp>
 *
 * <br/><br/>
 * Any request sent to the plugin returns the stored variable value to the
 * requesting user as a private message.
 */
public class VariablesExampleJavaPlugin extends AbstractPlugin {

    /**
     * Used both to read the value from the init arguments and as the key in every reply, so it
     * must match the variable name in the zone configuration.
     */
    public static final String TEST_VARIABLE_NAME = "TestVariable";
    private String testVariableValue = null;

    @Override
    public void pluginInit(Map args) throws PluginException {
        //get the testVariable value passed in from the plugin information
        //found in the zone XML file and store it.
        testVariableValue =(String) args.get(TEST_VARIABLE_NAME);
    }

    @Override
    public void pluginRequest(Map args) throws PluginException {
        String userName = (String) args.get(EXECUTING_USER_NAME);

    PluginHelper helper = getPluginHelper();
        Map returnParams = new HashMap();
        // Sent as null when the configuration gives no value; HashMap accepts null values.
        returnParams.put(TEST_VARIABLE_NAME, testVariableValue);
    helper.sendPrivateMessage(userName,
            "Results", returnParams);


    }

    @Override
    public void pluginDestroy() throws PluginException {
    }
}
