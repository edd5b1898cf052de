/*
 * Captures what TestEncoding.main prints by swapping System.out for a UTF-8 stream, restoring it
 * in finally, and checks three blocks: an unmappable character in US-ASCII, its two UTF-8 bytes,
 * and the bytes of a UTF-16LE string.
 */
package com.galvitix.electroserver;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * TestEncoding's program: what it prints for its strings.
 */
public class TestEncodingTest {

    @Test
    public void mainPrintsTheBytesOfEachStringInEachCharset() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TestEncoding.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Line separators become \n so the expected text holds on any platform.
        String text = printed.toString("UTF-8").replace(System.lineSeparator(), "\n");
        // Each byte shows its index, hex value, signed decimal in brackets and character; US-ASCII
        // turns the unmappable character into one '?' byte, 3f or 63.
        assertTrue(text, text.startsWith("Charset: US-ASCII\n  Input: \u00e6\nEncoded: \n   0: 3f [63]  (?)\n\n"));
        assertTrue(text, text.indexOf("Charset: UTF-8\n  Input: \u00e6\nEncoded: \n   0: c3 [-61]  (\u00c3)\n   1: a6 [-90]  (\u00a6)\n") >= 0);
        assertTrue(text, text.indexOf("Charset: UTF-16LE\n  Input: \u00bfMa\u00f1ana?\nEncoded: \n   0: bf [-65]  (\u00bf)\n   1: 00 [0] \n") >= 0);
    }
}
