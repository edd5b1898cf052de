/*
 * Starts and stops the chat server through a single, lazily created instance. startChatServer runs
 * a fixed sequence: it prints a banner, checks the runtime, loads configuration through the shared
 * PropertiesLoader and sets up logging. It then runs an optional update check and loads the
 * license, user lists, plugins, event handlers, filters and persistent rooms, and finally starts
 * the web server, admin listener, executor and ChatProtocol. The People and Places objects created
 * with the instance are passed by reference to the loading steps and to ChatProtocol, so they all
 * work on the same registries. stopChatServer and stopWebServer use the chatProtocol and
 * _webServer fields that a start sets.
 */
package com.galvitix.electroserver;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.galvitix.electroserver.entities.License;
import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.PolicyFile;
import com.galvitix.electroserver.entities.Version;
import com.galvitix.electroserver.monitoring.WindowsDataEngine;
import com.galvitix.electroserver.plugins.AbstractEventHandler;
import com.galvitix.electroserver.utilities.PropertiesLoader;
import com.galvitix.electroserver.utilities.StringParser;
import com.galvitix.electroserver.utilities.VerySimpleLogFormatter;
import com.galvitix.electroserver.webserver.WebServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**This is the main class for ElectroServer 3.  This class handles all aspects of the server's startup, loading and shutdown. It is a singleton and can only be accessed via a call to <b><code>ElectroServer.getInstance()</code></b>.*/
public class ElectroServer {

    /**
     * The single configuration source: startChatServer fills it with loadPropertiesFromFile first,
     * and every later setup step then queries it.
     */
    private PropertiesLoader loader = PropertiesLoader.getInstance();
    private ChatProtocol chatProtocol;
    /**
     * User and room registries shared with the loader, the event handlers and ChatProtocol;
     * stopping the server leaves them populated.
     */
    private People people = new People("ElectroServer");
    private Places places = new Places("ElectroServer");
    /**
     * Assigned only in startChatServer, so stopWebServer needs an earlier start to have an
     * instance to shut down.
     */
    private WebServer _webServer;

    //versioning info
    private int majorVersion = 3;
    /**
     * With the major and sub-minor fields, this forms the Version that is printed at startup,
     * compared by isUpdateAvailable and passed to ChatProtocol.
     */
    private int minorVersion = 7;
    private int subMinorVersion = 3;
    /**The URL where updates are checked for.*/
    public static final String UPDATE_URL = "http://vendor.example/ServerUpdate/CurrentVersion.xml";

    /*
     * Singleton code.
     */
    private static ElectroServer instance;

    /**
     * Synchronized so that two threads making the first call together cannot create two instances;
     * the empty private constructor leaves all setup to startChatServer.
     */
    public static synchronized ElectroServer getInstance() {
        if (instance == null) {
            instance = new ElectroServer();
        }
        return instance;
    }

    private ElectroServer() {
    }

    /**
     * Used by main; passing false means setup failures pause for Enter and then exit, and the
     * admin listener is started.
     */
    public void startChatServer() throws Exception {
        startChatServer(false);
    }

