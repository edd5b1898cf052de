/*
 * Runs one server process for the whole class and drives it through Client sockets. The server is
 * configured with an administrator, a moderator and a Lobby zone that holds a Main room and a
 * password-protected Private room. Each test logs in its own clients and registers them, so
 * closeClients ends them all. Because the server is shared, names like alice come back from test
 * to test, which relies on that after-hook having closed the earlier clients. The last three tests
 * start their own server processes to restart, break or shut down without disturbing the shared
 * one.
 */
package com.galvitix.electroserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client protocol's actions, with several clients on one server.
 */
public class ClientProtocolTest {
    /**
     * Account section reused by every server configuration in this class, so AdminLogin with
     * adminpw and Login as Mod with modpw work everywhere.
     */
    static final String ACCOUNTS = "<Administrators><Administrator><Name>Admin</Name><Password>adminpw</Password></Administrator></Administrators>"
            + "<Moderators><Moderator><Name>Mod</Name><Password>modpw</Password></Moderator></Moderators>";
    private static ServerProcess server;
    private final List clients = new ArrayList();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerProcess(ACCOUNTS
                + "<PersistentRooms><Zone><Name>Lobby</Name>"
                + "<Room><Name>Main</Name><Capacity>-1</Capacity></Room>"
                + "<Room><Name>Private</Name><Password>pw</Password><Capacity>1</Capacity></Room>"
                + "</Zone></PersistentRooms>");
        // The process output is the failure message, so a server that does not start shows why.
        assertTrue(server.output(), server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeClients() throws InterruptedException {
        for (Iterator it = clients.iterator(); it.hasNext();) {
            ((Client) it.next()).close();
        }
        // Gives the server time to handle the closed sockets before the next test logs in under
        // the same names again.
        Thread.sleep(200);
    }

    private Client connect() throws IOException {
        Client client = new Client(server.chatPort);
        // Discards the first message, the greeting that Client.login otherwise checks for.
        client.next();
        clients.add(client);
        return client;
    }

    private Client login(String name) throws IOException {
        // Added to the list so the after-hook closes this client even when an assertion fails
        // partway through.
        Client client = Client.login(server.chatPort, name);
        clients.add(client);
        return client;
    }

    private Client join(String name, String room) throws IOException {
        Client client = login(name);
        client.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>" + room + "</Name></Room>");
        client.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        return client;
    }

    @Test
    public void loginLogoutAndAdministratorLogin() throws Exception {
        Client alice = login("alice");
        // Disconnect true makes the server close the socket after the logout, which
        // isClosedByServer waits for.
        alice.send("Logout", "<Disconnect>true</Disconnect>");
        assertTrue(alice.isClosedByServer());
        Client admin = connect();
        admin.send("AdminLogin", "<Name>Admin</Name><Password>adminpw</Password>");
        // An administrator's LoginResponse is matched exactly, including the empty Variables list.
        assertEquals("<XmlDoc><Action>LoginResponse</Action><Parameters><Result>Accepted</Result><Variables></Variables></Parameters></XmlDoc>", admin.next());
        Client wrongPassword = connect();
        // A wrong password gets an error message and then a closed connection; an unknown
        // administrator name below is treated the same way.
        wrongPassword.send("AdminLogin", "<Name>Admin</Name><Password>guess</Password>");
        assertTrue(wrongPassword.next().indexOf("The specified password is incorrect") >= 0);
        assertTrue(wrongPassword.isClosedByServer());
        Client unknown = connect();
        unknown.send("AdminLogin", "<Name>alice</Name><Password>guess</Password>");
        assertTrue(unknown.next().indexOf("does not match a known administrator") >= 0);
        assertTrue(unknown.isClosedByServer());
    }

    @Test
    public void roomsAreCreatedJoinedChangedAndListed() throws Exception {
        Client bob = join("bob", "Main");
        Client alice = login("alice");
        alice.send("CreateRoom", "<Zone><Name>Lobby</Name></Zone><Room Hidden=\"false\" Updatable=\"true\"><Name>R1</Name>"
                + "<Description>first</Description><Capacity>5</Capacity></Room>");
        // Creating a room joins its creator to it: the JoinRoom reply lists alice as its user.
        assertTrue(alice.waitFor("<Action>JoinRoom</Action>").indexOf("<Result>Success</Result><Users><User><Name>alice</Name>") >= 0);
        // bob, in Main of the same zone, is told of the new room together with its description.
        assertTrue(bob.waitFor("<MinorAction>CreateRoom</MinorAction>").indexOf("<Name>R1</Name><Description>first</Description>") >= 0);
        bob.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>R1</Name></Room>");
        bob.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        alice.send("ChangeRoomDetails", "<Room><Description>changed</Description><Capacity>9</Capacity></Room>");
        // After the change, bob sees two users and the new capacity of 9 in the room update.
        assertTrue(bob.waitFor("<Description>changed</Description>").indexOf("<Room Users=\"2\" MaxCapacity=\"9\" IsPasswordProtected=\"false\"><Name>R1</Name><Description>changed</Description>") >= 0);
        Client carol = login("carol");
        carol.send("GetAllZones", "");
        assertEquals("<XmlDoc><Action>GetAllZones</Action><Parameters><Zones><Zone>Lobby</Zone></Zones></Parameters></XmlDoc>", carol.next());
        carol.send("GetRoomsInZone", "<Zone>Lobby</Zone>");
        assertTrue(carol.next().indexOf("<Name>R1</Name><Description>changed</Description>") >= 0);
        carol.send("GetUsersInRoom", "<Zone>Lobby</Zone><Room>R1</Room>");
        String users = carol.next();
        assertTrue(users, users.indexOf("<User>alice</User>") >= 0 && users.indexOf("<User>bob</User>") >= 0);
        carol.send("GetUserLocation", "<UserName>bob</UserName>");
        assertTrue(carol.next().indexOf("<Status>Success</Status><User>bob</User><Zone>Lobby</Zone><Room>R1</Room>") >= 0);
        bob.send("GetUserLocation", "<UserName>carol</UserName>");
        // carol has logged in but joined no room, so her zone comes back as the text null.
        assertTrue(bob.waitFor("GetUserLocation").indexOf("<Status>Success</Status><User>carol</User><Zone>null</Zone>") >= 0);
        alice.send("ChangeRoomDetails", "<Room Hidden=\"true\"/>");
        // The GetServerTime reply is awaited as a barrier: once it arrives, alice's earlier hide
        // request has been handled before carol asks for the list.
        alice.send("GetServerTime", "");
        alice.waitFor("<Action>GetServerTime</Action>");
        carol.send("GetRoomsInZone", "<Zone>Lobby</Zone>");
        // A hidden room is left out of GetRoomsInZone.
        assertEquals(-1, carol.waitFor("<Action>GetRoomsInZone</Action>").indexOf("<Name>R1</Name>"));
        // A Numbered room: when bob leaves it, alice must receive RenumberUsers naming her.
        alice.send("CreateRoom", "<Zone><Name>Lobby</Name></Zone><Room Numbered=\"true\"><Name>N</Name><Capacity>-1</Capacity></Room>");
        alice.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        bob.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>N</Name></Room>");
        bob.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        // Joining Main takes bob out of N, which triggers the renumbering.
        bob.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name></Room>");
        assertTrue(alice.waitFor("<Action>RenumberUsers</Action>").indexOf("<Name>alice</Name>") >= 0);
    }

    @Test
    public void publicMessagesReachTheRoomAndPrivateMessagesTheNamedUsers() throws Exception {
        Client alice = join("alice", "Main");
        Client bob = join("bob", "Main");
        Client carol = login("carol");
        alice.send("SendPublicMessage", "<Message>hello room</Message>");
        assertTrue(bob.waitFor("<Action>SendPublicMessage</Action>").indexOf("<User>alice</User><Message>hello room</Message>") >= 0);
        // The sender also receives its own public message.
        assertTrue(alice.waitFor("<Action>SendPublicMessage</Action>").indexOf("hello room") >= 0);
        bob.send("SendPrivateMessage", "<Users><User>alice</User></Users><Message>psst</Message>");
        assertTrue(alice.waitFor("<Action>SendPrivateMessage</Action>").indexOf("<User>bob</User><Message>psst</Message>") >= 0);
        // Private messages are not echoed: bob waits 300 ms and carol, who is outside the room,
        // waits 100 ms, and neither may see psst.
        bob.expectNo("psst", 300);
        carol.expectNo("psst", 100);
    }

    @Test
    public void roomAndUserVariablesAreCreatedUpdatedAndDeletedBeforeTheRoom() throws Exception {
        Client alice = join("alice", "Main");
        Client bob = join("bob", "Main");
        alice.send("CreateRoomVariable", "<RoomVariable Persistent=\"false\" Locked=\"true\"><Name>rules</Name><Data>none</Data></RoomVariable>");
        // A created room variable reaches bob as an UpdateRoomVariable with MinorAction Create.
        assertTrue(bob.waitFor("<Action>UpdateRoomVariable</Action>").indexOf("<MinorAction>Create</MinorAction><RoomVariable><Name>rules</Name><Data>none</Data>") >= 0);
        alice.send("UpdateRoomVariable", "<RoomVariable Persistent=\"false\" Locked=\"false\"><Name>rules</Name><Data>some</Data></RoomVariable>");
        // rules was created Locked, so this update must not reach bob within 500 ms.
        bob.expectNo("<Data>some</Data>", 500);
        alice.send("CreateRoomVariable", "<RoomVariable Persistent=\"false\" Locked=\"false\"><Name>score</Name><Data>1</Data></RoomVariable>");
        bob.waitFor("<Name>score</Name><Data>1</Data>");
        alice.send("UpdateRoomVariable", "<RoomVariable Persistent=\"false\" Locked=\"false\"><Name>score</Name><Data>2</Data></RoomVariable>");
        // score is unlocked, so its update is broadcast with MinorAction Update and the new data.
        assertTrue(bob.waitFor("<Name>score</Name>").indexOf("<MinorAction>Update</MinorAction><RoomVariable><Name>score</Name><Data>2</Data>") >= 0);
        alice.send("DeleteRoomVariable", "<RoomVariable><Name>score</Name></RoomVariable>");
        assertTrue(bob.waitFor("<Name>score</Name>").indexOf("<MinorAction>Delete</MinorAction>") >= 0);
        alice.send("CreateUserVariable", "<UserVariable><Name>color</Name><Data>red</Data></UserVariable>");
        // User variables travel under their own actions and carry the owning user's name.
        assertTrue(bob.waitFor("<Action>UpdateUserVariable</Action>").indexOf("<User>alice</User><Name>color</Name><Data>red</Data>") >= 0);
        alice.send("DeleteUserVariable", "<UserVariable><Name>color</Name></UserVariable>");
        assertTrue(bob.waitFor("<Action>DeleteUserVariable</Action>").indexOf("<User>alice</User><Name>color</Name>") >= 0);
    }

    @Test
    public void friendsAreTrackedAndToldOfLoginsAndLogouts() throws Exception {
        Client alice = login("alice");
        alice.send("GetFriends", "");
        // A new user starts with an empty friend list.
        assertEquals("<XmlDoc><Action>GetFriends</Action><Parameters><Friends></Friends></Parameters></XmlDoc>", alice.next());
        Client bob = login("bob");
        alice.send("AddFriend", "<FriendName>bob</FriendName>");
        // Adding a friend who is already logged in yields FriendLoggedIn at once, as alice's next
        // message.
        assertTrue(alice.next().indexOf("<Action>FriendLoggedIn</Action><Parameters><FriendName>bob</FriendName>") >= 0);
        // carol is not logged in, so adding her sends nothing and the next message is the
        // GetFriends reply.
        alice.send("AddFriend", "<FriendName>carol</FriendName>");
        alice.send("GetFriends", "");
        String friends = alice.next();
        assertTrue(friends, friends.indexOf("<Action>GetFriends</Action>") >= 0 && friends.indexOf("<Friend>bob</Friend>") >= 0);
        bob.close();
        // Closing bob's socket without a Logout still tells alice that he logged out.
        assertTrue(alice.next().indexOf("<Action>FriendLoggedOut</Action><Parameters><FriendName>bob</FriendName>") >= 0);
        Client carol = login("carol");
        // carol was kept as a friend while offline, so her login is reported.
        assertTrue(alice.next().indexOf("<Action>FriendLoggedIn</Action><Parameters><FriendName>carol</FriendName>") >= 0);
        // Logout without Disconnect keeps the socket open but still reports the logout.
        carol.send("Logout", "<Disconnect>false</Disconnect>");
        assertTrue(alice.next().indexOf("<Action>FriendLoggedOut</Action><Parameters><FriendName>carol</FriendName>") >= 0);
        // A new client logs in as carol; the carol variable still holds the client that logged
        // out.
        login("carol");
        alice.send("AddFriend", "<FriendName>carol</FriendName>");
        assertTrue(alice.next().indexOf("<Action>FriendLoggedIn</Action><Parameters><FriendName>carol</FriendName>") >= 0);
        // Closing the client that already logged out must not produce a second FriendLoggedOut.
        carol.close();
        alice.expectNo("FriendLoggedOut", 500);
        alice.send("DeleteFriend", "<FriendName>carol</FriendName>");
        alice.send("GetFriends", "");
        // After DeleteFriend the list no longer holds carol.
        assertEquals(-1, alice.next().indexOf("<Friend>carol</Friend>"));
    }

    @Test
    public void serverTimeUserCountAndMemoryStats() throws Exception {
        Client alice = login("alice");
        long before = System.currentTimeMillis();
        alice.send("GetServerTime", "");
        // Pulls the digits out of ServerTime and compares them with local milliseconds, allowing
        // one second either way.
        long time = Long.parseLong(alice.next().replaceAll(".*<ServerTime>(\\d+)</ServerTime>.*", "$1"));
        assertTrue(time >= before - 1000 && time <= System.currentTimeMillis() + 1000);
        login("bob");
        alice.send("GetLoggedInUserCount", "");
        // Exactly two logged-in users relies on the after-hook having ended the clients of earlier
        // tests.
        assertTrue(alice.next().indexOf("<LoggedInUsers>2</LoggedInUsers>") >= 0);
        alice.send("GetMemoryStats", "");
        // Only the shape of the memory figures is checked, not their values.
        assertTrue(alice.next().matches(".*<Total>\\d+</Total><Max>\\d+</Max><Free>\\d+</Free>.*"));
    }

    @Test
    public void moderatorKicksAndBansButAnImpostorCannot() throws Exception {
        // Logging in as Mod through Login with no password gives a plain user, whose Kick is
        // refused.
        Client impostor = join("Mod", "Main");
        Client victim = join("victim", "Main");
        impostor.send("ModeratorCommand", "<MinorAction>Kick</MinorAction><UserName>victim</UserName><Reason>none</Reason>");
        assertTrue(impostor.waitFor("<Action>ERROR</Action>").indexOf("requires you to be a moderator") >= 0);
        impostor.close();
        // Gives the server time to free the name Mod before the real moderator logs in.
        Thread.sleep(300);
        Client moderator = connect();
        // The same name with the moderator password grants moderator rights.
        moderator.send("Login", "<Name>Mod</Name><Password>modpw</Password>");
        moderator.waitFor("<Result>Accepted</Result>");
        moderator.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name></Room>");
        moderator.waitFor("<Action>JoinRoom</Action>");
        moderator.send("ModeratorCommand", "<MinorAction>Kick</MinorAction><UserName>victim</UserName><Reason>rude</Reason>");
        // The kicked user gets the reason as a private message and then loses the connection.
        assertTrue(victim.waitFor("<Action>SendPrivateMessage</Action>").indexOf("Kicked victim! Reason: rude") >= 0);
        assertTrue(victim.isClosedByServer());
        Client spammer = join("spammer", "Main");
        moderator.send("ModeratorCommand", "<MinorAction>Ban</MinorAction><UserName>spammer</UserName><Reason>spam</Reason><Expires>30</Expires>");
        // Expires 30 shows up in the notice as 30 minutes.
        assertTrue(spammer.waitFor("<Action>SendPrivateMessage</Action>").indexOf("Banned 'spammer' for 30 minute(s)! Reason: spam") >= 0);
        assertTrue(spammer.isClosedByServer());
        Client again = connect();
        again.send("Login", "<Name>spammer</Name>");
        // The ban still holds for a new connection that logs in under the banned name.
        assertTrue(again.next().indexOf("You have been banned") >= 0);
        moderator.send("Logout", "<Disconnect>false</Disconnect>");
        // Logging out without disconnecting, then logging back in under another name on the same
        // socket, drops the moderator rights.
        moderator.send("Login", "<Name>plain</Name>");
        moderator.waitFor("<Action>LoginResponse</Action><Parameters><Result>Accepted");
        moderator.send("ModeratorCommand", "<MinorAction>Kick</MinorAction><UserName>nobody</UserName><Reason>none</Reason>");
        assertTrue(moderator.waitFor("<Action>ERROR</Action>").indexOf("requires you to be a moderator") >= 0);
    }

    @Test
    public void administratorLoadsAndSavesTheConfiguration() throws Exception {
        Client admin = connect();
        admin.send("AdminLogin", "<Name>Admin</Name><Password>adminpw</Password>");
        admin.next();
        // server.configuration builds a full configuration text around the accounts; the added
        // comment marks the text as this test's version.
        String saved = server.configuration(ACCOUNTS + "<!-- saved -->");
        admin.send("SaveConfiguration", "<ConfigurationData>" + saved + "</ConfigurationData>");
        admin.send("LoadConfiguration", "");
        // LoadConfiguration returns the saved text unchanged, and the file in the server directory
        // holds exactly those bytes.
        assertEquals("<XmlDoc><Action>LoadConfiguration</Action><Parameters><FileData>" + saved + "</FileData></Parameters></XmlDoc>", admin.next());
        assertEquals(saved, new String(Files.readAllBytes(new File(server.dir, "configuration.xml").toPath())));
    }

    @Test
    public void actionsRefusedWithoutLoginRoomRightsOrRoomForThem() throws Exception {
        Client stranger = connect();
        stranger.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name></Room>");
        // Room actions from a connection that never logged in are refused.
        assertTrue(stranger.next().indexOf("requires you to be logged in") >= 0);
        stranger.send("CreateRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>R2</Name><Capacity>-1</Capacity></Room>");
        assertTrue(stranger.next().indexOf("requires you to be logged in") >= 0);
        Client alice = login("alice");
        alice.send("CreateRoomVariable", "<RoomVariable><Name>x</Name><Data>1</Data></RoomVariable>");
        // Room variables need a room, and LoadConfiguration needs an administrator.
        assertTrue(alice.next().indexOf("requires you to be in a room") >= 0);
        alice.send("LoadConfiguration", "");
        assertTrue(alice.next().indexOf("requires you to be an administrator") >= 0);
        alice.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Private</Name><Password>wrong</Password></Room>");
        assertTrue(alice.next().indexOf("The room password is incorrect") >= 0);
        alice.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Private</Name><Password>pw</Password></Room>");
        alice.waitFor("<Action>JoinRoom</Action><Parameters><Result>Success</Result>");
        Client bob = login("bob");
        bob.send("JoinRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Private</Name><Password>pw</Password></Room>");
        // Private holds one user and alice is already in it, so bob is refused even with the right
        // password.
        assertTrue(bob.next().indexOf("The room is full") >= 0);
        bob.send("CreateRoom", "<Zone><Name>Lobby</Name></Zone><Room><Name>Main</Name><Capacity>-1</Capacity></Room>");
        // A room name already used in the zone cannot be created again.
        assertTrue(bob.next().indexOf("The room already exists") >= 0);
    }

    @Test
    public void aRestartThatCannotStartTheServerSaysWhy() throws Exception {
        // A separate server process, because this test makes its server restart and fail.
        ServerProcess own = new ServerProcess(ACCOUNTS);
        try {
            assertTrue(own.output(), own.start());
            // Rewrites the configuration on disk with a non-numeric MaxConnections, so only the
            // restart, which reads the file again, sees it.
            own.write("configuration.xml", own.configuration(ACCOUNTS).replace("<MaxConnections>100<", "<MaxConnections>many<"));
            Client admin = new Client(own.chatPort);
            admin.send("AdminLogin", "<Name>Admin</Name><Password>adminpw</Password>");
            admin.waitFor("<Result>Accepted</Result>");
            admin.send("RestartServer", "");
            // Allows up to 15 s for the restarting process to print why the chat server could not
            // start.
            assertTrue(own.output(), own.waitForOutput("Cannot start chat server: ", 15000));
        } finally {
            own.stop();
        }
    }

    @Test
    public void administratorRestartsTheServerAndThenShutsItDown() throws Exception {
        // Adds a Java event handler for Login to the configuration this process starts with.
        ServerProcess own = new ServerProcess(ACCOUNTS + "<EventHandlers><EventHandler><Name>Counter</Name><Type>Java</Type><Event>Login</Event>"
                + "<File>com.galvitix.electroserver.plugins.examples.UserCounterLoginHandler</File></EventHandler></EventHandlers>");
        try {
            assertTrue(own.output(), own.start());
            Client admin = new Client(own.chatPort);
            admin.send("AdminLogin", "<Name>Admin</Name><Password>adminpw</Password>");
            admin.waitFor("<Result>Accepted</Result>");
            admin.send("RestartServer", "");
            // The admin gets the shutdown broadcast before the server closes its socket.
            assertTrue(admin.waitFor("SendBroadcastMessage").indexOf("Server shut down initiated!") >= 0);
            assertTrue(admin.isClosedByServer());
            assertTrue(own.waitForOutput("Starting the server...", 15000));
            // The restart banner must follow straight after the starting line and its blank lines.
            assertTrue(own.waitForOutput("Starting the server...\n\n\n\n-=-=-=-=-=-=-=-\nStarting ElectroServer", 5000));
            // The output checks below search only from the restart's banner onward.
            int restart = own.output().lastIndexOf("Starting ElectroServer");
            assertTrue(own.waitForOutput("ElectroServer is configured and running properly", 20000));
            // Waits half a second more, so any late error after the running message reaches the
            // output.
            Thread.sleep(500);
            assertTrue(own.output().indexOf("ElectroServer is configured and running properly", restart) > 0);
            // No listen error after the restart means the chat ports were bound again.
            assertEquals(-1, own.output().indexOf("Cannot listen on address", restart));
            Client user = new Client(own.chatPort);
            user.next();
            user.send("Login", "<Name>after</Name>");
            user.waitFor("<Action>LoginResponse</Action><Parameters><Result>Accepted");
            // One Login must bring exactly one LoginResponse within 500 ms.
            user.expectNo("LoginResponse", 500);
            admin = new Client(own.chatPort);
            admin.send("AdminLogin", "<Name>Admin</Name><Password>adminpw</Password>");
            admin.waitFor("<Result>Accepted</Result>");
            admin.send("ShutDownServer", "");
            // The plain user is also told of the shutdown.
            assertTrue(user.waitFor("SendBroadcastMessage").indexOf("Server shut down initiated!") >= 0);
            // Polls 200 times at 100 ms, 20 s in all, for the process to exit.
            for (int i = 0; i < 200 && own.isAlive(); i++) {
                Thread.sleep(100);
            }
            assertFalse(own.isAlive());
        } finally {
            // Stops the process whether or not the assertions passed.
            own.stop();
        }
    }
}
