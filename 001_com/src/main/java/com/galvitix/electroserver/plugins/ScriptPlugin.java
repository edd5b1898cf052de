package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.utilities.PluginHelper;
import com.galvitix.electroserver.utilities.XmlHelper;
import com.galvitix.electroserver.utilities.FileTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * The ScriptPlugin is a generic plugin that is implemented through
 * JavaScript. The developer can write the various plugin functions in JavaScript.
 */
public class ScriptPlugin extends AbstractPlugin {
	
	public static String AS_INCLUDE_PATH = "/com/galvitix/electroserver/utilities/as_include.as";
	/**
	 * Shared by every ScriptPlugin instance and loaded on first use. An empty value counts as not
	 * loaded, so a failed read is tried again on the next loadScript.
	 */
	private static String _asInclude;
	private Scriptable _scope;
	private Function _pluginInitFunction;
	private Function _pluginRequestFunction;
	private Function _pluginDestroyFunction;
	private Function _pluginInteropFunction;
	private Function _pluginUserEnterFunction;
	private Function _pluginUserExitFunction;
	
	private Object _lock = new Object();

    /**
     * Establishes reference to the JavaScript file.
     *
     * @param scriptPath The filePath to the script.
     * @throws PluginException
     */
    public void loadScript(String scriptPath) throws PluginException {
        
		String asIncludeScript = getAsInclude();
		String pluginScript = null;
		
		//===============================================================
		// Read the script file for the plugin
		//===============================================================
		try {
			byte[] bytes = FileTools.readFile(scriptPath);
			bytes = removeFileHeader(bytes);
			// new String(bytes) decodes with the platform default charset. Only the UTF-8 byte
			// order mark is stripped first.
			pluginScript = new String(bytes);
		} catch (IOException e) {
			throw new PluginException("Unable to locate the specified script file: '" + scriptPath + "'", e);
		}
		
		//===============================================================
		//	Need to go through the script and perform all the #include's
		//===============================================================
		/*
		#include "with/a/filePath"
		*/
		pluginScript = parseIncludeStatements(pluginScript);
				
		//===============================================================
		// Create a java.io.Reader and compile the scripts
		//===============================================================
		StringReader reader = new StringReader(pluginScript + asIncludeScript);
				
		// Every Context.enter is paired with a Context.exit in a finally, because Rhino binds the
		// context to the current thread.
		Context cx = Context.enter();
		cx.setOptimizationLevel(9);
		try {		

			//===============================================================
			// Initialize the standard Rhino objects
			//===============================================================
			_scope = cx.initStandardObjects(null);
			
			//===============================================================
			// Add the "out" object so the script can "hello world" it up
			//===============================================================
			Scriptable outArgs = cx.toObject(System.out, _scope);
			// The globals go into the scope before the script runs, so its top-level code can
			// already use out, Plugin and XmlHelper.
			_scope.put("out", _scope, outArgs);
					
			//===============================================================
			// Add the plugin so we can execute methods on this plugin
			//===============================================================
			Scriptable pluginArgs = cx.toObject(this, _scope);
			_scope.put("Plugin", _scope, pluginArgs);		
			
			//===============================================================
			// Add the XmlHelper so we can generate XML in our script
			//===============================================================
			Scriptable helperArgs = cx.toObject(new XmlHelper(), _scope);
			_scope.put("XmlHelper", _scope, helperArgs);
			
			//===============================================================
			// Compile the script (yes, we're executing it NOW)
			//===============================================================
			Script compiledScript = cx.compileReader(_scope, reader, scriptPath, 1, null);
			// Running the top-level code is what defines the script's functions in _scope. The
			// lookups below would find nothing before it.
			compiledScript.exec(cx, _scope);
			
			//===============================================================
			// Load functions from the script
			//===============================================================
			_pluginInitFunction = null;
			// pluginInit and pluginRequest are required. A missing one ends loading with a
			// PluginException, which passes the catches below unchanged. A name bound to a
			// non-function value fails the cast with a ClassCastException.
			Object scriptableObject = _scope.get("pluginInit", _scope);
			if (scriptableObject == Scriptable.NOT_FOUND) {
				throw new PluginException("pluginInit is not specified in '" + scriptPath + "' as it needs to be!");
			} else {
				_pluginInitFunction = (Function) scriptableObject;
			}
			
			_pluginRequestFunction = null;
			scriptableObject = _scope.get("pluginRequest", _scope);
			if (scriptableObject == Scriptable.NOT_FOUND) {
				throw new PluginException("pluginRequest is not specified in '" + scriptPath + "' as it needs to be!");
			} else {
				_pluginRequestFunction = (Function) scriptableObject;
			}
			
			// The other four are optional and stay null when absent. Each callback checks for null
			// and then does nothing.
			scriptableObject = _scope.get("pluginDestroy", _scope);
			if (scriptableObject != Scriptable.NOT_FOUND) _pluginDestroyFunction = (Function) scriptableObject;
			
			scriptableObject = _scope.get("pluginInterop", _scope);
			if (scriptableObject != Scriptable.NOT_FOUND) _pluginInteropFunction = (Function) scriptableObject;
			
			scriptableObject = _scope.get("pluginUserEnter", _scope);
			if (scriptableObject != Scriptable.NOT_FOUND) _pluginUserEnterFunction = (Function) scriptableObject;
			
			scriptableObject = _scope.get("pluginUserExit", _scope);
			if (scriptableObject != Scriptable.NOT_FOUND) _pluginUserExitFunction = (Function) scriptableObject;
		} catch (JavaScriptException jse) {
			// Only script errors and read errors are wrapped here. The finally still exits the
			// context on every path.
			throw new PluginException("JavaScriptException occured while executing the script initially: " + jse.getMessage(), jse);
		} catch (IOException ioe) {
			throw new PluginException("IOException occured while trying to compile the script: " + ioe.getMessage(), ioe);
		} finally {
			Context.exit();
		}
    }