    /**
     * This is the method that starts the server.  No specific call is needed internally.
     */
    public void startChatServer(boolean isCommandLineRequest) throws Exception {
        Version version = new Version(majorVersion, minorVersion, subMinorVersion);

        System.err.println("-=-=-=-=-=-=-=-");
        System.err.println("Starting ElectroServer " + version);
        System.err.println("Go to http://vendor.example/ for the newest version.");

        System.err.println("-=-=-=-=-=-=-=-");
        //first we need to check if this is Java 1.4 and error if not
        if (!isAtLeastJava14()) {
            System.err.println(" ");
            System.err.println("YOU MUST USE JAVA 1.4.2 OR NEWER TO RUN ELECTROSERVER 3!");
            // Exits with status -1 before any configuration is read.
            System.exit(-1);
        }

        //get props
        Properties props = System.getProperties();

        System.err.println("\n-=-=-=-=-=-=-=-");
        System.err.println("Computer Information");
        System.err.println("\tOperating System: " + props.getProperty("os.name"));
        System.err.println("\tOperating System Architecture: " + props.getProperty("os.arch"));
        System.err.println("\tProcessors Available: " + Runtime.getRuntime().availableProcessors());

        System.err.println("\n-=-=-=-=-=-=-=-");
        System.err.println("Virtual Machine Information");
        System.err.println("\tVirtual Machine Vendor: " + props.getProperty("java.vendor"));
        System.err.println("\tVirtual Machine Version: " + props.getProperty("java.version"));

        // Stays null only if loading fails earlier, and that path never reaches ChatProtocol
        // because the catch either exits or rethrows.
        License license = null;

        // Every configuration step runs inside this try, so any failure stops startup before the
        // web server, admin listener or chat socket is opened; logging is configured before the
        // later loading steps, and people is filled with the user lists before plugins and event
        // handlers receive it.
        try {
            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Initializing PropertiesLoader");
            System.err.println("Parsing configuration XML file");
            loader.loadPropertiesFromFile();

            System.err.println("Reading required values");
            loader.loadRequiredProperties();

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Initializing Logger");
            setupLoggers(loader);

            // Only prints a notice; isUpdateAvailable catches its own failures and returns false,
            // so a failed check never aborts startup.
            if (loader.checkForUpdates()) {
                System.err.println("\n-=-=-=-=-=-=-=-");
                System.err.print("Checking vendor.example for updates to ElectroServer...");
                System.err.flush();
                if (isUpdateAvailable(UPDATE_URL, version)) {
                    System.err.println("An update is available!\nPlease visit http://vendor.example/ElectroServer for details!");
                } else {
                    System.err.println("No updates available.");
                }
            }

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Loading license file");
            license = loader.loadLicenseFile();

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Loading administrators");
            loader.loadAdministrators(people);

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Loading moderators");
            loader.loadModerators(people);

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Loading banned users");
            loader.loadBannedUsers(people);

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Loading plugins");
            loader.loadServerPlugins(people, places);

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Loading event handlers");
            AbstractEventHandler.buildAllEventHandlers(people, places);


            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Initializing language filter");
            loader.configureLanguageFilter();

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Initializing flooding filter");
            loader.configureFloodingFilter();

            System.err.println("\n-=-=-=-=-=-=-=-");
            System.err.println("Loading persistent rooms");
            loader.loadPersistentRooms(people, places);

        } catch (Exception e) {
            //if there was a major failure, don't start the server: exit, or hand the failure to the console or restart that asked
            if (!isCommandLineRequest) {
                // Interactive failure path: the message and full stack trace stay on screen until
                // Enter is pressed, and then the process exits with -1.
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                System.err.println("A severe error occured and the server is unable to start properly!");
                System.err.println("Message follows: ");
                System.err.println(e.getMessage());
                System.err.println("");
                System.err.println("Full stack trace: ");
                e.printStackTrace(System.err);
                System.err.println("");
                System.err.println("Press enter to shut ElectroServer down");
                input.readLine();
                System.exit(-1);
            }
            // Reached only for command-line requests, because System.exit does not return; the
            // caller gets the original exception and the server stays unstarted.
            throw e;
        }

        System.err.println("\n-=-=-=-=-=-=-=-");
        System.err.println("Initializing Web Server");
        _webServer = new WebServer();
        loader.configureWebServer(_webServer);
        // The WebServer object is always created, but it is started only when the configuration
        // enables it.
        if (_webServer.isEnabled()) {
            _webServer.start();
            System.err.println("Web Server started");
        }

        // Command-line requests skip the admin listener; main passes false, so a normal launch
        // opens it.
        if (!isCommandLineRequest) {
            startAdminListener();
        }

        System.err.println("\n-=-=-=-=-=-=-=-");
        System.err.println("Starting Chat Server");
        PolicyFile policyFile = new PolicyFile(loader.getParsedProperties());
        // Pooled or same-thread execution, chosen by configuration, is handed to startServer
        // together with the configured direct buffer limit.
        Executor executor = setupExecutor(loader);

        chatProtocol = new ChatProtocol(version, people, places, license, policyFile, loader);

        //start the chat server
        if (chatProtocol.startServer(executor, loader.getMaxDirectBufferSpace()) == null) {
            // A null result from startServer ends startup here, so monitoring and the debug
            // heartbeat are never started.
            System.err.println("Could not start server thread, exiting");
            return;
        }

        // Monitoring begins only once the chat server is up; stopChatServer stops it before
        // stopping the protocol.
        WindowsDataEngine.getInstance().startProcess();
        System.err.println("Chat Server Started");
        System.err.println("-=-=-=-=-=-=-=-");

        if (loader.isDebugHeartbeatEnabled()) {
            startDebugThread("ElectroServer", people, places);
            System.err.println("Debug heartbeat started");
        }

        System.err.println("\n\n-=-=-=-=-=-=-=-");
        System.err.println("ElectroServer is configured and running properly");
        System.err.println("-=-=-=-=-=-=-=-");
    }

