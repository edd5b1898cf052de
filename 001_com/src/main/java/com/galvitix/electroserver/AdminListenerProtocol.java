/*
 * Serves a line-based admin protocol: each line is split into a command word, a username and a
 * password, the credentials are compared with the configured ones, and the matching command object
 * runs. serverStarting fills the command table and begins listening, so commands are found only
 * after it has run. Every response line ends in CR-LF, and each block of output ends with the
 * x-x-x marker line, which the console client reads up to. A command runs on its own thread while
 * processMessage waits on join. Afterwards the menu is sent again unless the command was quit.
 */
package com.galvitix.electroserver;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fennonix.protoplex.api.server.Connection;
import org.fennonix.protoplex.api.server.InputQueue;
import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.api.server.OutputQueueOverflowException;
import org.fennonix.protoplex.api.server.Server;
import org.fennonix.protoplex.generic.AbstractGenericProtocol;
import org.fennonix.protoplex.generic.GenericMessage;
import org.fennonix.protoplex.nioimpl.server.NioServer;

public class AdminListenerProtocol extends AbstractGenericProtocol{
 
	private static final String SERVER_NAME = "ElectroServer Admin Server";

	private static final byte CR = '\r';
	private static final byte NL = '\n';
	
	/**
	 * Sent alone on a line to close a response block; CommandLineAdmin.displayResponse reads lines
	 * until it meets this exact text.
	 */
	private static final String END_MESSAGE = "x-x-x";

	private Logger logger;
	private Server protoplexServer;
	private ElectroServer electroServer;
	private String adminName;
	private String adminPassword;
	private SocketAddress listenAddress;
	/**
	 * Maps a lower-case command word to its AdminCommand; it stays empty until serverStarting
	 * fills it.
	 */
	private Map commands = new HashMap();
	
	public AdminListenerProtocol(ElectroServer electroServer, SocketAddress listenAddress,
			String adminName, String adminPassword, String loggerName){
		super("ElectroServer Command Line Listener");
		this.electroServer = electroServer;
		this.listenAddress = listenAddress;
		this.adminName = adminName;
		this.adminPassword = adminPassword;
		logger = Logger.getLogger(loggerName);
	}
	
	public void serverStarting(Server server){
		commands.put("start", new StartCommand());
		commands.put("stop", new StopCommand());
		commands.put("restart", new RestartCommand());
		commands.put("quit", new QuitCommand());
		commands.put("shutdown", new ShutDownCommand());
		logger.info("listening on: "+listenAddress);
		try{
			// A failure to bind is only logged, and startup carries on without this listen
			// address.
			server.listen(listenAddress,-1,0);
		}catch (IOException e){
			logger.log(Level.SEVERE,"Cannot listen on address: "+listenAddress,e);
		}
		super.serverStarting(server);
	}

	public void connectionActive(Connection connection){
		logger.info("new admin connection from "+connection.getRemoteAddress());
		displayMenu(connection);
	}

	public void displayMenu(Connection connection){
		sendResponse(connection,"");
		sendResponse(connection,SERVER_NAME);
		sendResponse(connection,"");
		sendResponse(connection,"Available commands:");
		sendResponse(connection,"  shutdown - Shuts ElectroServer down");
		sendResponse(connection,"  stop     - Stops Chat Server");
		sendResponse(connection,"  start    - Starts new Chat Server");
		sendResponse(connection,"  restart  - Stops the restarts Chat Server");
		sendResponse(connection,"  quit     - Close connection to command line listener");
		sendResponse(connection,"");
		sendResponse(connection,END_MESSAGE);
		connection.drainOutput();
	}
	
	/**
	 * Lines are split at CR, so the LF of a CR-LF pair is left at the head of the queue and
	 * dropped by the check below on the next call.
	 */
	public Message getNextMessage(Connection connection){
		InputQueue inputQueue = connection.getInputQueue();
		// discard the LF of the CR-LF sequence
		if (!inputQueue.isEmpty() && inputQueue.getByte(0) == NL){
			inputQueue.consumeByte();
		}
		byte[] bytes = getDelimitedBytes(inputQueue,CR);
		// Null means no complete CR-terminated line is buffered yet.
		if (bytes == null) return null;
		return newMessage(bytes);
	}
	