    /**
     * Execute the scripts init function
     * 
     * @param parameters The parameters used by the scripts init function
     * @throws PluginException
     */
    public void pluginInit(Map parameters) throws PluginException {
		try {
			Object[] functionArguments = new Object[1];
			functionArguments[0] = parameters;
			executeJavaScriptFunction(_pluginInitFunction, functionArguments);
		} catch (JavaScriptException jse) {
			throw new PluginException("JavaScriptException occured while calling pluginInit: " + jse.getMessage(), jse);
		}		
    }
    
    public void pluginInit(Map parameters, PluginHelper helper) throws PluginException {
        // Intentionally does nothing; the script's init function is only called with the parameters
    }

    /**
     * Execute the scripts request function
     * 
     * @param parameters The parameters used by the scripts request function
     * @throws PluginException
     */
    public void pluginRequest(Map parameters) throws PluginException {
		try {
			Object[] functionArguments = new Object[1];
			functionArguments[0] = parameters;
			executeJavaScriptFunction(_pluginRequestFunction, functionArguments);		
		} catch (JavaScriptException jse) {
			throw new PluginException("JavaScriptException occured while calling pluginRequest: " + jse.getMessage(), jse);
		}
    }

    /**
     * Execute the scripts destroy function
     * @throws PluginException
     */
    public void pluginDestroy() throws PluginException {
		if (_pluginDestroyFunction != null) {
			try {
				Object[] functionArguments = new Object[0];
				executeJavaScriptFunction(_pluginDestroyFunction, functionArguments);
			} catch (JavaScriptException jse) {
				throw new PluginException("JavaScriptException occured while calling pluginDestroy: " + jse.getMessage(), jse);
			}
		}
    }
    
    /**
     * This method is used to allow java plugins to communicate with ESF based scripts.
     * 
     * @param parameters The parameters passed to the script's interop function
     * @return The result of the script's interop function converted to a Map, or null if the script has none
     * @throws PluginException
     */
    public Map pluginInterop(Map parameters) throws PluginException {
		Map output = null;
		if (_pluginInteropFunction != null) {
			try {
				Object[] functionArguments = new Object[1];
				functionArguments[0] = parameters;
				synchronized (_lock) {
					Context cx = Context.enter();
					try {
						// Unlike the other callbacks, the result is kept and converted to a Map by
						// Rhino.
						Object results = _pluginInteropFunction.call(cx, _scope, _scope, functionArguments);
						output = (Map)cx.toType(results, Map.class);
					} finally {
						Context.exit();
					}
				}
			} catch (JavaScriptException jse) {
				throw new PluginException("JavaScriptException occured while calling pluginInterop: " + jse.getMessage(), jse);
			}
		}
		return output;
    }
    
