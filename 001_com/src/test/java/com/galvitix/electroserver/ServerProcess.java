/*
 * Starts the server as a child JVM for tests. The constructor makes a temporary folder and writes
 * configuration.xml into it, built from fixed settings, the caller's sections and ports picked by
 * freePort. start() launches the process in that folder, copies its merged stdout and stderr into
 * a shared buffer on a daemon thread, and waits for the ready banner. waitForOutput, output and
 * isAlive read that buffer and the process, so they need start() to have run first. stop() ends
 * the process only if one was started.
 */
package com.galvitix.electroserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Runs the server as its own program, in a folder of its own holding the configuration.xml that
 * a test gives it, with this JVM's classpath.
 */
public class ServerProcess {
    /**
     * Each port was free when its probe socket closed, but nothing holds it between then and the
     * server binding it.
     */
    public final int chatPort = freePort();
    public final int adminPort = freePort();
    public final int webPort = freePort();
    public final File dir;
    /**
     * A StringBuffer because the reader thread appends while test threads search it, and its
     * methods are synchronized.
     */
    private final StringBuffer output = new StringBuffer();
    private Process process;

    /** Sections to add to the default configuration; @DIR@ stands for the server's folder. */
    public ServerProcess(String sections) throws IOException {
        dir = Files.createTempDirectory("es").toFile();
        write("configuration.xml", configuration(sections));
    }

    public String configuration(String sections) {
        // Field initialisers and the dir assignment run before the constructor calls this, so the
        // ports and folder are set. The substitution covers the caller's sections as well as the
        // fixed text.
        return ("<ServerSettings>"
                + "<ChatServer><Addresses><Address><IP>127.0.0.1</IP><Port>" + chatPort + "</Port></Address></Addresses>"
                + "<MaxConnections>100</MaxConnections><ClientInputQueueSize>10000</ClientInputQueueSize>"
                + "<ClientOutputQueueSize>100000</ClientOutputQueueSize><NoLoginTimeout>0</NoLoginTimeout>"
                + "<IdleTimeout>0</IdleTimeout><MaxDirectBufferSpace>1000000</MaxDirectBufferSpace></ChatServer>"
                + "<AdminListener><Port>" + adminPort + "</Port><Username>System</Username><Password>secret</Password></AdminListener>"
                + "<Logging><Level>INFO</Level><LogToScreen>true</LogToScreen><RootLogFile>es%g.log</RootLogFile>"
                + "<MaxFileSize>1000000</MaxFileSize><NumberOfFiles>1</NumberOfFiles></Logging>"
                + "<ThreadPool><Enabled>true</Enabled><MinimumSize>2</MinimumSize><MaximumSize>4</MaximumSize><KeepAlive>0</KeepAlive></ThreadPool>"
                + sections + "</ServerSettings>").replaceAll("@DIR@", dir.getAbsolutePath());
    }

    public void write(String name, String text) throws IOException {
        File file = new File(dir, name);
        // mkdirs lets the name include subfolders.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Starts the server and waits for its banner; false if it stopped instead. */
    public boolean start() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "com.galvitix.electroserver.ElectroServer");
        builder.directory(dir).redirectErrorStream(true);
        // The stubs folder is found from the basedir property, else the working folder, and goes
        // first on the child's PATH, so any program it looks up by name is found there before the
        // system's.
        File stubs = new File(System.getProperty("basedir", "."), "../stubs").getCanonicalFile();
        builder.environment().put("PATH", stubs + File.pathSeparator + System.getenv("PATH"));
        process = builder.start();
        // Closing the child's stdin tells it that no input will come.
        process.getOutputStream().close();
        final InputStream in = process.getInputStream();
        Thread reader = new Thread() {
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    // read returns -1 once the child's output closes, which ends the thread; an
                    // IOException also ends it silently.
                    while ((count = in.read(buffer)) > 0) {
                        output.append(new String(buffer, 0, count));
                    }
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 seconds for the banner.
        return waitForOutput("ElectroServer is configured and running properly", 30000);
    }

    public boolean waitForOutput(String text, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        // Polls every 50 ms until the text appears, the process dies or the deadline passes.
        while (output.indexOf(text) < 0 && process.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Once the process has died, the 200 ms pause lets the reader thread append the last
        // output before the final check.
        Thread.sleep(process.isAlive() ? 0 : 200);
        return output.indexOf(text) >= 0;
    }

    public String output() {
        return output.toString();
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public void stop() {
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Binding port 0 lets the OS choose a free port; the IOException is rethrown unchecked so
     * field initialisers can call this.
     */
    public static int freePort() {
        try {
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            return port;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