	public void processMessage(Connection connection, Message message){
		// Splits on a colon or on any run of whitespace, so "stop admin secret" and
		// "stop:admin:secret" both give three parts; a password containing a space or colon gives
		// more parts and is rejected below.
		String[] requestParts = message.getText().split(":|\\s+");
		// only the command word is logged, the credentials are not
		logger.info("command received: "+(requestParts.length > 0 ? requestParts[0] : ""));

		// Exactly three parts are needed even for quit, which is why the console client sends
		// placeholder credentials with it.
		if (requestParts.length != 3){
			sendResponse(connection,"Invalid command username password combination");
			sendResponse(connection,END_MESSAGE);
			connection.drainOutput();
			return;
		}
		
		String request = requestParts[0];
		String username = requestParts[1];
		String password = requestParts[2];
		
		// Quit skips the credential check, so any two words are accepted after it.
		if (!request.toLowerCase().equals("quit") && !isValidUser(username,password)){
			sendResponse(connection,"Invalid username or password");
			sendResponse(connection,END_MESSAGE);
			connection.drainOutput();
			displayMenu(connection);
			return;
		}
		
		// The lookup ignores case because the keys are lower-case literals and the request is
		// lower-cased too.
		AdminCommand command = (AdminCommand)commands.get(request.toLowerCase());
		if (command == null){
			sendResponse(connection,"No command processor configured for '"+request+"'");
			sendResponse(connection,END_MESSAGE);
			connection.drainOutput();
			displayMenu(connection);
			return;
		}
		// join blocks this method until the command finishes, so the menu below follows the
		// command's own output.
		CommandRunner runner = new CommandRunner(this,command,connection,electroServer);
		// start and join (wait for the command to finish)
		runner.start();
		try{
			runner.join();
		}catch (InterruptedException ie){
			// After an interrupt the wait ends early, and the menu may be sent while the command
			// is still running.
			ie.printStackTrace();
		}
		// show the menu again unless the client quit
		if (!request.toLowerCase().equals("quit")){
			displayMenu(connection);
		}
	}

	/**
	 * Logs the text, appends CR-LF and calls drainOutput after every single line, so callers need
	 * not drain for lines sent through here.
	 */
	private void sendResponse(Connection connection, String text){
		logger.info(text);
		connection.send(newMessage(text+'\r'+'\n'));
		connection.drainOutput();
	}
	
	/**
	 * Exact, case-sensitive comparison of both values with the configured name and password.
	 */
	public boolean isValidUser(String username,String password){
		if (adminName.equals(username) && adminPassword.equals(password)){
			return true;
		}
		return false;
	}

	public Message newMessage(String text){
		return new GenericMessage(text);
	}
	
	public Message newMessage(byte[] bytes){
		return new GenericMessage(bytes);
	}
	
	/**
	 * Wraps this protocol in an NIO server and starts it; the value returned by startup is not
	 * kept.
	 */
	protected void startAdminListener() throws IOException,ClassNotFoundException{
		protoplexServer = new NioServer(SERVER_NAME,this,1);
		protoplexServer.startup(true);
	}
	
	/**
	 * Needs startAdminListener to have run first, because protoplexServer is only assigned there.
	 */
	protected void stopAdminListener() throws InterruptedException{
		protoplexServer.shutdown();
	}
	
	private interface AdminCommand{
		public void execute(Connection connection, ElectroServer electroServer);
	}
	
	/**
	 * Static thread class that runs one command and then sends a trailing blank line, reaching
	 * sendResponse through the protocol reference it is given.
	 */
	private static class CommandRunner extends Thread{
		
		private AdminCommand command;
		private Connection connection;
		private ElectroServer electroServer;
		private final AdminListenerProtocol protocol;

