/*
 * Runs the main chat server over NIO, where each message is a run of bytes ended by a NUL and each
 * connection carries a User object in a connection attribute. Every complete message goes,
 * together with the shared People and Places, to the TransactionHandler singleton. The constructor
 * reads queue sizes, timeouts, listen addresses and the connection limit from the
 * PropertiesLoader, and startServer filters the addresses through the license, binds them and
 * starts the server. An active connection is checked against banned addresses and the login limit
 * before it is welcomed and added to People. Stopping or aborting removes it from Places and
 * People.
 */
package com.galvitix.electroserver;

import EDU.oswego.cs.dl.util.concurrent.Executor;

import com.galvitix.electroserver.entities.License;
import com.galvitix.electroserver.entities.ListenAddress;
import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Permissions;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.PolicyFile;
import com.galvitix.electroserver.entities.TimeoutInfo;
import com.galvitix.electroserver.entities.User;
import com.galvitix.electroserver.entities.Version;
import com.galvitix.electroserver.transactions.TransactionHandler;
import com.galvitix.electroserver.utilities.PropertiesLoader;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fennonix.protoplex.api.server.Connection;
import org.fennonix.protoplex.api.server.InputQueue;
import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.api.server.MessageFactory;
import org.fennonix.protoplex.api.server.Server;
import org.fennonix.protoplex.generic.AbstractGenericProtocol;
import org.fennonix.protoplex.nioimpl.server.NioBufferPool;
import org.fennonix.protoplex.nioimpl.server.NioConnection;
import org.fennonix.protoplex.nioimpl.server.NioMessage;
import org.fennonix.protoplex.nioimpl.server.NioServer;

public class ChatProtocol extends AbstractGenericProtocol{

	public static final String SERVER_NAME = "ElectroServer";
	public static final String PROTOCOL_NAME = "GalviTix Chat";
	/**
	 * Every message ends with this NUL byte; MSG_SEPARATOR_AS_STRING holds the same value as a
	 * String.
	 */
	public static final byte MSG_SEPARATOR = 0;
	public static final String MSG_SEPARATOR_AS_STRING = "\0";

	private static final String USER_OBJECT_ATTRIBUTE = "USER_OBJECT";

	private Logger logger = Logger.getLogger(SERVER_NAME);
	private NioServer protoplexServer;
	private MessageFactory outgoingMessageFactory;
	private People people;
	private Places places;
	private PolicyFile policyFile;
	private TransactionHandler transactionHandler = TransactionHandler.getInstance();
	private Version version;
	private long startTime;
	private Permissions permissions;

	private ListenAddress[] listenAddresses;
	private int inputQueueSize;
	private int outputQueueSize;
	private int noLoginTimeout;
	private int idleTimeout;
	
	/**
	 * Delivered in place of the first complete message after an input overflow, so handlers see a
	 * placeholder rather than the tail of a message whose start was discarded.
	 */
	public static final String FLUSH_MESSAGE_BODY = "** Bogus message **";
	/**
	 * Set while input is being discarded; getNextMessage tests only whether the attribute is
	 * present, not its value.
	 */
	private static final String FLUSHING_ATTRIBUTE = "Connection-Is-Flushing";
	
	public ChatProtocol(Version version, People people, Places places,
			License license, PolicyFile policyFile, PropertiesLoader loader){
		super(PROTOCOL_NAME);
		this.version = version;
		this.people = people;
		this.places = places;
		this.policyFile = policyFile;
		// With a null loader, permissions and listenAddresses stay null and the queue sizes and
		// timeouts stay 0.
		if (loader != null) {
			permissions = new Permissions(license,loader.getMaxConnections());
			listenAddresses = loader.getChatServerListenAddresses();
			inputQueueSize = loader.getClientInputQueueSize();
			outputQueueSize = loader.getClientOutputQueueSize();
			noLoginTimeout = loader.getNoLoginTimeout();
			idleTimeout = loader.getIdleTimeout();
		}
		outgoingMessageFactory = new OutgoingMessageFactory();
	}

