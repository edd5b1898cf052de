/*
 * Runs one server process for the whole class, with three plugins. Database and Weyco share an H2
 * file database under the server folder as pool main, Weyco also gets a second file as pool other,
 * and Email points at an in-process GreenMail SMTP server. Most tests drive the plugins through a
 * logged-in chat Client with ExecutePlugin requests and read the Results message. One test calls
 * DatabasePlugin directly with maps built from parsed XML to check its pool rules. The server, the
 * database and the mailbox are set up once and shared by every test.
 */
package com.galvitix.electroserver.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitix.electroserver.Client;
import com.galvitix.electroserver.ServerProcess;
import com.galvitix.electroserver.plugins.dbio.DatabasePlugin;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The database plugins against H2 through JDBC, and the email plugin against a GreenMail SMTP
 * server, on this machine.
 */
public class DatabaseAndEmailTest {
    /**
     * Picked once so that GreenMail and the email plugin's SmtpPort variable use the same port.
     */
    private static final int SMTP_PORT = ServerProcess.freePort();
    private static GreenMail mail;
    private static ServerProcess server;

    /**
     * Builds one pool's XML: at most 2 active and 1 idle connections, each tested with SELECT 1
     * when borrowed, and four named statements (Create, Add with two parameters, List, Which) that
     * requests name instead of sending SQL; whenExhausted sets the exhaustion policy under test.
     */
    static String pool(String url, String whenExhausted) {
        return "<PoolConfiguration><DriverName>org.h2.Driver</DriverName><ConnectionString>" + url + "</ConnectionString>"
                + "<Username>sa</Username><Password></Password><MaxActive>2</MaxActive><MaxIdle>1</MaxIdle>"
                + "<TestOnBorrow>true</TestOnBorrow><TestOnReturn>false</TestOnReturn><TestSql>SELECT 1</TestSql>"
                + "<WhenExhausted>" + whenExhausted + "</WhenExhausted><PoolCleanerTime>-1</PoolCleanerTime>"
                + "<Statements><Statement><Name>Create</Name><Sql>CREATE TABLE animals (id INT, name VARCHAR(20))</Sql></Statement>"
                + "<Statement><Name>Add</Name><Sql>INSERT INTO animals VALUES (?, ?)</Sql></Statement>"
                + "<Statement><Name>List</Name><Sql>SELECT name FROM animals ORDER BY id</Sql></Statement>"
                + "<Statement><Name>Which</Name><Sql>SELECT DATABASE() AS WHICH</Sql></Statement></Statements></PoolConfiguration>";
    }

    /**
     * Variables are inserted verbatim, so a Deep variable can carry a whole pool's XML as its
     * value.
     */
    static String plugin(String name, String type, String variables) {
        return "<Plugin><Name>" + name + "</Name><Type>Java</Type><Scope>Server</Scope><File>" + type + "</File><Variables>"
                + variables + "</Variables></Plugin>";
    }

    @BeforeClass
    public static void start() throws Exception {
        mail = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"));
        mail.start();
        // ServerProcess.configuration turns @DIR@ into the server's temporary folder, so each run
        // opens a fresh database file.
        String url = "jdbc:h2:@DIR@/db";
        // Database and Weyco both open the same file as main, so a row added through one is read
        // through the other; Weyco's other pool opens a separate file.
        server = new ServerProcess("<Plugins>"
                + plugin("Database", DatabasePlugin.class.getName(), "<Variable Deep=\"true\"><Name>main</Name><Value>" + pool(url, "grow") + "</Value></Variable>")
                + plugin("Weyco", "com.galvitix.electroserver.plugins.dbio.DatabasePluginWeyco", "<Variable Deep=\"true\"><Name>main</Name><Value>" + pool(url, "fail") + "</Value></Variable>"
                        + "<Variable Deep=\"true\"><Name>other</Name><Value>" + pool("jdbc:h2:@DIR@/other", "fail") + "</Value></Variable>")
                + plugin("Email", "com.galvitix.electroserver.plugins.email.EmailPlugin",
                        "<Variable><Name>SmtpHost</Name><Value>127.0.0.1</Value></Variable><Variable><Name>SmtpPort</Name><Value>" + SMTP_PORT + "</Value></Variable>")
                + "</Plugins>");
        // If the banner never appears, the server's output becomes the failure message.
        assertTrue(server.output(), server.start());
    }

