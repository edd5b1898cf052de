/*
 * Performs one HTTP GET or POST request on its own thread and hands the parsed reply to a script
 * callback. The constructor reads every setting from a config map keyed by the public string
 * constants. Calling start() then runs run(), which sends the form-encoded variables when posting,
 * reads the whole reply and parses it with convertStringToMap. It then calls makeCallBack with
 * either the result map or an error message.
 */
package com.galvitix.electroserver.plugins.utilities;

import com.galvitix.electroserver.plugins.ScriptPlugin;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Because this extends Thread, callers use start() to keep the blocking network work off their own
 * thread; calling run() directly blocks until the callback returns.
 */
public class LoadVars extends Thread {

    // Configuration values
    public static final String URL = "Url";
    public static final String METHOD = "Method";
    public static final String GET_CONFIG = "Get";
    public static final String POST_CONFIG = "Post";
    public static final String CALLBACK = "Callback";
    public static final String VARIABLES = "Variables";
    public static final String PLUGIN = "Plugin";
    public static final String ENTIRE_STRING = "EntireString";
    public static final String CALL_ID = "CallID";

    // Method types
    public static final int GET = 0;
    public static final int POST = 1;

    private String _url;
    private String _callback;
    private Map _variables;
    private int _method;
    private String _callId;
    private ScriptPlugin _plugin;

    /**
     * The Method entry must be present, since equals is called on it, and any value other than
     * exactly "Get" selects POST.
     */
    public LoadVars(Map config) {
        _url = (String) config.get(URL);
        _callback = (String) config.get(CALLBACK);
        _variables = (Map) config.get(VARIABLES);
        _callId = (String) config.get(CALL_ID);
        String tempMethod = (String) config.get(METHOD);
        if (tempMethod.equals(GET_CONFIG)) {
            _method = GET;
        } else {
            _method = POST;
        }
        // makeCallBack invokes the callback function on this plugin by name.
        _plugin = (ScriptPlugin) config.get(PLUGIN);
    }

    public void run() {

        boolean success = true;
        String errorMessage = null;
        Map results = null;

        try {

            // Make the connection.
            URL url = new URL(_url);
            URLConnection con = url.openConnection();

            // Determine if we are going to need to open the output stream.
            boolean posting = _method == POST;

            // Set the connection properties.
            con.setDoInput(true);
            // Output is enabled only for POST; a GET request sends no body, so the variables map
            // is ignored and any query must already be in the URL.
            con.setDoOutput(posting);
            con.setUseCaches(false);

            // If we are sending the data, do it now.
            if (posting) {
                String message = convertMapToString(_variables);
                // The header holds the character count of the encoded body, e.g. 5 for "a=x+y".
                con.setRequestProperty
                        ("CONTENT_LENGTH", Integer.toString(message.length()));

                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(message);
                osw.flush();
                // The writer is closed before the response stream is opened, so the whole body is
                // sent first.
                osw.close();
            }
            // Get the input stream and read the data in.
            InputStream is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line = null;
            StringBuffer buff = new StringBuffer();
            // readLine drops line endings, so a multi-line reply is joined with no separator, e.g.
            // "a=1" and "b=2" on two lines become "a=1b=2".
            while ((line = br.readLine()) != null) {
                buff.append(line);
            }
            br.close();

            String returnedData = buff.toString();
            // Convert the data to a Map for passing onto the JavaScript.
            results = convertStringToMap(returnedData);
            // These two keys are added after parsing, so they replace any same-named pair in the
            // reply.
            results.put(ENTIRE_STRING,returnedData);
            results.put(CALL_ID, _callId);

        } catch (MalformedURLException mue) {
            success = false;
            errorMessage = "Malformed url! Url = "+_url;
        } catch (FileNotFoundException fnfe) {
            success = false;
            errorMessage = "404 error while trying to access url: "+_url;
        } catch (IOException ioe) {
            success = false;
            errorMessage = ioe.toString();
        } catch (Exception e) {
            success = false;
            errorMessage = e.toString();
        } finally {

            // Runs whether or not the request succeeded, so the callback fires once per run;
            // results is still null when an exception was caught.
            makeCallBack(success, errorMessage, results, _callId);

        }

    }

    private void makeCallBack(boolean success, String errorMessage, Map results, String callId) {

        // A success call passes two arguments, the flag and the result map, while a failure call
        // passes three, the flag, the message and the call id, because there is no result map to
        // carry the id.
        Object[] resultsArray = null;
        if (success) {
            resultsArray = new Object[2];
            resultsArray[0] = new Boolean(success);
            resultsArray[1] = results;
        } else {
            resultsArray = new Object[3];
            resultsArray[0] = new Boolean(success);
            resultsArray[1] = errorMessage;
            resultsArray[2] = callId;
        }

        try {
            // Exceptions thrown by the callback are printed, and the thread then ends.
            _plugin.executeJavaScriptFunction(_callback, resultsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Values must be Strings and are URL-encoded as UTF-8 while keys are written as they are, in
     * the map's iteration order, e.g. {"a":"x y","b":"1"} may become "a=x+y&b=1"; an empty map
     * gives "".
     */
    public static String convertMapToString(Map variables) {

        StringBuffer buffer = new StringBuffer();

        try {
            String tempName;
            String tempValue;

            Set set = variables.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                tempName = (String) iterator.next();
                tempValue = (String) variables.get(tempName);
                buffer.append(tempName);
                buffer.append("=");
                buffer.append(URLEncoder.encode(tempValue, "UTF-8"));

                // Adds "&" only between pairs, never after the last one.
                if(iterator.hasNext()) {
                    buffer.append("&");
                } else {
                    break;
                }
            }
        } catch (UnsupportedEncodingException uee) {
        }

        return buffer.toString();

    }

    /**
     * Splits on "&" and then "=", decoding only the value, e.g. "a=1&b=x+y" gives {a=1, b=x y}; a
     * repeated key keeps its last value.
     */
    public static Map convertStringToMap(String variables) {

        Map map = new HashMap();

        try {

            String[] pairs = variables.split("&");
            for (int i=0; i<pairs.length; i++) {
                String[] varParts = pairs[i].split("=");
                // A pair such as "c" or "c=" yields one part and is skipped, so an empty string
                // gives an empty map; for "k=a=b" only "a" is kept.
                if (varParts.length>=2) {
                    map.put(varParts[0],URLDecoder.decode(varParts[1], "UTF-8"));
                }
            }

        } catch (UnsupportedEncodingException uee) {}

        return map;

    }

}