	public void serverStarting(Server server){
		logger.fine("Server starting");
		startTime = System.currentTimeMillis();
		// protoplexServer is assigned only in startServer, so timeout tracking is installed only
		// when the server was started through that method.
		if (protoplexServer != null) {
			people.setTimeoutInfo(new TimeoutInfo(
					protoplexServer,
					people,
					places,
					XmlHelper.INACTIVITY_TIMEOUT,
					noLoginTimeout,
					idleTimeout
					));
		}
	}

	public void serverStopping(Server server){
		logger.info(
				"Server shutting down, server ran for "+
				formatInterval(System.currentTimeMillis()-startTime)
				);
	}

	/**
	 * Formats milliseconds as HH:MM:SS.mmm; for example 3723004 ms is 1 h, 2 min, 3 s and 4 ms,
	 * giving 01:02:03.004. Hours do not wrap at 24, so 90000000 ms gives 25:00:00.000.
	 */
	private String formatInterval(long interval){
		int HOURS = 60*60*1000;
		int MINUTES = 60*1000;
		int SECONDS = 1000;
		StringBuffer sb = new StringBuffer();
		NumberFormat nf2 = new DecimalFormat("00");
		NumberFormat nf3 = new DecimalFormat("000");

		sb.append(nf2.format(interval/HOURS)).append(":");
		sb.append(nf2.format((interval%HOURS)/MINUTES)).append(":");
		sb.append(nf2.format((interval%MINUTES)/SECONDS)).append(".");
		sb.append(nf3.format(interval%SECONDS));
		return sb.toString();
	}


	public void connectionStarting(Connection connection){
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Connection starting: "+connection.getRemoteAddress());
		}
		// Every connection gets its User here, before connectionActive, which reads it back
		// through userFor.
		User user = new User(connection,outgoingMessageFactory);
		user.setLogger(logger);
		
		// Capacities come from the loader; when the input queue fills with no separator in it,
		// getNextMessage switches the connection to flushing.
		connection.getInputQueue().setCapacity(inputQueueSize);
		connection.getOutputQueue().setCapacity(outputQueueSize);
		connection.setAttribute(USER_OBJECT_ATTRIBUTE,user);
		
