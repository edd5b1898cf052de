package com.galvitix.electroserver.monitoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream line by line on its own thread and hands each line to the handler.
 */
public class LineReader extends Thread {
	
	private BufferedReader reader;
	private ILineReadHandler handler;
	
	public LineReader( InputStream inputStream, ILineReadHandler handler ) {
		this.reader = new BufferedReader(new InputStreamReader(inputStream));
		this.handler = handler;
		// Daemon, so a reader blocked on an open stream does not keep the JVM from exiting.
		setDaemon(true);
	}
	
	public void run() {
		try {
			String line;
			while( (line = reader.readLine()) != null ) {
				// The handler runs on this reader's thread, one line at a time, in stream order.
				handler.processLine(line);
			}
		} catch( IOException exception ) {
			// the stream closed; nothing more to read
		}
	}
}