		public CommandRunner(AdminListenerProtocol protocol,
				AdminCommand command, Connection connection, ElectroServer electroServer){
			this.protocol = protocol;
			this.command = command;
			this.connection = connection;
			this.electroServer = electroServer;
		}
		
		public void run(){
			command.execute(connection,electroServer);
			// send a blank line after executing the command
			if (this.connection.isConnected()) {
				protocol.sendResponse(connection,"");
			}
		}
		
	}
	
	/**
	 * The end marker goes out before startChatServer runs, so the client stops reading first; a
	 * start failure then arrives as a second block.
	 */
	private class StartCommand implements AdminCommand{

		public void execute(Connection connection, ElectroServer electroServer){
			try{
				sendResponse(connection,"Starting server...");
				sendResponse(connection,END_MESSAGE);
				connection.drainOutput();
				electroServer.startChatServer(true);
			}catch (Exception e){
				sendResponse(connection,"Cannot start chat server: "+e);
				sendResponse(connection,END_MESSAGE);
				connection.drainOutput();
			}
		}		
	}

	/**
	 * Unlike start, the end marker is sent only after stopChatServer returns, so the client keeps
	 * reading through the whole stop.
	 */
	private class StopCommand implements AdminCommand{

		public void execute(Connection connection, ElectroServer electroServer) {
			sendResponse(connection,"Stopping server...");
			connection.drainOutput();
			electroServer.stopChatServer();
			sendResponse(connection,"Server stopped");
			connection.drainOutput();
			sendResponse(connection,END_MESSAGE);
		}
		
	}

	/**
	 * Sends the marker, stops the chat server and ends the JVM with status 0, so no blank line or
	 * menu ever follows.
	 */
	private class ShutDownCommand implements AdminCommand {

		public void execute(Connection connection, ElectroServer electroServer) {
			sendResponse(connection, "Stopping server...");
			sendResponse(connection, END_MESSAGE);
			connection.drainOutput();
			electroServer.stopChatServer();
			System.exit(0);
		}
		
	}
	
	/**
	 * Stops the chat and web servers, requests garbage collection, waits 4000 ms and starts the
	 * chat server again; an interrupted pause is reported but the restart still goes ahead.
	 */
	private class RestartCommand implements AdminCommand{

		public void execute(Connection connection, ElectroServer electroServer){
			sendResponse(connection,"Stopping server...");
			connection.drainOutput();
			electroServer.stopChatServer();
			electroServer.stopWebServer();
			sendResponse(connection,"Running Garbage Collector...");
			connection.drainOutput();
			System.gc();
			try{
				sendResponse(connection,"Pausing...");
				connection.drainOutput();
				// pause before starting the server again
				Thread.sleep(4000);
			}catch (InterruptedException e){
				sendResponse(connection,"Sleep interrupted unexpectedly");
			}
			try{
				sendResponse(connection,"Starting server...");
				connection.drainOutput();
				electroServer.startChatServer(true);
			}catch (Exception e){
				sendResponse(connection,"Cannot start chat server: "+e);
				sendResponse(connection,END_MESSAGE);
				connection.drainOutput();
				return;
			}
			sendResponse(connection,"Server restarted");
			sendResponse(connection,END_MESSAGE);
			connection.drainOutput();
		}
		
	}

	/**
	 * Sends the marker, disconnects, then sleeps 1000 ms before returning; an
	 * OutputQueueOverflowException is ignored.
	 */
	private class QuitCommand implements AdminCommand{

		public void execute(Connection connection, ElectroServer electroServer) {
			try{
				sendResponse(connection,"Dropping connection");
				sendResponse(connection,END_MESSAGE);
				connection.drainOutput();
				connection.getServer().disconnect(connection);
				Thread.sleep(1000);
			}catch (OutputQueueOverflowException oqoe){
				// ignored
			}catch (InterruptedException e){
				sendResponse(connection,"Caught exception: "+e);
			}
		}
		
	}
}
