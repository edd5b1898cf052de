/*
 * A message that either wraps a ByteBuffer or holds a byte array or text through GenericMessage.
 * In buffer mode the stored read-only view is never handed out or consumed directly. getByteBuffer
 * and getBytes work on duplicates, so repeated calls see the same bytes, while the text accessors
 * return null.
 */
package org.fennonix.protoplex.nioimpl.server;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.fennonix.protoplex.generic.GenericMessage;

public class NioMessage extends GenericMessage {
    private ByteBuffer byteBuffer;

    public NioMessage(ByteBuffer byteBuffer) {
        super((byte[])null);
        // The read-only view shares content with the caller's buffer and covers its
        // position-to-limit range at construction, so later changes to those bytes show through.
        this.byteBuffer = byteBuffer.asReadOnlyBuffer();
    }

    public NioMessage(byte[] bytes) {
        super(bytes);
    }

    public NioMessage(String text) {
        super(text);
    }

    public NioMessage(String text, String charsetName) throws UnsupportedEncodingException {
        super(text, charsetName);
    }

    public ByteBuffer getByteBuffer() {
        if (byteBuffer == null) {
            // In array mode each call wraps the bytes in a fresh read-only buffer.
            return (ByteBuffer.wrap(getBytes())).asReadOnlyBuffer();
        }
        return byteBuffer.duplicate();
    }

    public Object getObject() {
        // Only buffer mode exposes an object, and it is a duplicate rather than the stored view.
        if (byteBuffer == null) {
            return null;
        }
        return getByteBuffer();
    }

    public byte[] getBytes() {
        if (byteBuffer == null) {
            return super.getBytes();
        }
        ByteBuffer buffer = byteBuffer.duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    public String getText() {
        if (byteBuffer == null) {
            return super.getText();
        }
        return null;
    }

    public String getText(String charsetName) throws UnsupportedEncodingException {
        if (byteBuffer == null) {
            return super.getText(charsetName);
        }
        return null;
    }

    public int getLength() {
        if (byteBuffer == null) {
            return super.getLength();
        }
        // The length is the span between the view's position and limit, which no method here
        // moves.
        return byteBuffer.remaining();
    }

}
