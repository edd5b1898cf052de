/*
 * Wraps outgoing data as NioMessage objects; strings get ChatProtocol's message separator
 * appended, while byte arrays are wrapped unchanged.
 */
package com.galvitix.electroserver;

import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.api.server.MessageFactory;
import org.fennonix.protoplex.nioimpl.server.NioMessage;

public class OutgoingMessageFactory implements MessageFactory {

    public Message newMessage(byte[] bytes) {
        return new NioMessage(bytes);
    }

    public Message newMessage(String s) {
        return new NioMessage(s + ChatProtocol.MSG_SEPARATOR_AS_STRING);
    }

}
