package org.fennonix.protoplex.api.server;

import java.io.UnsupportedEncodingException;

/**
 * An object that encapsulates application data to be exchanged with another peer on a connection.
 */
public interface Message extends Attributable {
    /**
     * The length in bytes of the message.
     *
     * @return byte length
     */
    public int getLength();

    /**
     * For a message using String content, returns the String; otherwise, returns <code>null</code>.
     *
     * @return String representation of message content (if any)
     */
    public String getText();

    /**
     * For a message using String content, returns the String; otherwise, returns <code>null</code>.
     * Uses the specified encoding if the message is byte-based.
     *
     * @param encoding Name of char encoding to use when converting byte content to String representation
     * @return String representation of message content (if any)
     * @throws UnsupportedEncodingException if specified char encoding is not available
     */
    public String getText(String encoding) throws UnsupportedEncodingException;

    /**
     * For a message using byte-based content, returns the app-level byte array; otherwise,
     * return <code>null</code>.
     *
     * @return byte array representation of message content (if any)
     */
    public byte[] getBytes();

    /**
     * For a message where the object is the message, return the object; otherwise,
     * return <code>null</code>.
     */
    public Object getObject();
}
