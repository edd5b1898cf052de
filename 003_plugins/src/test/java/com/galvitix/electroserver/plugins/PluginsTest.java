/*
 * Starts one shared server with seven configured plugins and a persistent Lobby room, then drives
 * it through chat clients that log in and send ExecutePlugin, CreateRoom and other actions,
 * checking the XML replies. startServer must run first, because it writes the script files the
 * Script plugin uses into the server directory before starting the process; stopServer ends that
 * process after all tests. Tests that need event handlers start their own server with a separate
 * configuration and stop it in a finally block. Most replies are checked with assertHas, a
 * substring test, so extra content around the expected fragment does not fail a check.
 */
package com.galvitix.electroserver.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitix.electroserver.Client;
import com.galvitix.electroserver.ServerProcess;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plugins and event handlers loaded from the configuration by the server started as its own
 * program, called over the chat socket.
 */
public class PluginsTest {
    /**
     * Set once in startServer and shared by every test of the class, so the server's state, such
     * as rooms and count.txt, carries over from one test to the next.
     */
    private static ServerProcess server;

    /**
     * Builds one Plugin element by plain concatenation; nothing is escaped, so values must already
     * be valid XML, and variables is inserted as raw child markup, which the Transactions entry
     * uses to pass a nested Transactions document.
     */
    static String plugin(String name, String type, String scope, String file, String variables) {
        return "<Plugin><Name>" + name + "</Name><Type>" + type + "</Type><Scope>" + scope + "</Scope><File>" + file
                + "</File><Variables>" + variables + "</Variables></Plugin>";
    }

