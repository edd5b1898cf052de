package org.fennonix.protoplex.api.server;

/**
 * A factory that can create instances of the <code>Message</code> interface,
 * hiding the implementation class from the application.
 *
 * @see Message
 */
public interface MessageFactory {

    /**
     * Create an implementation message object whose content is a String.
     *
     * @param content String content of the created message object
     * @return Implementation <code>Message</code> with String content
     */
    public Message newMessage(String content);

    /**
     * Create an implementation message object whose content is a byte array.
     *
     * @param content Byte array content of the created message object
     * @return Implementation <code>Message</code> with byte array content
     */
    public Message newMessage(byte[] content);


}
