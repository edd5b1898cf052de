package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.PluginHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a Java plugin that accepts a request from the client and then returns
 * a result to the client. It demonstrates the basic structure of a plugin.
 */
public class SimpleJavaPlugin extends AbstractPlugin {

    public String timeFormat;

    /**
     * pluginInit
     * This is called one time when the plugin is instantiated on the
     * server. A Map of initialization parameters from the associated plugin
     * object in the zone configuration file are passed.
     *
     */
    @Override
    public void pluginInit(Map args) throws PluginException {
        // Stays null if the zone configuration has no timeFormat, which makes calculate throw.
        timeFormat = (String) args.get("timeFormat");
    }

    /**
     * When a plugin request is fired by the client, with a plugin
     * Id equal the the plugin Id of this plugin, this method is invoked.
     * The request parameters that where send by the client are passed in
     * as a Map
     *
     */
    @Override
    public void pluginRequest(Map args) throws PluginException {
        String executingUser = (String) args.get(EXECUTING_USER_NAME);
        String method = (String)args.get(METHOD);
        // Any other method value is ignored and the user gets no reply.
        if ("Calculate".equals(method)){
            //get number of interations parameter from client
            String numIterationsStr = (String) args.get("iterations");

            // parseInt throws NumberFormatException when "iterations" is missing or not a whole
            // number; zero or negative counts skip the loop.
            long timeTaken = calculate(Integer.parseInt(numIterationsStr));
            //result message to a client via a private message, the
            //response parameters are set as a Map
            returnToUser(executingUser, Long.toString(timeTaken));
        }
        
    }


    /**
     * pluginDestroy
     * This is invoked when the plugin is shutting down. The implementation
     * is specific to the plugin developer or if there is no implementation
     * necessary.
     *
     */
    @Override
    public void pluginDestroy() throws PluginException {
    }

    /**
     * This is used to return the calculation result to the user.
     */
    public void returnToUser(String destinationName, String results){
        Map variables = new HashMap();
        variables.put("CalculationResult", results);
        PluginHelper ph = getPluginHelper();
        ph.sendPrivateMessage(destinationName, "Results", variables);
    }

    /**
     * This is used to time the calculations.
     */
    public long calculate(int iterations){
        long startTime = System.currentTimeMillis();
        for (int x=0; x<iterations; x++) {
           Math.sin(iterations);
        }
        long endTime = System.currentTimeMillis();
        long timeTaken = endTime - startTime;
        // Only "seconds" converts; any other value, including the "miliseconds" spelling, leaves
        // milliseconds. A null timeFormat throws NullPointerException here.
        if (!timeFormat.equals("miliseconds")){
            if (timeFormat.equals("seconds")) {
                // Integer division truncates: 1999 ms becomes 1 second.
                timeTaken = timeTaken/1000;
            }
        }
        return timeTaken;
    }

}