    /**
     * One Name/Value pair, also unescaped; the tests join several into a Variables body and reuse
     * the same string to check replies that echo variables back.
     */
    static String variable(String name, String value) {
        return "<Variable><Name>" + name + "</Name><Value>" + value + "</Value></Variable>";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Script is declared with scope Both and is later used server-wide and as a room plugin,
        // while SimplePlugin is Server-only and the room test expects attaching it to a room to
        // fail; the Transactions entry's Deep variable maps the name Echo to EchoTransaction.
        server = new ServerProcess("<Plugins>"
                + plugin("SimplePlugin", "Java", "Server", SimpleJavaPlugin.class.getName(), variable("timeFormat", "miliseconds"))
                + plugin("SecondsPlugin", "Java", "Server", SimpleJavaPlugin.class.getName(), variable("timeFormat", "seconds"))
                + plugin("VariablesPlugin", "Java", "Server", VariablesExampleJavaPlugin.class.getName(), variable("TestVariable", "configured value"))
                + plugin("Counter", "Java", "Server", "com.galvitix.electroserver.plugins.examples.UserCounterPlugin",
                        variable("interval", "100") + variable("fileLocation", "@DIR@/count.txt"))
                + plugin("RawEcho", "Java", "Room", "com.galvitix.electroserver.plugins.examples.RawEchoPlugin", "")
                + plugin("Script", "Script", "Both", "@DIR@/plugin.js", variable("Dir", "@DIR@") + variable("Greeting", "config"))
                + plugin("Transactions", "Java", "Server", EchoTransactionPlugin.class.getName(),
                        "<Variable Deep=\"true\"><Name>Transactions</Name><Value><Transactions><Transaction><Name>Echo</Name><Class>"
                        + EchoTransaction.class.getName() + "</Class></Transaction></Transactions></Value></Variable>")
                + "</Plugins><PersistentRooms><Zone><Name>Lobby</Name><Room><Name>Main</Name><Capacity>-1</Capacity></Room></Zone></PersistentRooms>");
        // The script's @DIR@ marker is replaced here with the server directory's absolute path
        // before the file is written.
        server.write("plugin.js", resource("/plugin.js").replace("@DIR@", server.dir.getAbsolutePath()));
        server.write("included.js", resource("/included.js"));
        // server.output() is the assertion message, so a failed start shows what the server
        // printed.
        assertTrue(server.output(), server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static String resource(String name) throws IOException {
        // getResourceAsStream returns null for an absent resource, so a missing file fails here
        // with a NullPointerException.
        return new String(PluginsTest.class.getResourceAsStream(name).readAllBytes(), "UTF-8");
    }

    static void assertHas(String expected, String actual) {
        // The full reply is the failure message, so a mismatch prints what actually came back.
        assertTrue(actual, actual.indexOf(expected) >= 0);
    }

    /**
     * Returns the reply carrying a SendPluginMessage, so only plugins that answer with a message
     * can be called through this helper; the NoSuchPlugin and Fail calls use client.send directly
     * instead.
     */
    static String execute(Client client, String plugin, String method, String variables) throws IOException {
        client.send("ExecutePlugin", "<Plugin>" + plugin + "</Plugin><Method>" + method + "</Method><Variables>" + variables + "</Variables>");
        return client.waitFor("<Action>SendPluginMessage</Action>");
    }

    @Test
    public void serverPluginsAnswerExecutePlugin() throws Exception {
        Client client = Client.login(server.chatPort, "caller");
        // The result value only has to be one or more digits.
        assertTrue(execute(client, "SimplePlugin", "Calculate", variable("iterations", "1000"))
                .matches("<XmlDoc><Action>SendPluginMessage</Action><Parameters><User>SimplePlugin</User><Message>Results</Message>"
                        + "<Variables><Variable><Name>CalculationResult</Name><Value>\\d+</Value></Variable></Variables></Parameters></XmlDoc>"));
        // The same class configured with timeFormat seconds is expected to report 0 for 1000
        // iterations.
        assertHas("<Value>0</Value>", execute(client, "SecondsPlugin", "Calculate", variable("iterations", "1000")));
        assertHas("<Name>TestVariable</Name><Value>configured value</Value>", execute(client, "VariablesPlugin", "Any", ""));
        // Method names the transaction, Echo, which the Transactions plugin's deep variable maps
        // to EchoTransaction.
        assertHas("<Message>Echoed</Message><Variables><Variable><Name>Text</Name><Value>through a transaction</Value>", execute(client, "Transactions", "Echo", variable("Text", "through a transaction")));
        // Sent without Variables; the reply is an ExecutePlugin failure rather than a plugin
        // message, so client.next reads it directly.
        client.send("ExecutePlugin", "<Plugin>NoSuchPlugin</Plugin><Method>Any</Method>");
        assertEquals("<XmlDoc><Action>ExecutePlugin</Action><Parameters><Result>Failure</Result><Reason>The specified plugin was not found</Reason></Parameters></XmlDoc>",
                client.next());
        // Counter is configured with interval 100 to write count.txt, so within 500 ms the file
        // must grow and hold a line ending in ', 1' while this one client is logged in.
        long before = new File(server.dir, "count.txt").length();
        Thread.sleep(500);
        assertTrue(new File(server.dir, "count.txt").length() > before);
        // (?s) lets .* span newlines, so the ', 1' line may sit anywhere in the file.
        assertTrue(new String(Files.readAllBytes(new File(server.dir, "count.txt").toPath())).matches("(?s).*, 1\n.*"));
        client.close();
    }

    @Test
    public void scriptPluginRepliesIncludesTimesAndFailsWithoutDroppingTheCaller() throws Exception {
        Client client = Client.login(server.chatPort, "scripter");
        // The Echo reply appends the configured Greeting, 'config', to the Text sent, giving 'hi
        // from config'.
        assertHas("<Message>Echo</Message><Variables><Variable><Name>Text</Name><Value>hi from config</Value>", execute(client, "Script", "Echo", variable("Text", "hi")));
        // Fail is sent and its reply never read; the next call succeeding on the same connection
        // shows a failing script leaves the caller connected.
        client.send("ExecutePlugin", "<Plugin>Script</Plugin><Method>Fail</Method>");
        // Interval is expected to send Tick with 1 and then 2, and no further Tick may arrive
        // within 500 ms.
        assertHas("<Message>Tick</Message><Variables><Variable><Name>Text</Name><Value>1</Value>", execute(client, "Script", "Interval", ""));
        assertHas("<Value>2</Value>", client.next());
        client.expectNo("Tick", 500);
        client.close();
    }

    @Test
    public void scriptPluginLoadsVariablesOverHttp() throws Exception {
        // A StringBuffer, because the handler runs on the HTTP server's own thread while the test
        // thread reads the result.
        final StringBuffer posted = new StringBuffer();
        // Port 0 picks a free port, read back through getAddress to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/vars", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Records each request as method, space, body and semicolon, which the final
                // assertEquals compares.
                posted.append(exchange.getRequestMethod()).append(' ').append(new String(exchange.getRequestBody().readAllBytes())).append(';');
                byte[] body = "a=1&b=two".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        try {
            Client client = Client.login(server.chatPort, "loader");
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/vars";
            // The same '1,' plus body reply is expected whether the script loads with Get or with
            // Post.
            assertHas("<Value>1,a=1&b=two</Value>", execute(client, "Script", "LoadVars", variable("Url", url) + variable("HttpMethod", "Get")));
            assertHas("<Value>1,a=1&b=two</Value>", execute(client, "Script", "LoadVars", variable("Url", url) + variable("HttpMethod", "Post")));
            // The GET arrives with an empty body, while the POST carries sent=a+b from the script.
            assertEquals("GET ;POST sent=a+b;", posted.toString());
            client.close();
        } finally {
            // stop(0) does not wait for open exchanges, and it runs even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void roomPluginsFollowTheirRoomAndKeepTheirOwnVariables() throws Exception {
        Client alice = Client.login(server.chatPort, "alice");
        // The room's Plugin element overrides Greeting for the Script instance attached to this
        // room.
        alice.send("CreateRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Scripted</Name><Capacity>-1</Capacity>"
                + "<Plugin><Name>Script</Name>" + variable("Greeting", "the room") + "</Plugin></Room>");
        assertEquals("entered alice", alice.waitFor("entered"));
        // Alice, inside the room, gets 'the room' greeting, while bob, outside it, still reaches
        // the server-wide instance with 'config'.
        assertHas("<Value>hi from the room</Value>", execute(alice, "Script", "Echo", variable("Text", "hi")));
        Client bob = Client.login(server.chatPort, "bob");
        assertHas("<Value>hi from config</Value>", execute(bob, "Script", "Echo", variable("Text", "hi")));
        bob.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Scripted</Name></Room>");
        // Alice receives entered and left lines for bob as he joins and then disconnects.
        assertEquals("entered bob", alice.waitFor("entered"));
        bob.close();
        assertEquals("left bob", alice.waitFor("left"));
        alice.send("CreateRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Echo</Name><Capacity>-1</Capacity><Plugin><Name>RawEcho</Name></Plugin></Room>");
        // A successful JoinRoom shows alice entered the new Echo room, after which destroyed.txt
        // in the server directory is expected to exist.
        alice.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        assertTrue(new File(server.dir, "destroyed.txt").exists());
        alice.send("RegisterRawHandler", "<Name>RawEcho</Name>");
        // The raw text ends with a NUL, like each message on this socket, and after
        // RegisterRawHandler it comes back as sent, without XML parsing.
        alice.sendRaw("not xml at all\0");
        assertEquals("not xml at all", alice.waitFor("not xml"));
        // SimplePlugin is declared with Server scope, so attaching it to a room is expected to
        // fail with the server's plugin error text.
        alice.send("CreateRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Wrong</Name><Capacity>-1</Capacity><Plugin><Name>SimplePlugin</Name></Plugin></Room>");
        assertHas("You have attemped to create a plugin and it has errored", alice.next());
        alice.close();
    }

    @Test
    public void helperApiReachesRoomsUsersVariablesMessagesAndOtherPlugins() throws Exception {
        Client client = Client.login(server.chatPort, "helped");
        // One Helper call causes a series of effects awaited in order: entering and joining a
        // room, a room variable, a user variable, a public message from the plugin, then a Helper
        // message with the results.
        client.send("ExecutePlugin", "<Plugin>Script</Plugin><Method>Helper</Method>");
        assertEquals("entered helped", client.waitFor("entered"));
        assertHas("<Result>Success</Result>", client.waitFor("<Action>JoinRoom</Action>"));
        assertHas("<MinorAction>Create</MinorAction><RoomVariable><Name>topic</Name><Data>plugins</Data>", client.waitFor("<Name>topic</Name>"));
        assertHas("<User>helped</User><Name>mood</Name><Data>fine</Data>", client.waitFor("<Action>UpdateUserVariable</Action>"));
        assertHas("<User>Script</User>", client.waitFor("public from plugin"));
        String results = client.waitFor("<Message>Helper</Message>");
        // Each result is matched as a whole Variable element, so their order in the reply does not
        // matter.
        assertHas(variable("created", "0"), results);
        assertHas(variable("moved", "0"), results);
        assertHas(variable("server", "42"), results);
        assertHas(variable("room", "success"), results);
        assertHas(variable("xml", "Built"), results);
        client.close();
    }

    @Test
    public void pluginHelperReadsThisMachinesMemoryAndCpu() throws Exception {
        Client client = Client.login(server.chatPort, "watcher");
        // Starts at "0" so the loop runs at least once; the reply holds a whole number first and a
        // CPU percentage second.
        String[] stats = {"0"};
        // Polls up to 50 times, 100 ms apart, about five seconds at most, until the first field is
        // non-zero.
        for (int i = 0; i < 50 && Long.parseLong(stats[0]) == 0; i++) {
            Thread.sleep(100);
            String reply = execute(client, "Script", "Stats", "");
            // The greedy pattern keeps the content of the last Value element, which is then split
            // on spaces.
            stats = reply.replaceAll(".*<Value>(.*)</Value>.*", "$1").split(" ");
        }
        double cpu = Double.parseDouble(stats[1]);
        assertTrue(stats[1], cpu >= 0 && cpu <= 100);
        // After 1.5 s the pair must differ from the first reading, and the first field must still
        // be positive.
        Thread.sleep(1500);
        String later = execute(client, "Script", "Stats", "").replaceAll(".*<Value>(.*)</Value>.*", "$1");
        assertTrue(later, !later.equals(stats[0] + " " + stats[1]) && Long.parseLong(later.split(" ")[0]) > 0);
        client.close();
    }

    @Test
    public void loginEventHandlerExampleAcceptsOnlyItsTestLogin() throws Exception {
        // A separate server, so this Login handler does not affect logins on the shared one.
        ServerProcess own = new ServerProcess("<EventHandlers><EventHandler><Name>Example</Name><Type>Java</Type><Event>Login</Event><File>"
                + LoginEventHandlerExample.class.getName() + "</File></EventHandler></EventHandlers>");
        try {
            assertTrue(own.output(), own.start());
            Client accepted = new Client(own.chatPort);
            accepted.send("Login", "<Name>TestLogin</Name><Password>TestLoginPassword</Password>");
            String response = accepted.waitFor("LoginResponse");
            // An accepted login carries the handler's Key/Value variable.
            assertHas("<Result>Accepted</Result><Variables><Variable><Name>Key</Name><Data>Value</Data>", response);
            Client refused = new Client(own.chatPort);
            refused.send("Login", "<Name>Someone</Name><Password>guess</Password>");
            assertHas("<Result>Denied</Result><Reason>login invalid!</Reason>", refused.waitFor("LoginResponse"));
            // A denied login also has its connection closed by the server.
            assertTrue(refused.isClosedByServer());
        } finally {
            own.stop();
        }
    }

    @Test
    public void generatedNamesAndCountingHandlers() throws Exception {
        // Three handlers on two events: Names and In both run on Login, and Out runs on Logout.
        ServerProcess own = new ServerProcess("<EventHandlers>"
                + "<EventHandler><Name>Names</Name><Type>Java</Type><Event>Login</Event><File>" + DynamicNameLoginEventHandlerExample.class.getName() + "</File></EventHandler>"
                + "<EventHandler><Name>In</Name><Type>Java</Type><Event>Login</Event><File>com.galvitix.electroserver.plugins.examples.UserCounterLoginHandler</File></EventHandler>"
                + "<EventHandler><Name>Out</Name><Type>Java</Type><Event>Logout</Event><File>com.galvitix.electroserver.plugins.examples.UserCounterLogoutHandler</File></EventHandler>"
                + "</EventHandlers><PersistentRooms><Zone><Name>Lobby</Name><Room><Name>Main</Name><Capacity>-1</Capacity></Room></Zone></PersistentRooms>");
        try {
            assertTrue(own.output(), own.start());
            Client client = new Client(own.chatPort);
            // An empty Login; two accepted LoginResponse replies are expected, the first carrying
            // a generated user_ name.
            client.send("Login", "");
            assertHas("<Result>Accepted</Result><Username>user_", client.waitFor("LoginResponse"));
            assertHas("<Result>Accepted</Result>", client.waitFor("LoginResponse"));
            client.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name></Room>");
            // The generated name is the one the room lists for this user.
            assertHas("<User><Name>user_", client.waitFor("<Action>JoinRoom</Action>"));
            // With Disconnect true, the server is expected to close the socket after Logout.
            client.send("Logout", "<Disconnect>true</Disconnect>");
            assertTrue(client.isClosedByServer());
        } finally {
            own.stop();
        }
    }
}
