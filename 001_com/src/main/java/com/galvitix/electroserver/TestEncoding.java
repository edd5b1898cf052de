/*
 * Prints how two sample strings encode under six charsets. main and the JUnit test method both run
 * encode, which passes each charset in turn to doEncode for a byte-by-byte dump of the encoded
 * buffer.
 */
package com.galvitix.electroserver;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import junit.framework.TestCase;

/**
 * Test character set encoding
 */
public class TestEncoding extends TestCase {

    // Latin Small Ligature Ae (ae)
    private static String latinSmallLigatureAE = "\u00e6";

    // Manana
    private static String manana = "\u00bfMa\u00f1ana?";

    // Charsets to test
    private static String[] charsetNames = {
            "US-ASCII",
            "ISO-8859-1",
            "UTF-8",
            "UTF-16BE",
            "UTF-16LE",
            "UTF-16"
    };

    public static void main(String[] argv) throws Exception {
        encode(latinSmallLigatureAE);
        encode(manana);
    }

    private static void encode(String input) {
        for (int i = 0; i < charsetNames.length; i++) {
            doEncode(Charset.forName(charsetNames[i]), input);
        }
    }

    /**
     * Exercise character set encoding
     */
    public void testCharsetEncoding() {
        encode(latinSmallLigatureAE);
        encode(manana);
    }

    private static void doEncode(Charset cs, String input) {

        ByteBuffer bb = cs.encode(input);
        System.out.println("Charset: " + cs.name());
        System.out.println("  Input: " + input);
        System.out.println("Encoded: ");

        int i = 0;
        while (bb.hasRemaining()) {
            // get() returns a signed byte, so bytes above 127 come out negative; masking with 0xff
            // gives the unsigned value, so -61 becomes 195 and prints as c3 beside [-61].
            int b = bb.get();
            int ival = b & 0xff;
            char c = (char) ival;
            // Pads one-digit indexes with an extra space so the columns line up.
            if (i < 10) {
                System.out.print(" ");
            }
            System.out.print("  " + i + ": ");
            // Values below 16 get a leading zero, so 10 prints as 0a instead of a.
            if (ival < 16) {
                System.out.print("0");
            }
            System.out.print(Integer.toHexString(ival));
            System.out.print(" [" + b + "] ");
            // Whitespace and control characters end the line without echoing the character, so
            // each byte keeps to one line.
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                System.out.println("");
            } else {
                System.out.println(" (" + c + ")");
            }

            i++;
        }
        System.out.println("");
    }
}