    @AfterClass
    public static void stop() {
        server.stop();
        mail.stop();
    }

    /**
     * The Statement value is normally a configured statement name; the logged-in test also sends
     * raw SQL here.
     */
    static String request(String plugin, String method, String pool, String statement, String values) {
        return "<Plugin>" + plugin + "</Plugin><Method>" + method + "</Method><Variables><Variable><Name>PoolName</Name><Value>" + pool
                + "</Value></Variable><Variable><Name>Statement</Name><Value>" + statement + "</Value></Variable>" + values + "</Variables>";
    }

    /**
     * Parameter1 and Parameter2 fill the two ? markers of Add in order, for example id 1 and name
     * cat.
     */
    static String values(String first, String second) {
        return "<Variable><Name>Parameter1</Name><Value>" + first + "</Value></Variable><Variable><Name>Parameter2</Name><Value>" + second + "</Value></Variable>";
    }

    static String execute(Client client, String plugin, String method, String pool, String statement, String values) throws IOException {
        client.send("ExecutePlugin", request(plugin, method, pool, statement, values));
        // Blocks until the Results message arrives and returns its text.
        return client.waitFor("<Message>Results</Message>");
    }

    @Test
    public void configuredStatementsRunForLoggedInUsersOnlyOnTheNamedPool() throws Exception {
        Client user = Client.login(server.chatPort, "dba");
        // An update reports n/a as its Results value.
        assertTrue(execute(user, "Database", "ExecuteUpdate", "main", "Create", "").indexOf("<Name>Results</Name><Value>n/a</Value>") >= 0);
        execute(user, "Database", "ExecuteUpdate", "main", "Add", values("1", "cat"));
        execute(user, "Weyco", "ExecuteUpdate", "main", "Add", values("2", "dog"));
        execute(user, "Weyco", "ExecuteUpdate", "main", "Add", values("3", "Tom & Jerry"));
        // This client connects but never logs in; next() takes one incoming message before the
        // requests go out.
        Client stranger = new Client(server.chatPort);
        stranger.next();
        stranger.send("ExecutePlugin", request("Database", "ExecuteUpdate", "main", "Add", values("4", "rat")));
        stranger.send("ExecutePlugin", request("Weyco", "ExecuteUpdate", "main", "Add", values("5", "bat")));
        // Neither plugin answers the client that is not logged in within 500 ms, and the List
        // check below shows rat and bat were never inserted.
        stranger.expectNo("Results", 500);
        // Raw SQL in place of a statement name gets no Results either, so owl and emu stay out of
        // the table.
        user.send("ExecutePlugin", request("Database", "ExecuteUpdate", "main", "INSERT INTO animals VALUES (6, 'owl')", ""));
        user.send("ExecutePlugin", request("Weyco", "ExecuteUpdate", "main", "INSERT INTO animals VALUES (7, 'emu')", ""));
        user.expectNo("Results", 500);
        String pooled = execute(user, "Database", "ExecuteQuery", "main", "List", "");
        // Rows come back as XML inside CDATA in id order, with the column name as element and its
        // SQL type as attribute; the ampersand of the third name appears escaped as &amp;.
        assertTrue(pooled, pooled.matches("(?s).*<Name>Results</Name><Value><!\\[CDATA\\[<QueryResults>\\s*<Row>\\s*<NAME Type=\"[A-Z ]+\">cat</NAME>\\s*</Row>\\s*<Row>\\s*<NAME Type=\"[A-Z ]+\">dog</NAME>\\s*</Row>"
                + "\\s*<Row>\\s*<NAME Type=\"[A-Z ]+\">Tom &amp; Jerry</NAME>\\s*</Row>\\s*</QueryResults>\\]\\]>\\s*</Value>.*"));
        String direct = execute(user, "Weyco", "ExecuteQuery", "main", "List", "");
        // Weyco's answer is checked more loosely: the names that were added appear and the refused
        // ones do not.
        assertTrue(direct, direct.indexOf(">cat</NAME>") > 0 && direct.indexOf("dog") > 0 && direct.indexOf("rat") < 0 && direct.indexOf("bat") < 0 && direct.indexOf("emu") < 0);
        // DATABASE() names the database each pool opened, DB for main and OTHER for other, showing
        // the two pools reach different files.
        assertTrue(execute(user, "Weyco", "ExecuteQuery", "main", "Which", "").indexOf(">DB</WHICH>") > 0);
        assertTrue(execute(user, "Weyco", "ExecuteQuery", "other", "Which", "").indexOf(">OTHER</WHICH>") > 0);
        user.close();
        stranger.close();
    }