    /**
     * Executed when a new user joins a room in a given zone 
     * @param userName The user name
     * @param userNumber The user number
     * @throws PluginException
     */
    public void pluginUserEnter(String userName, int userNumber) throws PluginException {
		if (_pluginUserEnterFunction != null) {
			try {
				Object[] functionArguments = new Object[2];
				functionArguments[0] = userName;
				// The user number reaches the script boxed as an Integer.
				functionArguments[1] = new Integer(userNumber);
				executeJavaScriptFunction(_pluginUserEnterFunction, functionArguments);
			} catch (JavaScriptException jse) {
				throw new PluginException("JavaScriptException occured while calling pluginUserEnter: " + jse.getMessage(), jse);
			}
		}    	
    }
    
    /**
     * Executed when a user exits a room in a given zone
     * @param userName The user name
     * @param userNumber The user number
     * @throws PluginException
     */
    public void pluginUserExit(String userName, int userNumber) throws PluginException {
		if (_pluginUserExitFunction != null) {
			try {
				Object[] functionArguments = new Object[2];
				functionArguments[0] = userName;
				functionArguments[1] = new Integer(userNumber);
				executeJavaScriptFunction(_pluginUserExitFunction, functionArguments);
			} catch (JavaScriptException jse) {
				throw new PluginException("JavaScriptException occured while calling pluginUserExit: " + jse.getMessage(), jse);
			}
		}    	    
    }
    
	/**
	 * Executes the function passed in.
	 * 
	 * @param functionName The name of the function we want executed.
	 * @param functionArguments The arguments passed into the function we want to execute
	 * @throws JavaScriptException Thrown if there is an error executing the plugin
	 */
	public void executeJavaScriptFunction(String functionName, Object[] functionArguments) throws JavaScriptException {
		// An unknown name yields Scriptable.NOT_FOUND, which fails the cast with a
		// ClassCastException.
		Function function = (Function) _scope.get(functionName, _scope);
		executeJavaScriptFunction(function, functionArguments);
	}
	
    /**
     * Executes a java script function in the ecmascript engine given the function and a set of parameters.
     * 
     * @param function The function to call
     * @param functionArguments The set of arguments to pass into the function
     * @return Always null
     * @throws JavaScriptException Thrown if there is an error executing the function
     */
    public synchronized String executeJavaScriptFunction(Function function, Object[] functionArguments) throws JavaScriptException {
		String output = null;	
		// This method and pluginInterop both run script code under _lock, so only one thread is
		// inside the script at a time. The synchronized modifier adds a second lock on this.
		synchronized (_lock) {
			Context cx = Context.enter();
			try {
				function.call(cx, _scope, _scope, functionArguments);
			} finally {
				Context.exit();
			} 			
		}		
		return output;
	}	
   
    /**
     * Returns the necessary ActionScript functions required by all scripts.
     * @return The ActionScript include file as a String.
     */
    private String getAsInclude() {
    	
    	//===============================================================
    	// Load the AsInclude file if we haven't already
    	//===============================================================
    	if ((_asInclude == null) || (_asInclude.length() == 0)) {
    		try {
				byte[] bytes = FileTools.readFile(AS_INCLUDE_PATH, true);
				bytes = removeFileHeader(bytes);
				_asInclude = new String(bytes);
			} catch (IOException e) {
				Logger _logger = Logger.getLogger("ElectroServer");
				_logger.severe("Error loading the ActionScript include file from the classpath! Message = " + e.toString());
				// After a failed read the error is logged and scripts load without the include
				// text instead of failing.
				_asInclude = "";
			}
    	}
    	
    	return _asInclude;
    }
    