		if (connection instanceof NioConnection){
			((NioConnection)connection).setOverflowExceptionEnabled(false);
		}
	}

	public void connectionActive(Connection connection){
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Connection active: "+connection.getRemoteAddress());
		}
		User user = userFor(connection);
		
		// Check remote address against banned list
		if (permissions.isAddressBanned(connection.getRemoteAddress())){
			logger.warning("Remote address is banned: "+connection.getRemoteAddress());
			user.sendMessage(XmlHelper.BANNED_IP_MESSAGE);
			user.disconnect();
			return;
		}
		
		// Check connection limit
		if (people.getLoginCount() >= permissions.getMaxActiveLogins()){
			logger.warning("Connection limit of "+permissions.getMaxActiveLogins()+
					" exceeded, client dropped");
			user.sendMessage(XmlHelper.SERVER_OVER_CAPACITY);
			user.disconnect();
			return;
		}
		
		// The policy file, when enabled, is sent ahead of the connection-accepted message.
		if (policyFile.isEnabled()){
			user.sendMessage(policyFile.getFileContents());
		}
		user.sendMessage(
				XmlHelper.buildConnectionAcceptedXml(
						version.getMajor(),
						version.getMinor(),
						version.getSubMinor(),
						version.toString()
						)
				);
		// Added last, so a connection refused by either check above never enters People.
		people.addUser(user);
	}

	public void connectionStopping(Connection connection){
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Connection stopping: "+connection.getRemoteAddress());
		}
		cleanupConnection(connection);
	}

	public void connectionAborting(Connection connection, Throwable throwable){
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,"Connection aborted: "+connection.getRemoteAddress(),throwable);
		}
		cleanupConnection(connection);
	}

	/**
	 * Shared by normal stop and abort, so the User leaves Places and is removed from People in
	 * both cases.
	 */
	private void cleanupConnection(Connection connection){
		User user = userFor(connection);
		places.leave(user);
		people.removeUser(user);
	}

	public void connectionInactive(Connection connection){
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Connection inactive "+connection.getRemoteAddress());
		}
	}

	public void processMessage(Connection connection, Message message){
		User user = userFor(connection);
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Process message ("+connection.getRemoteAddress()+") calling transactonHandler, user="+
				(user==null?"{not logged in}":user.getName()));
		}				

		// Every complete message, including the flush placeholder, is handed to the handler
		// together with the shared People and Places.
		transactionHandler.handleTransaction(people,places,user,message);
	}

	private User userFor(Connection connection){
		return (User)connection.getAttribute(USER_OBJECT_ATTRIBUTE);
	}

	public Message getNextMessage(Connection connection){
		// Messages are separated by a NUL byte
		InputQueue inputQueue = connection.getInputQueue();
		byte[] bytes = getDelimitedBytes(inputQueue,MSG_SEPARATOR);
		// No full message exists yet
		if (bytes == null){
			// Queue is full and we have no NUL byte in it
			if (inputQueue.isFull()){
				// Discard all bytes until we can resync with a NUL
				connection.setAttribute(FLUSHING_ATTRIBUTE,"true");
				inputQueue.clear();
			}
			return null;
		}

		// If the connection has been flushing the queue, return a
		// flush message instead of the received bytes
		if (connection.getAttribute(FLUSHING_ATTRIBUTE) != null){
			// Removing the attribute means only the first complete message after an overflow is
			// replaced. With capacity 8, input "abcdefgh" fills the queue with no NUL and is
			// cleared; then "ij\0" completes, and the handler gets the placeholder instead of
			// "ij".
			connection.removeAttribute(FLUSHING_ATTRIBUTE);
			return newMessage(FLUSH_MESSAGE_BODY);
		}

		return newMessage(bytes);
	}

	public Message newMessage(byte[] bytes){
		return new NioMessage(bytes);
	}

	public Message newMessage(String text){
		return new NioMessage(text);
	}

	/**
	 * Returns the thread from startup, or null when no configured address passes the license check
	 * or none of them can be bound; each address failing either step is logged and skipped.
	 */
	public Thread startServer(Executor executor,long maxDirectMemorySize) throws IOException,ClassNotFoundException{
		List addresses = new ArrayList();
		for (int i=0;i<listenAddresses.length;i++){
			ListenAddress listenAddress = listenAddresses[i];
			SocketAddress socketAddress = new InetSocketAddress(listenAddress.getAddress(),listenAddress.getPort());
			// Validate against license
			if (!permissions.getLicense().isValidIp(listenAddress.getAddress())){
				logger.severe("The IP address '"+listenAddress.getAddress()+"' is not allowed by the license, ignoring");
				continue;
			}
			addresses.add(socketAddress);
		}
		if (addresses.size() == 0){
			logger.severe("No valid listen addresses, correct the configuration file and restart");
			return null;
		}

		protoplexServer = new NioServer(SERVER_NAME,this,executor);
		protoplexServer.setBufferPool(new NioBufferPool(maxDirectMemorySize));
		for (Iterator it=addresses.iterator();it.hasNext(); ){
			SocketAddress socketAddress = (SocketAddress)it.next();
			try{
				logger.info("Listening on "+socketAddress);
				protoplexServer.listen(socketAddress,-1,1);
			}catch (IOException e) {
				logger.log(Level.SEVERE,"Cannot listen on address: "+socketAddress,e);
				// Dropping the failed address lets the size check below detect that nothing could
				// be bound.
				it.remove();
			}
		}
		if (addresses.size() == 0){
			logger.severe("Unable to listen on any of the addresses, is the server already running?");
			return null;
		}
		return protoplexServer.startup(true);
	}

	/**
	 * Users are told of the shutdown and disconnected first, then 4000 ms pass before the NIO
	 * server is shut down; this needs a prior successful startServer, since protoplexServer is
	 * null otherwise.
	 */
	public void stopServer() throws InterruptedException{
		people.disconnectAllUsers(XmlHelper.SERVER_SHUTDOWN_IN_PROGRESS,places);
		Thread.sleep(4000);
		protoplexServer.shutdown();
	}

}
