/*
 * Holds the server-side state of one connected client: its connection and message factory, login
 * name, moderator and administrator flags, current room, and three synchronized maps for string
 * variables, server variables and attributes. sendMessage wraps text with the factory and sends it
 * on the connection, logging any send that returns false. leaveServer takes the user out of Places
 * and People before optionally closing the connection. The user number is only stored and returned
 * while the numbered flag is on.
 */
package com.galvitix.electroserver.entities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.fennonix.protoplex.api.server.Connection;
import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.api.server.MessageFactory;

/**
 * Represents a user of this server.
 */
public class User {

    /**
     * Captured at construction; getConnectionDuration subtracts it from the current clock, so both
     * values are in milliseconds.
     */
    private long startTime;
    private Connection connection;
    private MessageFactory messageFactory;
    private String name;
    private boolean moderator = false;
    private boolean administrator = false;

    /**
     * Single put, get and remove calls are synchronized by the wrapper, but iterating it needs the
     * map's own lock, as getUserVariables takes.
     */
    private Map variables = Collections.synchronizedMap(new HashMap());
    private Map userServerVariables = Collections.synchronizedMap(new HashMap());
    private Map attributes = Collections.synchronizedMap(new HashMap());
    /**
     * Stays -1 until setNumber is called while numbered is true.
     */
    private int number = -1;
    private boolean numbered = false;

    private Room room = null;
    private Logger logger = null;

    private String rawHandlerName = null;

    public User(Connection connection, MessageFactory messageFactory) {
        this(null, connection, messageFactory);
    }

    public User(String name, Connection connection, MessageFactory messageFactory) {
        this.name = name;
        this.connection = connection;
        this.messageFactory = messageFactory;
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getConnectionDuration() {
        return System.currentTimeMillis() - startTime;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Synchronized together with getRoom and isInRoom, so a thread reading the room sees the
     * latest value set by another thread.
     */
    protected synchronized void setRoom(Room room) {
        this.room = room;
    }

    public synchronized Room getRoom() {
        return room;
    }

    public synchronized boolean isInRoom() {
        return room != null;
    }

    /**
     * Does nothing when the connection is not connected. If send returns false and a logger is
     * set, one info line records the name (or "{no login}"), the remote address, the text length
     * and the text; e.g. dropping "hello" for an unnamed user logs msg size=5.
     */
    public void sendMessage(String text) {
        if (connection.isConnected()) {
            Message message = messageFactory.newMessage(text);
            if (logger != null) {
                logger.finest("sending message: " + message.getText());
            }
            boolean sent = connection.send(message);

            if (!sent && logger != null) {
                StringBuffer sb = new StringBuffer();
                sb.append("outbound message dropped: user=");
                sb.append(name==null ? "{no login}" : name);
                sb.append(", address=");
                sb.append(connection.getRemoteAddress());
                sb.append(", msg size=");
                sb.append(text.length());
                sb.append(", msg=");
                sb.append(text);
                String msg = sb.toString();
                logger.info(msg);
            }
        }
    }

    /**
     * Asks the connection's own server to close it; skipped when there is no connection or it is
     * already closed.
     */
    public void disconnect() {
        if (connection != null && connection.isConnected()) {
            connection.getServer().disconnect(connection);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void leaveServer(People people, Places places) {
        leaveServer(people, places, true);
    }

    /**
     * The user leaves its place and is removed from People before the connection is closed;
     * passing false keeps the connection open.
     */
    public void leaveServer(People people, Places places, boolean disconnectUser) {
        places.leave(this);
        people.removeUser(this);
        if (disconnectUser) {
            disconnect();
        }
    }

    public void setModerator(boolean newValue) {
        moderator = newValue;
    }

    public boolean isModerator() {
        return moderator;
    }
    
    public void setAdministrator(boolean newValue) {
        administrator = newValue;
    }
    
    public boolean isAdministrator() {
        return administrator;
    }

    /**
     * Merges into the existing map: keys absent from variableMap keep their old values.
     */
    public void setUserServerVariables(Map variableMap) {
        userServerVariables.putAll(variableMap);
    }

    public void setUserServerVariable(Object name, Object value) {
        userServerVariables.put(name, value);
    }
    
    public Object getUserServerVariable(Object name) {
        return userServerVariables.get(name);
    }
    
    public void removeUserServerVariable(Object name) {
        userServerVariables.remove(name);
    }
    
    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public String getVariable(String name) {
        return (String) variables.get(name);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    /**
     * Holds the map's lock for the whole copy so the array size and the iteration agree; without
     * it a concurrent put could overrun the array or break the iterator. Returns a snapshot in
     * HashMap order, and an empty map gives a zero-length array.
     */
    public UserVariable[] getUserVariables() {
        UserVariable[] variableArray;
        synchronized (variables) {
            variableArray = new UserVariable[variables.size()];

            int i = 0;
            Iterator it = variables.keySet().iterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                String value = (String) variables.get(name);

                variableArray[i++] = new UserVariable(name, value);
            }
        }
        return variableArray;
    }

    public void setNumbered(boolean newValue) {
        numbered = newValue;
    }

    public boolean isNumbered() {
        return numbered;
    }

    /**
     * Returns -1 whenever numbered is false, even if a number was stored earlier; turning numbered
     * back on exposes that old number again.
     */
    public int getNumber() {
        if (numbered) {
            return number;
        }

        return -1;
    }

    /**
     * Ignored unless numbered is already true, so setNumbered(true) must come first: setNumber(5)
     * before it leaves getNumber at -1.
     */
    public void setNumber(int number) {
        if (numbered) {
            this.number = number;
        }
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void setRawHandlerName(String name) {
        this.rawHandlerName = name;
    }

    public String getRawHandlerName() {
        return this.rawHandlerName;
    }

}