    @Test
    public void emailPluginSendsTheRequestedMessage() throws Exception {
        Client user = Client.login(server.chatPort, "writer");
        user.send("ExecutePlugin", "<Plugin>Email</Plugin><Method>Send</Method><Variables>"
                + "<Variable><Name>To</Name><Value>ann@example.test, bo@example.test</Value></Variable>"
                + "<Variable><Name>CC</Name><Value>cy@example.test</Value></Variable>"
                + "<Variable><Name>BCC</Name><Value>di@example.test</Value></Variable>"
                + "<Variable><Name>From</Name><Value>server@example.test</Value></Variable>"
                + "<Variable><Name>Subject</Name><Value>Hello</Value></Variable>"
                + "<Variable><Name>Body</Name><Value>Sent by the plugin</Value></Variable></Variables>");
        // GreenMail keeps one copy per recipient, and two To, one CC and one BCC make four; it
        // polls up to 100 times at 100 ms.
        for (int i = 0; i < 100 && mail.getReceivedMessages().length < 4; i++) {
            Thread.sleep(100);
        }
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Hello", message.getSubject());
        assertEquals("server@example.test", message.getFrom()[0].toString());
        assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
        assertEquals("cy@example.test", message.getRecipients(Message.RecipientType.CC)[0].toString());
        // The BCC address is not in the delivered headers, so getRecipients returns null.
        assertEquals(null, message.getRecipients(Message.RecipientType.BCC));
        assertEquals("Sent by the plugin", ((String) message.getContent()).trim());
        assertEquals(4, mail.getReceivedMessages().length);
        user.send("ExecutePlugin", "<Plugin>Email</Plugin><Method>Send</Method><Variables>"
                + "<Variable><Name>From</Name><Value>server@example.test</Value></Variable><Variable><Name>Subject</Name><Value>Nobody</Value></Variable>"
                + "<Variable><Name>Body</Name><Value>No recipients</Value></Variable></Variables>");
        // A Send with no recipients produces no Results here; the failure is seen only in the
        // server's log.
        assertTrue(server.output(), server.waitForOutput("Caught MessagingException while trying to send email message: No recipient addresses", 5000));
        // An answered GetServerTime shows the connection still works after the failed send.
        user.send("GetServerTime", "");
        user.waitFor("<Action>GetServerTime</Action>");
        user.close();
    }

    /**
     * Wraps the pool XML in a Value element, parses it into a DOM node and stores it under the key
     * rules, which later requests use as PoolName.
     */
    static Map poolVariables(String poolXml) throws Exception {
        Node value = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<Value>" + poolXml + "</Value>").getBytes())).getDocumentElement();
        Map parameters = new HashMap();
        parameters.put("rules", value);
        return parameters;
    }

    @Test
    public void poolConfigurationRules() throws Exception {
        DatabasePlugin plugin = new DatabasePlugin();
        try {
            // Without MaxActive, init fails and the message names the missing
            // PoolConfiguration/MaxActive path.
            plugin.pluginInit(poolVariables(pool("jdbc:h2:mem:rules", "grow").replace("<MaxActive>2</MaxActive>", "")));
            fail();
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("PoolConfiguration/MaxActive") >= 0);
        }
        try {
            // The wait policy requires a WaitTime, so init fails again, naming that path.
            plugin.pluginInit(poolVariables(pool("jdbc:h2:mem:rules", "wait")));
            fail();
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("PoolConfiguration/WaitTime") >= 0);
        }
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database open after its last connection closes;
        // with WaitTime added, init succeeds.
        plugin.pluginInit(poolVariables(pool("jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1", "wait").replace("</WhenExhausted>", "</WhenExhausted><WaitTime>100</WaitTime>")));
        Map request = new HashMap();
        request.put("Method", "ExecuteQuery");
        request.put("PoolName", "rules");
        request.put("Statement", "SELECT 7 AS SEVEN");
        // Called directly, the plugin returns Results as a map from column name to a list of
        // values, here the string 7 for SEVEN.
        Map results = plugin.pluginInterop(request);
        assertEquals("Success", results.get("Status"));
        assertEquals("7", ((List) ((Map) results.get("Results")).get("SEVEN")).get(0));
    }
}
