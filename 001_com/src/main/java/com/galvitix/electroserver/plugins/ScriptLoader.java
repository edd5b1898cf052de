/*
 * Reads a whole script file into a String; getInstance lazily creates and then returns a single
 * shared instance.
 */
package com.galvitix.electroserver.plugins;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ScriptLoader {
	
	public static ScriptLoader _instance;
	
	public Hashtable _hash;
	
	private ScriptLoader() {
		_hash = new Hashtable();
	}
	
	public String loadScript(String scriptName) {
		return null;
	}
	
	public String loadScriptFromFile(String file) throws IOException {
		File f = new File(file);
		return loadScriptFromFile(f);
	}
	
	/**
	 * Sizes the buffer from file.length() cast to int and decodes the bytes with the platform
	 * default charset; an empty file gives an empty string.
	 */
	public String loadScriptFromFile(File file) throws IOException {
		// read the bytes from the file
		byte[] fileBytes = new byte[(int)file.length()];
		
		BufferedInputStream buff = new BufferedInputStream(new FileInputStream(file));
		buff.read(fileBytes);
		buff.close();
		
		return new String(fileBytes);
	}
	
	public static ScriptLoader getInstance() {
		if (_instance == null) {
			_instance = new ScriptLoader();
		}
		return _instance;		
	}
	
}
