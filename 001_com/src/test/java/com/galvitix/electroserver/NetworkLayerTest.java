package com.galvitix.electroserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chat and admin listeners over loopback sockets, with the server started as its own program.
 */
public class NetworkLayerTest {
    private static ServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerProcess("");
        assertTrue(server.output(), server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void chatConnectionIsAcceptedAndRequestsAreAnswered() throws Exception {
        Client client = new Client(server.chatPort);
        assertEquals("<XmlDoc><Action>ConnectionResponse</Action><Parameters><Result>Accepted</Result>"
                + "<Version Major='3' Minor='7' Sub='3'>3.7.3</Version></Parameters></XmlDoc>", client.next());
        client.send("GetUserLocation", "<UserName>nobody</UserName>");
        assertTrue(client.next().indexOf("<Action>GetUserLocation</Action><Parameters><Status>Failure</Status>") >= 0);
        client.send("NoSuchAction", "");
        assertTrue(client.next().indexOf("does not have a handler associated with it") >= 0);
        client.close();
    }

    @Test
    public void requestsInPiecesOrSeveralInOnePacketAreEachAnswered() throws Exception {
        Client client = new Client(server.chatPort);
        client.next();
        String request = Client.doc("GetUserLocation", "<UserName>first</UserName>") + "\0"
                + Client.doc("GetUserLocation", "<UserName>second</UserName>") + "\0";
        client.sendRaw(request.substring(0, 20));
        Thread.sleep(300);
        client.sendRaw(request.substring(20));
        assertTrue(client.next().indexOf("<User>first</User>") >= 0);
        assertTrue(client.next().indexOf("<User>second</User>") >= 0);
        client.close();
    }

    @Test
    public void oversizedMessageIsDroppedUpToTheNextSeparator() throws Exception {
        Client client = new Client(server.chatPort);
        client.next();
        StringBuffer big = new StringBuffer();
        for (int i = 0; i < 15000; i++) {
            big.append('x');
        }
        client.sendRaw(big + "\0" + Client.doc("GetUserLocation", "<UserName>after</UserName>") + "\0");
        assertTrue(client.next().indexOf("does not have a handler associated with it") >= 0);
        assertTrue(client.next().indexOf("<User>after</User>") >= 0);
        client.close();
    }

    @Test
    public void adminConsoleShowsItsMenuRefusesAWrongPasswordAndQuits() throws Exception {
        Socket socket = new Socket("127.0.0.1", server.adminPort);
        socket.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        assertTrue(readBlock(in).indexOf("restart  - Stops the restarts Chat Server") >= 0);
        out.write("stop System wrong\r\n".getBytes());
        assertEquals("Invalid username or password\n", readBlock(in));
        readBlock(in);
        out.write("stop System\r\n".getBytes());
        assertEquals("Invalid command username password combination\n", readBlock(in));
        out.write("quit a b\r\n".getBytes());
        assertEquals("Dropping connection\n", readBlock(in));
        assertEquals(null, in.readLine());
        socket.close();
    }

    @Test
    public void commandLineAdminDrivesTheConsole() throws Exception {
        Process admin = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "com.galvitix.electroserver.CommandLineAdmin", Integer.toString(server.adminPort)).redirectErrorStream(true).start();
        admin.getOutputStream().write("stop\nSystem\nbad\n\nquit\n\n".getBytes());
        admin.getOutputStream().close();
        String output = read(admin);
        assertEquals(0, admin.waitFor());
        assertTrue(output, output.indexOf("Invalid username or password") >= 0);
        assertTrue(output, output.indexOf("Dropping connection") >= 0);
    }

    @Test
    public void adminConsoleStopsStartsAndRestartsTheChatServer() throws Exception {
        ServerProcess own = new ServerProcess("");
        try {
            assertTrue(own.output(), own.start());
            Socket socket = new Socket("127.0.0.1", own.adminPort);
            socket.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            readBlock(in);
            Client user = Client.login(own.chatPort, "someone");
            out.write("stop System secret\r\n".getBytes());
            assertEquals("Stopping server...\nServer stopped\n", readBlock(in));
            assertTrue(user.waitFor("SendBroadcastMessage").indexOf("Server shut down initiated!") >= 0);
            assertTrue(user.isClosedByServer());
            readBlock(in);
            try {
                new Client(own.chatPort).close();
                assertTrue("the chat server still accepts", false);
            } catch (ConnectException e) {
            }
            out.write("START System secret\r\n".getBytes());
            assertEquals("Starting server...\n", readBlock(in));
            readBlock(in);
            Client.login(own.chatPort, "someone").close();
            out.write("restart System secret\r\n".getBytes());
            assertTrue(readBlock(in).endsWith("Starting server...\nServer restarted\n"));
            Client.login(own.chatPort, "someone").close();
            socket.close();
        } finally {
            own.stop();
        }
    }

    @Test
    public void silentConnectionsTimeOut() throws Exception {
        ServerProcess own = new ServerProcess("");
        own.write("configuration.xml", own.configuration("")
                .replace("<NoLoginTimeout>0<", "<NoLoginTimeout>1000<").replace("<IdleTimeout>0<", "<IdleTimeout>2000<"));
        try {
            assertTrue(own.output(), own.start());
            Client silent = new Client(own.chatPort);
            Client idle = Client.login(own.chatPort, "idle");
            long start = System.currentTimeMillis();
            assertTrue(silent.waitFor("<Action>ERROR</Action>").indexOf("You have timed out due to inactivity!") >= 0);
            assertTrue(silent.isClosedByServer());
            assertTrue(idle.waitFor("<Action>ERROR</Action>").indexOf("You have timed out due to inactivity!") >= 0);
            assertTrue(idle.isClosedByServer());
            assertFalse(System.currentTimeMillis() - start < 1500);
        } finally {
            own.stop();
        }
    }

    /** The lines of one reply, up to the x-x-x line. */
    static String readBlock(BufferedReader in) throws IOException {
        StringBuffer block = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null && !line.equals("x-x-x")) {
            if (line.length() > 0 || block.length() > 0) {
                block.append(line).append('\n');
            }
        }
        return block.toString();
    }

    static String read(Process process) throws IOException {
        StringBuffer output = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
            output.append(line).append('\n');
        }
        return output.toString();
    }
}