    /**This will shut down the chat server.  This does NOT purge the people or places objects.*/
    public void stopChatServer() {
        // Only an InterruptedException from stopServer is caught and reported; people and places
        // keep their contents.
        try {
            System.err.println("Stopping chat server");
            WindowsDataEngine.getInstance().stopProcess();
            chatProtocol.stopServer();
        } catch (InterruptedException e) {
            System.err.println("Exception stopping chat server: " + e);
        }
    }

    /**This will shut down the web server.*/
    public void stopWebServer() {
        System.err.println("Stopping web server");
        _webServer.shutDown();
    }

    /**This will start up the command-line interface listener that accepts administrator so-called "slash commands."*/
    public void startAdminListener() throws IOException, ClassNotFoundException {
        System.err.println("\n-=-=-=-=-=-=-=-");
        System.err.println("Starting Command Line Listener");
        // The listener receives this instance, the configured port and credentials, and the logger
        // name.
        AdminListenerProtocol adminListener = new AdminListenerProtocol(this, new InetSocketAddress(loader.getAdminListenPort()), loader.getAdminUsername(), loader.getAdminPassword(), "ElectroServer");
        adminListener.startAdminListener();
    }

    private void setupLoggers(PropertiesLoader loader) throws IOException {
        Level loggingLevel = loader.getLoggingLevel();
        boolean logToScreen = loader.logToScreen();

        // A logger name without dots has the root logger as its parent, so the level and handlers
        // set on parent affect every logger in the JVM.
        Logger logger = Logger.getLogger("ElectroServer");
        Logger parent = logger.getParent();

        logger.setLevel(loggingLevel);
        parent.setLevel(loggingLevel);

        Handler[] handlers = parent.getHandlers();
        // Gives the root's first existing handler the plain formatter and lets it pass every
        // level, so filtering is left to the logger levels set above.
        handlers[0].setFormatter(new VerySimpleLogFormatter());
        handlers[0].setLevel(Level.ALL);

        // Rotating file log: once a file reaches the configured size, FileHandler moves on,
        // cycling through the configured number of files.
        Handler handler = new FileHandler(loader.getRootLogFile(), loader.getMaxLogFileSize(), loader.getNumberOfLogFiles());
        handler.setFormatter(new VerySimpleLogFormatter());
        handler.setLevel(Level.ALL);
        parent.addHandler(handler);

        // should the chat server log to the console?
        if (logToScreen) {
            // Records flow up to the root, reaching both its console handler and the file handler
            // added to it.
            logger.setUseParentHandlers(true);
        } else {
            // Records reach only the file handler attached directly to this logger, so none of
            // this logger's output appears on the console.
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);
        }