    /**
     * Scans the JavaScript passed in looking for #include statements. Every time it
     * finds one it loads the file referenced and adds it in place of the #include
     * statement.
     * 
     * The #include string looks like this: #include "C:/Downloads/crapola.txt";
     * 
     * @param pluginScript The original plugin script.
     * 
     * @return The script with all includes expanded.
     * 
     * @throws PluginException Thrown if there are any issues reading the references files
     */
	private String parseIncludeStatements(String pluginScript) throws PluginException {
		
		int includeStartPos = 0;
		int includePathStartPos = 0;
		int includePathEndPos = 0;
		int includeLineEndPos = 0;
		boolean includeHit = false;
		
		// Each pass searches from the start of the buffer, so #include lines inside included files
		// are expanded too. The loop ends only when no "#include" text is left anywhere, including
		// inside comments or strings.
		StringBuffer buffer = new StringBuffer(pluginScript);
			
		do {
			
			includeHit = false;
			
			includeStartPos = buffer.indexOf("#include");
			if (includeStartPos > -1) {
				
				includeHit = true;
				// The #include line must end in a newline. On a last line without one, indexOf
				// returns -1 and the check below rejects it. Example: for #include "a.js" at the
				// start of the buffer, the first quote is at 9, so the path spans 10 to 14 and the
				// newline is at 15.
				includeLineEndPos = buffer.indexOf("\n", includeStartPos);
				includePathStartPos = buffer.indexOf("\"", includeStartPos) + 1;
				includePathEndPos = buffer.indexOf("\"", includePathStartPos);
				
				//===============================================================
				//	Check for malformed includes
				//===============================================================
				if ((includeLineEndPos < includePathStartPos) || (includeLineEndPos < includePathEndPos)) throw new PluginException("Malformed #include statement in script!");
				
				// The replace below covers the line from "#include" up to, but not including, its
				// newline. Anything after the closing quote, such as a semicolon, is dropped, and
				// the newline stays after the inserted text.
				String fileToInclude = buffer.substring(includePathStartPos, includePathEndPos);
					
				// Now load the included file
				String fileContents;
				try {
					byte[] bytes = FileTools.readFile(fileToInclude);
					bytes = removeFileHeader(bytes);
					fileContents = new String(bytes);
				} catch (IOException e) {
					throw new PluginException("Unable to load included file: " + e.toString(), e);
				}
						
				// Now remove the original "#include" line from the original script and replace with the included file.
				buffer.replace(includeStartPos, includeLineEndPos, fileContents);
			}
		} while (includeHit); 
		
		return buffer.toString();
	}
	
	// Strips a leading UTF-8 byte order mark
	public byte[] removeFileHeader(byte[] bytes) {
        // The UTF-8 byte order mark EF BB BF as signed Java bytes, e.g. 0xEF is 239, stored as 239
        // - 256 = -17. A 10-byte file starting with the mark yields 7 bytes. Shorter or unmarked
        // input is returned as it is.
        if (bytes.length >= 3 && bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65) {
            byte[] bytesNew = new byte[bytes.length - 3];
            for (int i=3; i < bytes.length; i++) {
            	bytesNew[i-3] = bytes[i];
            }
            bytes = bytesNew;
        }
        return bytes;
    }
    
	/**
	 * startDelay and interval are milliseconds, as java.util.Timer takes them, and the runs are
	 * fixed-delay. Each call starts its own non-daemon Timer thread, so the caller must cancel the
	 * returned Timer to stop the runs. The function is looked up now, so redefining it later in
	 * the script does not change what runs.
	 */
	public Timer setInterval(String functionName, int startDelay, int interval) {
	
		Function function = (Function) _scope.get(functionName, _scope);
		
		Timer timer = new Timer();
		timer.schedule(new FunctionRunner(this, function), startDelay, interval);
		
		return timer;
	}
	
	/**
	 * Timer task that calls one script function through the plugin, so each run takes the plugin's
	 * locks.
	 */
	static class FunctionRunner extends TimerTask {
	    
	    Function _function;
	    
	    public FunctionRunner(ScriptPlugin scriptPlugin, Function function) {
	        plugin = scriptPlugin;
	        _function = function;   
	    }
	    
	    public void run() {
	        try {
	            plugin.executeJavaScriptFunction(_function, null);
	        } catch (Exception e) {
	            // Every exception is caught, because one escaping from run would end the Timer
	            // thread and cancel all later runs.
	            e.printStackTrace();
	        }
	    }

        private final ScriptPlugin plugin;
	}
}
