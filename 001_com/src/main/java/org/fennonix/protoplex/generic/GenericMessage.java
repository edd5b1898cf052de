/*
 * Holds a message in the form it was built from, bytes or text, and derives the other form on each
 * call instead of storing it; getLength counts the bytes form. The charset chosen at construction
 * drives both directions, so a message built with an explicit charset decodes back with that same
 * charset.
 */
package org.fennonix.protoplex.generic;

import java.io.UnsupportedEncodingException;

import org.fennonix.protoplex.api.server.Message;

/**
 * A message held as bytes or as text. Text and bytes convert into each other in UTF-8, or in the
 * charset that the text was given in.
 */
public class GenericMessage extends NamedAttributedObject implements Message {
    private static final String CHARSET = "UTF-8";

    private byte[] bytes;
    private String text;
    private String charsetName = CHARSET;

    public GenericMessage(byte[] bytes) {
        super(null);
        this.bytes = bytes;
    }

    public GenericMessage(String text) {
        super(null);
        this.text = text;
    }

    /**
     * Stores only the encoded bytes, so getText later decodes them with this same charset; an
     * unknown charset name throws before any field is set.
     */
    public GenericMessage(String text, String charsetName) throws UnsupportedEncodingException {
        this(text.getBytes(charsetName));
        this.charsetName = charsetName;
    }

    public int getLength() {
        byte[] content = getBytes();
        return content == null ? 0 : content.length;
    }

    public String getText() {
        try {
            return getText(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * When text is held it is returned as is, whatever charset is passed; null comes back only
     * when neither form was set.
     */
    public String getText(String charsetName) throws UnsupportedEncodingException {
        if (text != null || bytes == null) {
            return text;
        }
        return new String(bytes, charsetName);
    }

    public byte[] getBytes() {
        if (bytes != null || text == null) {
            return bytes;
        }
        try {
            return text.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public Object getObject() {
        return null;
    }
}