        System.err.println("Logging at level " + loggingLevel + ", " + (logToScreen ? "also" : "NOT") + " logging to console");
    }

    private Executor setupExecutor(PropertiesLoader loader) {
        // With pooling off, each submitted task runs on the submitting thread through
        // SynchronousExecutor.
        if (!loader.isThreadPoolEnabled()) {
            System.err.println("Thread pool disabled, running single threaded");
            return new SynchronousExecutor();
        }

        PooledExecutor pooledExecutor = new PooledExecutor();
        pooledExecutor.setMinimumPoolSize(loader.getThreadPoolMinimumSize());
        pooledExecutor.setMaximumPoolSize(loader.getThreadPoolMaximumSize());

        // A keep-alive of 0 leaves PooledExecutor's own default in place rather than setting it to
        // zero.
        if (loader.getThreadPoolKeepAlive() != 0) {
            pooledExecutor.setKeepAliveTime(loader.getThreadPoolKeepAlive());
        }

        System.err.println("Thread pool configured: min=" +
                pooledExecutor.getMinimumPoolSize() + ", max=" +
                pooledExecutor.getMaximumPoolSize() + ", keepalive=" +
                pooledExecutor.getKeepAliveTime());

        return pooledExecutor;
    }

    /**
     * Runs each command inline and returns once it finishes; a RuntimeException thrown by the
     * command propagates to the caller.
     */
    private class SynchronousExecutor implements Executor {
        public void execute(Runnable command) throws InterruptedException {
            command.run();
        }
    }

    /**Main method.*/
    public static void main(String[] args) throws Exception {
        ElectroServer es = ElectroServer.getInstance();
        es.startChatServer();
    }

    private void startDebugThread(String loggerName, People people, Places places) {
        new DebugLoggerThread(loggerName, people, places).start();
    }

    /**
     * A daemon thread, so it never keeps the JVM alive; it loops with no stop condition and dumps
     * memory and registry state once a minute.
     */
    private static class DebugLoggerThread extends Thread {
        private Logger logger;
        private People people;
        private Places places;
        private NumberFormat integerFormat;

        public DebugLoggerThread(String loggerName, People people, Places places) {
            super("Debug heartbeat");
            // Groups digits by thousands, so in a locale that uses commas 1048576 prints as
            // 1,048,576.
            integerFormat = new DecimalFormat("#,##0");
            this.people = people;
            this.places = places;
            logger = Logger.getLogger(loggerName);
            setDaemon(true);
        }

        public void run() {
            Runtime runtime = Runtime.getRuntime();

            while (true) {
                // Logged at SEVERE so that the heartbeat passes any configured level except OFF.
                logger.severe("Memory: max=" + fmt(runtime.maxMemory()) +
                        ", total=" + fmt(runtime.totalMemory()) +
                        ", free=" + fmt(runtime.freeMemory()));
                logger.severe("People: " + people.toString());
                logger.severe("Places: " + places.toString());

                try {
                    // An interrupt only cuts the current sleep short, and the loop carries on.
                    Thread.sleep(60 * 1000L);
                } catch (InterruptedException e) {
                }
            }
        }

        private String fmt(long value) {
            return integerFormat.format(value);
        }
    }

    /**Checks to make sure Java 1.4 or newer is installed.*/
    public static boolean isAtLeastJava14() {
        boolean output = true;
        try {
            // Loading java.nio.Buffer succeeds only when the runtime provides the NIO package, so
            // its presence serves as the version test.
            Class.forName("java.nio.Buffer");
        } catch (ClassNotFoundException e) {
            output = false;
        }
        return output;
    }

    /**
     * Checks URL for most recent version.
     */
    public boolean isUpdateAvailable(String urlString, Version version) {
        BufferedReader in = null;
        try {
            URL updateUrl = new URL(urlString);

            in = new BufferedReader(
                    new InputStreamReader(
                    updateUrl.openStream()));

            String line;
            // The lines are joined without separators, which still leaves the Major, Minor and Sub
            // element contents extractable.
            StringBuffer buffer = new StringBuffer();
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            String doc = buffer.toString();

            //now get numbers
            int currentMajor = version.getMajor();
            int currentMinor = version.getMinor();
            int currentSub = version.getSubMinor();

            // Non-numeric content makes parseInt throw, and the catch below turns that into a
            // false result.
            int newMajor = Integer.parseInt(StringParser.extractNodeContents(doc, "Major"));
            int newMinor = Integer.parseInt(StringParser.extractNodeContents(doc, "Minor"));
            int newSub = Integer.parseInt(StringParser.extractNodeContents(doc, "Sub"));

            // Compares major, then minor, then sub, checking the next part only when the higher
            // one is equal; with current 3.7.3, a remote 3.8.0 returns true at the minor step,
            // while 3.7.2 or 2.9.9 fall through to false.
            if (currentMajor < newMajor) {
                return true;
            } else {
                if (currentMajor == newMajor) {
                    if (currentMinor < newMinor) {
                        return true;
                    } else if (currentMinor == newMinor) {
                        if (currentSub < newSub) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            System.err.println("Unable to check for server updates!");
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    // Failures on close are ignored; the result decided above stands.
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        // Reached when the remote version is equal or older, or when any step above failed.
        return false;
    }

}
