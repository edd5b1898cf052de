/*
 * Starts one server process whose configuration bans a user, turns on the language and flooding
 * filters, defines a persistent Lobby/Main room, enables the web server with templates and a web
 * root, and auto-generates a policy file. Most tests then talk to that process over loopback
 * sockets or HTTP. The shared process is started once before all tests and stopped after them, so
 * tests that change its state use fresh user names. Tests needing another configuration start
 * their own ServerProcess and stop it in a finally block, so a failed assertion still ends that
 * process. joinMain logs in and joins Main, webPort reads back the web port chosen at start-up,
 * and get fetches a URL while asserting its status.
 */
package com.galvitix.electroserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitix.electroserver.entities.Version;
import com.galvitix.electroserver.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start-up jobs that the configuration drives, with the server started as its own program.
 */
public class ConfigurationTest {
    /**
     * Absolute path of the templates directory under the basedir system property, or under the
     * working directory when that property is unset; the trailing slash lets template file names
     * be appended directly.
     */
    private static final String TEMPLATES = new File(System.getProperty("basedir", "."), "templates").getAbsolutePath() + "/";
    /**
     * Set once in startServer and used by every test that does not start its own process.
     */
    private static ServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        // With TimesBeforeKick 1 and TimesBeforeBan -1, the filter tests expect a warning for the
        // first offence and a kick for the second. The web port is a free port picked here and
        // later recovered from configuration.xml by webPort.
        server = new ServerProcess(
                "<BannedUsers><User>Spammer</User></BannedUsers>"
                + "<LanguageFilter><Enabled>true</Enabled><SuppressVulgarMessages>true</SuppressVulgarMessages>"
                + "<TimesBeforeKick>1</TimesBeforeKick><TimesBeforeBan>-1</TimesBeforeBan><BanDuration>60000</BanDuration>"
                + "<WarnMessage>Mind your language</WarnMessage><KickMessage>Bye</KickMessage><BanMessage>Banned</BanMessage>"
                + "<Words><Word>darn</Word></Words></LanguageFilter>"
                + "<FloodingFilter><Enabled>true</Enabled><CheckPrivateMessages>false</CheckPrivateMessages>"
                + "<RepeatsAllowed>2</RepeatsAllowed><MaximumMessages>100</MaximumMessages><Interval>1000</Interval>"
                + "<TimesBeforeKick>1</TimesBeforeKick><TimesBeforeBan>-1</TimesBeforeBan><BanDuration>1</BanDuration>"
                + "<WarnMessage>Slow down</WarnMessage><KickMessage>Flooded out</KickMessage><BanMessage>Banned</BanMessage></FloodingFilter>"
                + "<PersistentRooms><Zone><Name>Lobby</Name><Room><Name>Main</Name><Description>main</Description>"
                + "<Capacity>-1</Capacity></Room></Zone></PersistentRooms>"
                + "<WebServer><Enabled>true</Enabled><IP>127.0.0.1</IP><Port>" + ServerProcess.freePort() + "</Port>"
                + "<RootDirectory>@DIR@/webroot</RootDirectory><DirectoryListingEnabled>true</DirectoryListingEnabled>"
                + "<Error404Template>" + TEMPLATES + "404.html</Error404Template>"
                + "<DirectoryListingTemplate>" + TEMPLATES + "DirectoryListing.html</DirectoryListingTemplate>"
                + "<DirectoryListingDeniedTemplate>" + TEMPLATES + "DirectoryListingDenied.html</DirectoryListingDeniedTemplate></WebServer>"
                + "<PolicyFileSupport><Enabled>true</Enabled><PolicyFile AutoGenerate=\"true\"/></PolicyFileSupport>");
        // The names with '+' and '$' check that the web server keeps these characters as they are,
        // both in paths and in the listing.
        server.write("webroot/hello.txt", "Hello from the web root");
        server.write("webroot/a+b.txt", "plus");
        server.write("webroot/cost$5.txt", "dollar");
        // The process output is the failure message, so a failed start shows its cause.
        assertTrue(server.output(), server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startPrintsTheBannerAndABadValueStopsTheStartNamingIt() throws Exception {
        String output = server.output();
        // Checks that the start-up banner comes before the ready line in the shared process
        // output.
        assertTrue(output.indexOf("Starting ElectroServer 3.7.3") < output.indexOf("ElectroServer is configured and running properly"));
        ServerProcess bad = new ServerProcess("");
        // Takes the default configuration from configuration("") and replaces the MaxConnections
        // value 100 with a non-number. The start must then fail and report the XPath of the
        // setting with the bad value in quotes.
        bad.write("configuration.xml", bad.configuration("").replace("<MaxConnections>100<", "<MaxConnections>many<"));
        try {
            assertFalse(bad.start());
            assertTrue(bad.output(), bad.output().indexOf("Bad or missing value for //ChatServer/MaxConnections: 'many'") >= 0);
            // A failed start must leave no process behind; stop in finally still runs if an
            // assertion fails.
            assertFalse(bad.isAlive());
        } finally {
            bad.stop();
        }
    }

    @Test
    public void webServerServesFilesListingsAndItsNotFoundPage() throws Exception {
        String base = "http://127.0.0.1:" + webPort();
        assertEquals("Hello from the web root", get(base + "/hello.txt", 200));
        // The root directory listing links each file under its own name.
        assertTrue(get(base + "/", 200).indexOf("<a href=\"hello.txt\">hello.txt</a>") >= 0);
        // A missing file gets status 404 with the configured Error404Template, whose text names
        // the requested path.
        assertTrue(get(base + "/missing.txt", 404).indexOf("The file /missing.txt was not found") >= 0);
        assertTrue(get(base + "/", 200).indexOf("<a href=\"cost$5.txt\">cost$5.txt</a>") >= 0);
        assertEquals("plus", get(base + "/a+b.txt", 200));
        // Angle brackets in the requested path come back HTML-escaped in the 404 page, while '$'
        // is kept as it is.
        assertTrue(get(base + "/a<b>$1.txt", 404).indexOf("The file /a&lt;b&gt;$1.txt was not found") >= 0);
        // A client that shuts its sending side without sending a request must see the connection
        // closed with no bytes: read returns -1 instead of timing out after 5 seconds.
        Socket empty = new Socket("127.0.0.1", Integer.parseInt(webPort()));
        empty.setSoTimeout(5000);
        empty.shutdownOutput();
        assertEquals(-1, empty.getInputStream().read());
        empty.close();
    }

    @Test
    public void webServerEchoesToTheClientsStillConnectedAndClosesThemAtShutdown() throws Exception {
        // Builds a WebServer inside the test JVM instead of using the shared process, so the test
        // can call echoMessage and shutDown directly.
        WebServer web = new WebServer();
        int port = ServerProcess.freePort();
        web.setAddress("127.0.0.1");
        web.setPort(port);
        web.setEnabled(true);
        web.start();
        Socket[] clients = new Socket[2];
        for (int i = 0; i < clients.length; i++) {
            // The server may not be listening right after start. Connecting is retried every 100
            // ms, and the test fails after about 50 failed attempts (roughly 5 seconds).
            for (int tries = 0; clients[i] == null; tries++) {
                try {
                    clients[i] = new Socket("127.0.0.1", port);
                } catch (IOException e) {
                    assertTrue(tries < 50);
                    Thread.sleep(100);
                }
            }
            clients[i].setSoTimeout(5000);
            clients[i].getOutputStream().write("GET /startReceivingEcho HTTP/1.0\r\n\r\n".getBytes());
            // A /startReceivingEcho request is answered with exactly these 80 bytes: 17 for the
            // status line, 33 for Server, 26 for Content-Type and 4 for the two blank lines. The
            // connection then stays open.
            assertEquals("HTTP/1.0 200 OK\r\nServer: ElectroServer WebServer\r\nContent-Type: text/plain\r\n\r\n\r\n", new String(clients[i].getInputStream().readNBytes(80)));
        }
        // Closing the first client before echoing checks that the closed client does not stop
        // delivery to the one still connected.
        clients[0].close();
        for (int i = 0; i < 3; i++) {
            web.echoMessage("message " + i);
            Thread.sleep(200);
        }
        // Each echo arrives as '&data=' plus the message and a newline. Three 16-byte lines make
        // up the 48 bytes read.
        assertEquals("&data=message 0\n&data=message 1\n&data=message 2\n", new String(clients[1].getInputStream().readNBytes(48)));
        web.shutDown();
        // shutDown must close the remaining echo client, so the next read sees end of stream.
        assertEquals(-1, clients[1].getInputStream().read());
        clients[1].close();
    }

    @Test
    public void policyFileListingTheChatPortComesBeforeTheConnectionResponse() throws Exception {
        Client client = new Client(server.chatPort);
        assertTrue(client.next().indexOf("<allow-access-from domain=\"*\" to-ports=\"" + server.chatPort + "\" />") >= 0);
        assertTrue(client.next().indexOf("<Action>ConnectionResponse</Action><Parameters><Result>Accepted</Result>") >= 0);
        client.close();
    }

    @Test
    public void configuredBannedUsersAreRefused() throws Exception {
        Client banned = new Client(server.chatPort);
        banned.send("Login", "<Name>Spammer</Name>");
        // The configured banned name is denied at login with a ban reason, and the server closes
        // the connection.
        assertTrue(banned.waitFor("<Result>Denied</Result>").indexOf("You have been banned") >= 0);
        assertTrue(banned.isClosedByServer());
    }

    @Test
    public void persistentRoomIsListedJoinedAndOutlivesItsLastUser() throws Exception {
        Client client = Client.login(server.chatPort, "roomer");
        client.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name></Room>");
        client.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        // The room's only user leaves; the 300 ms pause gives the server time to handle the
        // disconnect before the room list is read.
        client.close();
        Thread.sleep(300);
        Client other = new Client(server.chatPort);
        other.send("GetRoomsInZone", "<Zone>Lobby</Zone>");
        // After its last user leaves, the persistent room is still listed with 0 users, its
        // configured capacity of -1 and its description.
        assertTrue(other.waitFor("<Action>GetRoomsInZone</Action>").indexOf("<Room Users=\"0\" MaxCapacity=\"-1\" IsPasswordProtected=\"false\"><Name>Main</Name><Description>main</Description></Room>") >= 0);
        other.close();
    }

    @Test
    public void languageFilterWarnsSuppressesAndKicks() throws Exception {
        Client speaker = joinMain("speaker");
        Client listener = joinMain("listener");
        speaker.send("SendPublicMessage", "<Message>oh darn it</Message>");
        assertTrue(speaker.waitFor("<User>LanguageFilter</User>").indexOf("Mind your language") >= 0);
        // With SuppressVulgarMessages on, the other user in the room must not receive the filtered
        // message within 500 ms.
        listener.expectNo("oh darn it", 500);
        speaker.send("SendPublicMessage", "<Message>darn again</Message>");
        // The second offence reaches TimesBeforeKick 1. The speaker gets the KickMessage, the
        // listener gets a notice naming the speaker, and the connection is closed.
        assertTrue(speaker.waitFor("<User>LanguageFilter</User>").indexOf("Bye") >= 0);
        assertTrue(listener.waitFor("<User>LanguageFilter</User>").indexOf("speaker was kicked for using vulgar/abusive language!") >= 0);
        assertTrue(speaker.isClosedByServer());
        listener.close();
    }

    @Test
    public void floodingFilterWarnsThenKicks() throws Exception {
        Client flooder = joinMain("flooder");
        // With RepeatsAllowed 2 and a 1000 ms interval, the test expects three identical messages
        // to draw the warning and a fourth to draw the kick.
        for (int i = 0; i < 3; i++) {
            flooder.send("SendPublicMessage", "<Message>same</Message>");
        }
        assertTrue(flooder.waitFor("<User>FloodingFilter</User>").indexOf("Slow down") >= 0);
        flooder.send("SendPublicMessage", "<Message>same</Message>");
        assertTrue(flooder.waitFor("<User>FloodingFilter</User>").indexOf("Flooded out") >= 0);
        assertTrue(flooder.isClosedByServer());
    }

    @Test
    public void filtersBanForGoodWhenTheBanDurationIsLeftAtMinusOne() throws Exception {
        // TimesBeforeKick 0 and TimesBeforeBan 0 make the first offence a ban, and BanDuration -1
        // makes it permanent, so a later login under the same name is denied. Three copies of a
        // message exceed RepeatsAllowed 1 for the flooder and contain the filtered word for the
        // swearer.
        ServerProcess own = new ServerProcess("<LanguageFilter><Enabled>true</Enabled><SuppressVulgarMessages>true</SuppressVulgarMessages>"
                + "<TimesBeforeKick>0</TimesBeforeKick><TimesBeforeBan>0</TimesBeforeBan><BanDuration>-1</BanDuration>"
                + "<WarnMessage>Mind</WarnMessage><KickMessage>Bye</KickMessage><BanMessage>Banned</BanMessage><Words><Word>darn</Word></Words></LanguageFilter>"
                + "<FloodingFilter><Enabled>true</Enabled><CheckPrivateMessages>false</CheckPrivateMessages>"
                + "<RepeatsAllowed>1</RepeatsAllowed><MaximumMessages>100</MaximumMessages><Interval>1000</Interval>"
                + "<TimesBeforeKick>0</TimesBeforeKick><TimesBeforeBan>0</TimesBeforeBan><BanDuration>-1</BanDuration>"
                + "<WarnMessage>Slow</WarnMessage><KickMessage>Out</KickMessage><BanMessage>Banned</BanMessage></FloodingFilter>"
                + "<PersistentRooms><Zone><Name>Lobby</Name><Room><Name>Main</Name><Capacity>-1</Capacity></Room></Zone></PersistentRooms>");
        try {
            assertTrue(own.output(), own.start());
            String[][] offences = {{"swearer", "darn"}, {"flooder", "same"}};
            for (int i = 0; i < offences.length; i++) {
                Client offender = Client.login(own.chatPort, offences[i][0]);
                offender.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name></Room>");
                offender.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
                String message = Client.doc("SendPublicMessage", "<Message>" + offences[i][1] + "</Message>") + "\0";
                // All three NUL-terminated requests go in a single write, so they reach the server
                // well inside the 1000 ms flood interval.
                offender.sendRaw(message + message + message);
                assertTrue(offender.isClosedByServer());
                Client again = new Client(own.chatPort);
                again.send("Login", "<Name>" + offences[i][0] + "</Name>");
                assertTrue(again.waitFor("<Result>Denied</Result>").indexOf("You have been banned") >= 0);
            }
        } finally {
            own.stop();
        }
    }

    @Test
    public void demoLicenceRefusesTheConnectionPastItsCap() throws Exception {
        // An empty fragment leaves licensing at its default, which the output reports as a demo
        // licence capped at 5 connections.
        ServerProcess own = new ServerProcess("");
        try {
            assertTrue(own.output(), own.start());
            assertTrue(own.output().indexOf("Running under the DEMO license, 5 connections") >= 0);
            // The five logged-in clients are left open so they keep filling the cap.
            for (int i = 0; i < 5; i++) {
                Client.login(own.chatPort, "user" + i);
            }
            Client refused = new Client(own.chatPort);
            // The sixth connection is denied in its ConnectionResponse and then closed.
            assertTrue(refused.next().indexOf("<Result>Denied</Result><Reason>Server is over maximum capacity</Reason>") >= 0);
            assertTrue(refused.isClosedByServer());
        } finally {
            own.stop();
        }
    }

    @Test
    public void updateCheckComparesWithTheVersionPublishedAtTheUrl() throws Exception {
        // The version file is served by the shared process's web server, while isUpdateAvailable
        // runs on the singleton in the test JVM and reads it from this URL.
        String url = "http://127.0.0.1:" + webPort() + "/CurrentVersion.xml";
        ElectroServer electroServer = ElectroServer.getInstance();
        server.write("webroot/CurrentVersion.xml", "<Version><Major>3</Major><Minor>8</Minor><Sub>0</Sub></Version>");
        // 3.8.0 is newer than 3.7.3, so an update is reported; the same 3.7.3 reports none.
        assertTrue(electroServer.isUpdateAvailable(url, new Version(3, 7, 3)));
        server.write("webroot/CurrentVersion.xml", "<Version><Major>3</Major><Minor>7</Minor><Sub>3</Sub></Version>");
        assertFalse(electroServer.isUpdateAvailable(url, new Version(3, 7, 3)));
    }

    private static Client joinMain(String name) throws IOException {
        Client client = Client.login(server.chatPort, name);
        client.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name></Room>");
        client.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        return client;
    }

    private static String webPort() throws IOException {
        String config = new String(Files.readAllBytes(new File(server.dir, "configuration.xml").toPath()));
        // The (?s) flag lets .* span lines, and the lazy .*? stops at the first Port after the
        // WebServer tag, so any Port element earlier in the file is skipped. When the pattern does
        // not match, replaceAll returns the whole file unchanged.
        return config.replaceAll("(?s).*<WebServer>.*?<Port>(\\d+)</Port>.*", "$1");
    }

    static String get(String url, int status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(status, connection.getResponseCode());
        // Each response must carry exactly one Content-Type header.
        assertEquals(1, connection.getHeaderFields().get("Content-Type").size());
        // HttpURLConnection throws on getInputStream for error statuses, so the bodies of non-200
        // responses are read from the error stream.
        InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }
}
