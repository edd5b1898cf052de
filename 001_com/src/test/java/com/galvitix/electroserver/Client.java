package com.galvitix.electroserver;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A chat client: NUL-terminated XML documents each way.
 */
public class Client {
    private final Socket socket;
    private final InputStream in;

    public Client(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A 5 s read timeout makes a missing reply fail with SocketTimeoutException instead of
        // hanging the test.
        socket.setSoTimeout(5000);
        in = socket.getInputStream();
    }

    /** Connects, checks that the connection is accepted and logs in under the name. */
    public static Client login(int port, String name) throws IOException {
        Client client = new Client(port);
        client.waitFor("<Result>Accepted</Result>");
        client.send("Login", "<Name>" + name + "</Name>");
        client.waitFor("<Action>LoginResponse</Action><Parameters><Result>Accepted");
        return client;
    }

    public static String doc(String action, String parameters) {
        return "<XmlDoc><Action>" + action + "</Action><Parameters>" + parameters + "</Parameters></XmlDoc>";
    }

    public void send(String action, String parameters) throws IOException {
        // A NUL byte ends each message.
        sendRaw(doc(action, parameters) + "\0");
    }

    public void sendRaw(String text) throws IOException {
        socket.getOutputStream().write(text.getBytes("UTF-8"));
        socket.getOutputStream().flush();
    }

    /** The next message, or null when the server has closed the connection. */
    public String next() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b;
        // Reading stops at a NUL (0) or at end of stream (-1).
        while ((b = in.read()) > 0) {
            message.write(b);
        }
        // null only when the stream ends with nothing read. A partial message before the close is
        // still returned.
        return b < 0 && message.size() == 0 ? null : message.toString("UTF-8");
    }

    /** Reads until a message holds the text and returns it. */
    public String waitFor(String text) throws IOException {
        String message;
        while ((message = next()) != null) {
            if (message.indexOf(text) >= 0) {
                return message;
            }
        }
        // fail throws, so the return below is never reached.
        fail("connection closed before a message with " + text);
        return null;
    }

    /** Fails if a message with the text arrives within the time. */
    public void expectNo(String text, int millis) throws IOException {
        // A shorter timeout for this wait only. Timing out is the passing outcome, and finally
        // restores 5000.
        socket.setSoTimeout(millis);
        try {
            String message;
            while ((message = next()) != null) {
                // Messages without the text are skipped.
                assertTrue("unexpected " + message, message.indexOf(text) < 0);
            }
        } catch (SocketTimeoutException e) {
        } finally {
            socket.setSoTimeout(5000);
        }
    }

    /** True once the server has closed the connection. */
    public boolean isClosedByServer() throws IOException {
        try {
            while (next() != null) {
            }
            return true;
        } catch (SocketTimeoutException e) {
            // A timeout means the server kept the connection open.
            return false;
        } catch (IOException e) {
            // A reset or similar read error also counts as closed.
            return true;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
