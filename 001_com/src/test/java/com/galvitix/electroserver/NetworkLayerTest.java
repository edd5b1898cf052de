/*
 * Tests the chat socket protocol and the admin console of a server run as a separate process. Chat
 * requests are XML documents ending in a NUL byte, and tests send them split, combined and
 * oversized to check framing. The console is line based, and each reply ends with an x-x-x line,
 * which readBlock uses to cut replies apart. The shared process uses the default configuration;
 * tests that shut down, restart or reconfigure the server start their own ServerProcess and stop
 * it in finally. The helpers count plugin output lines, fetch a script plugin's result, read a
 * console reply and collect a child process's output.
 */
package com.galvitix.electroserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chat and admin listeners over loopback sockets, with the server started as its own program.
 */
public class NetworkLayerTest {
    /**
     * Set once before the tests and shared by those that leave the server running.
     */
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
        // The first message on a chat connection is the ConnectionResponse, which gives the
        // version both as attributes and as text.
        assertEquals("<XmlDoc><Action>ConnectionResponse</Action><Parameters><Result>Accepted</Result>"
                + "<Version Major='3' Minor='7' Sub='3'>3.7.3</Version></Parameters></XmlDoc>", client.next());
        client.send("GetUserLocation", "<UserName>nobody</UserName>");
        // Asking for an unknown user gives a Failure status, not an error.
        assertTrue(client.next().indexOf("<Action>GetUserLocation</Action><Parameters><Status>Failure</Status>") >= 0);
        client.send("NoSuchAction", "");
        assertTrue(client.next().indexOf("does not have a handler associated with it") >= 0);
        client.close();
    }

    @Test
    public void requestsInPiecesOrSeveralInOnePacketAreEachAnswered() throws Exception {
        Client client = new Client(server.chatPort);
        // Discards the ConnectionResponse.
        client.next();
        String request = Client.doc("GetUserLocation", "<UserName>first</UserName>") + "\0"
                + Client.doc("GetUserLocation", "<UserName>second</UserName>") + "\0";
        // The first 20 characters end partway through a document, and the pause makes it likely
        // they arrive in a packet of their own. The server must hold that partial request until
        // the rest arrives, then split the remainder at each NUL into two requests.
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
        // 15000 characters with no separator form an oversized message. The test expects it
        // dropped up to the next NUL and answered as an unhandled action, with the following
        // request handled normally.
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
        // The menu is sent on connect, before any command.
        assertTrue(readBlock(in).indexOf("restart  - Stops the restarts Chat Server") >= 0);
        // Commands are 'command user password' lines. A wrong password is refused, and the refusal
        // is followed by another block, which is read and discarded.
        out.write("stop System wrong\r\n".getBytes());
        assertEquals("Invalid username or password\n", readBlock(in));
        readBlock(in);
        out.write("stop System\r\n".getBytes());
        // A command without its password gets a different message from one with a wrong password.
        assertEquals("Invalid command username password combination\n", readBlock(in));
        // quit is accepted with any user and password, and the server then closes the connection,
        // so readLine returns null.
        out.write("quit a b\r\n".getBytes());
        assertEquals("Dropping connection\n", readBlock(in));
        assertEquals(null, in.readLine());
        socket.close();
    }

    @Test
    public void commandLineAdminDrivesTheConsole() throws Exception {
        // Runs CommandLineAdmin in a child JVM with the test classpath, pointed at the shared
        // admin port. Standard error is merged into standard output, so read captures both.
        Process admin = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "com.galvitix.electroserver.CommandLineAdmin", Integer.toString(server.adminPort)).redirectErrorStream(true).start();
        // Closing stdin after 'quit' and a blank line gives the admin program end of input; the
        // exit code of 0 shows it ended normally.
        admin.getOutputStream().write("quit\n\n".getBytes());
        admin.getOutputStream().close();
        String output = read(admin);
        assertEquals(0, admin.waitFor());
        assertTrue(output, output.indexOf("Dropping connection") >= 0);
    }

    @Test
    public void adminConsoleShutdownEndsTheServer() throws Exception {
        // Uses its own process because shutdown ends the whole program.
        ServerProcess own = new ServerProcess("");
        try {
            assertTrue(own.output(), own.start());
            Socket socket = new Socket("127.0.0.1", own.adminPort);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            readBlock(in);
            socket.getOutputStream().write("shutdown System secret\r\n".getBytes());
            assertEquals("Stopping server...\n", readBlock(in));
            // Polls up to 100 times at 100 ms, about 10 seconds, for the process to exit.
            for (int i = 0; i < 100 && own.isAlive(); i++) {
                Thread.sleep(100);
            }
            assertFalse(own.isAlive());
            socket.close();
        } finally {
            own.stop();
        }
    }

    @Test
    public void adminConsoleStopsStartsAndRestartsTheChatServer() throws Exception {
        // Two server-scope plugins: the Java UserCounterPlugin with interval 200 writing to
        // count.txt, and a Stats script that replies with memory and CPU figures through its
        // helper. Their output shows whether stop and restart leave a second copy running.
        ServerProcess own = new ServerProcess("<Plugins><Plugin><Name>Counter</Name><Type>Java</Type><Scope>Server</Scope>"
                + "<File>com.galvitix.electroserver.plugins.examples.UserCounterPlugin</File><Variables>"
                + "<Variable><Name>interval</Name><Value>200</Value></Variable><Variable><Name>fileLocation</Name><Value>@DIR@/count.txt</Value></Variable>"
                + "</Variables></Plugin><Plugin><Name>Stats</Name><Type>Script</Type><Scope>Server</Scope><File>@DIR@/stats.js</File></Plugin></Plugins>");
        own.write("stats.js", "var helper;\nfunction pluginInit(params) { helper = Plugin.getPluginHelper(); }\n"
                + "function pluginRequest(params) { var variables = new java.util.HashMap();\n"
                + "variables.put('Stats', helper.getPhysicalMemoryAvailable() + ' ' + helper.getCpuPercentUsed());\n"
                + "helper.sendPrivateMessage(params.get('ExecutingUserName'), 'Stats', variables); }");
        try {
            assertTrue(own.output(), own.start());
            // With interval 200, a second normally gives about 5 lines; at least 3 are required to
            // leave room for timing.
            int before = counterLinesInASecond(own);
            assertTrue(before + " lines", before >= 3);
            Socket socket = new Socket("127.0.0.1", own.adminPort);
            socket.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            readBlock(in);
            Client user = Client.login(own.chatPort, "someone");
            out.write("stop System secret\r\n".getBytes());
            // stop answers in one block and must broadcast a shutdown notice to logged-in users,
            // then close their connections.
            assertEquals("Stopping server...\nServer stopped\n", readBlock(in));
            assertTrue(user.waitFor("SendBroadcastMessage").indexOf("Server shut down initiated!") >= 0);
            assertTrue(user.isClosedByServer());
            readBlock(in);
            // After stop the chat port must refuse connections; reaching the assertion means the
            // connect succeeded.
            try {
                new Client(own.chatPort).close();
                assertTrue("the chat server still accepts", false);
            } catch (ConnectException e) {
            }
            File configuration = new File(own.dir, "configuration.xml");
            byte[] good = Files.readAllBytes(configuration.toPath());
            // Points the Java plugin at a class that does not exist so the next START fails. The
            // original bytes are kept so the file can be restored.
            Files.write(configuration.toPath(), new String(good).replace("examples.UserCounterPlugin<", "examples.NoSuchPlugin<").getBytes());
            out.write("START System secret\r\n".getBytes());
            assertEquals("Starting server...\n", readBlock(in));
            // The failed start reports its cause in the block after 'Starting server...', and the
            // console keeps taking commands.
            assertTrue(readBlock(in).startsWith("Cannot start chat server: "));
            readBlock(in);
            // Restoring the configuration before the next START lets that start succeed.
            Files.write(configuration.toPath(), good);
            out.write("START System secret\r\n".getBytes());
            assertEquals("Starting server...\n", readBlock(in));
            readBlock(in);
            Client.login(own.chatPort, "someone").close();
            out.write("restart System secret\r\n".getBytes());
            // restart sends its stop and start lines together, in a block that ends with 'Server
            // restarted'.
            assertTrue(readBlock(in).endsWith("Starting server...\nServer restarted\n"));
            user = Client.login(own.chatPort, "someone");
            String stats = stats(user);
            int after = counterLinesInASecond(own);
            // If the old counter plugin survived stop and restart, two counters would print and
            // the count would roughly double; allowing 2 more lines than before leaves room for
            // timing.
            assertTrue(before + " lines, then " + after, after <= before + 2);
            Thread.sleep(1000);
            String later = stats(user);
            // A second Stats reply a second later must differ from the first and not start with 0,
            // which shows the script's helper reads live figures after the restart.
            assertFalse(later, later.equals(stats) || later.startsWith("0 "));
            socket.close();
        } finally {
            own.stop();
        }
    }

    @Test
    public void silentConnectionsTimeOutButLoginsSentAsTheyConnectDoNot() throws Exception {
        ServerProcess own = new ServerProcess("");
        // Sets NoLoginTimeout to 1000 ms and IdleTimeout to 2000 ms in place of the default 0
        // values.
        own.write("configuration.xml", own.configuration("")
                .replace("<NoLoginTimeout>0<", "<NoLoginTimeout>1000<").replace("<IdleTimeout>0<", "<IdleTimeout>2000<"));
        try {
            assertTrue(own.output(), own.start());
            // four at a time, below the demo licence's cap; the last four stay and keep talking
            Client[] eager = new Client[20];
            // Each client sends its login right after connecting, and none of them may time out.
            // Clients 16 to 19 are never closed and are used later.
            for (int i = 0; i < eager.length; i++) {
                eager[i] = new Client(own.chatPort);
                eager[i].send("Login", "<Name>eager" + i + "</Name>");
                if (i % 4 == 3) {
                    for (int j = i - 3; j <= i; j++) {
                        assertTrue(eager[j].next().indexOf("<Action>ConnectionResponse</Action>") >= 0);
                        assertTrue(eager[j].next().indexOf("<Action>LoginResponse</Action><Parameters><Result>Accepted") >= 0);
                        if (i < 19) {
                            eager[j].close();
                        }
                    }
                    // The pause gives the closed group's connections time to free their slots
                    // before the next four connect.
                    Thread.sleep(100);
                }
            }
            Client silent = new Client(own.chatPort);
            Client idle = Client.login(own.chatPort, "idle");
            long start = System.currentTimeMillis();
            // The client that never logs in is timed out under NoLoginTimeout.
            assertTrue(silent.waitFor("<Action>ERROR</Action>").indexOf("You have timed out due to inactivity!") >= 0);
            assertTrue(silent.isClosedByServer());
            // The last four keep sending requests, so they are not idle when the idle user times
            // out.
            for (int i = 16; i < eager.length; i++) {
                eager[i].send("GetServerTime", "");
                eager[i].waitFor("<Action>GetServerTime</Action>");
            }
            assertTrue(idle.waitFor("<Action>ERROR</Action>").indexOf("You have timed out due to inactivity!") >= 0);
            assertTrue(idle.isClosedByServer());
            // The idle user has logged in, so only IdleTimeout of 2000 ms applies to it; its
            // timeout must come no sooner than 1.5 s after start.
            assertFalse(System.currentTimeMillis() - start < 1500);
        } finally {
            own.stop();
        }
    }

    /** The lines that UserCounterPlugin prints in a second, "date, count" each. */
    static int counterLinesInASecond(ServerProcess server) throws InterruptedException {
        // Marks the current end of the output so only lines printed during the sleep are counted.
        int from = server.output().length();
        Thread.sleep(1000);
        // Splitting with limit -1 on lines of the form 'four digits, count' gives one more piece
        // than there are matches. For example, 5 lines give 6 pieces, and the method returns 5.
        return server.output().substring(from).split("\\d{4}, \\d+\n", -1).length - 1;
    }

    /** Memory and CPU, as the Stats script plugin reads them through its helper. */
    static String stats(Client client) throws IOException {
        client.send("ExecutePlugin", "<Plugin>Stats</Plugin><Method>Stats</Method>");
        // Keeps only the Value text; since '.' does not match newlines, the pattern works only if
        // the reply is on a single line.
        return client.waitFor("<Message>Stats</Message>").replaceAll(".*<Value>(.*)</Value>.*", "$1");
    }

    /** The lines of one reply, up to the x-x-x line. */
    static String readBlock(BufferedReader in) throws IOException {
        StringBuffer block = new StringBuffer();
        String line;
        // Stops at the x-x-x line or at end of stream; the x-x-x line itself is not added.
        while ((line = in.readLine()) != null && !line.equals("x-x-x")) {
            // Blank lines before the first text are skipped, so a block never starts with a
            // newline; blank lines after that are kept.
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
