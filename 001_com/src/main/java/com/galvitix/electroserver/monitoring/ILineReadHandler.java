/*
 * Callback that receives text one line at a time.
 */
package com.galvitix.electroserver.monitoring;

public interface ILineReadHandler {
	
	public void processLine(String line);

}
