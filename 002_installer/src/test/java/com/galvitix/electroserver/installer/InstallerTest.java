/*
 * Exercises the installer's two screens, its install action, GuiTester and InstallerExample in
 * real Swing windows. Screens are driven by setting their components, found with find in the order
 * they were added. next() runs on a side thread through answering, which waits for any modal
 * option pane it opens, records the message and sets the given answer on the event thread. The
 * install action runs against a temporary folder laid out with placeholder files, which are then
 * read back. InstallerExample calls System.exit, so it runs in a child JVM through this class's
 * main, and only its exit code and output are checked.
 */
package com.galvitix.electroserver.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.CustomScreen;
import com.install4j.api.InstallerWizardContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The installer's screens, action and GuiTester, shown in real windows (under Xvfb in CI).
 */
public class InstallerTest {

    /** The components of a type inside a container, in the order they were added. */
    static List find(Container container, Class type) {
        // Depth-first: a match is added before anything inside it, and Swing components are
        // Containers too, so their inner parts are searched as well.
        List found = new ArrayList();
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                found.addAll(find((Container) children[i], type));
            }
        }
        return found;
    }

    /** Runs next() on another thread; answers the dialog it opens, if any, and returns its message. */
    static String next(final CustomScreen screen, Object answer, boolean[] result) throws Exception {
        // The Callable boxes next()'s boolean so that answering can return it through result[0].
        return answering(new Callable() {
            public Object call() {
                return Boolean.valueOf(screen.next());
            }
        }, answer, result);
    }

    /**
     * Runs the call on another thread; answers the dialog it opens, if any, and returns its message.
     * A modal dialog hidden before its thread waits in its event loop never lets it go on, so the
     * answer is given only then, on the event thread.
     */
    static String answering(Callable call, final Object answer, boolean[] result) throws Exception {
        // A FutureTask lets the loop poll isDone and then fetch the return value, or have get
        // rethrow what the call threw.
        FutureTask future = new FutureTask(call);
        Thread thread = new Thread(future);
        thread.start();
        String message = null;
        while (!future.isDone()) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                // A showing dialog is answered only once the worker thread is WAITING with
                // WaitDispatchSupport, the modal loop, on its stack.
                if (windows[i] instanceof JDialog && windows[i].isShowing() && thread.getState() == Thread.State.WAITING
                        && Arrays.asList(thread.getStackTrace()).toString().contains("WaitDispatchSupport")) {
                    // The first JOptionPane in the dialog is taken as its content, and its message
                    // is read as a String.
                    final JOptionPane pane = (JOptionPane) find((Container) windows[i], JOptionPane.class).get(0);
                    message = (String) pane.getMessage();
                    // Setting the pane's value closes its dialog and becomes the choice returned
                    // to next(); invokeAndWait does this on the event thread and finishes before
                    // the next poll.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            pane.setValue(answer);
                        }
                    });
                }
            }
            // Polls every 50 ms.
            Thread.sleep(50);
        }
        // The call's result must be a Boolean; get rethrows, wrapped, any exception the call
        // threw.
        result[0] = ((Boolean) future.get()).booleanValue();
        // Null when no dialog appeared.
        return message;
    }

    @Test
    public void administratorScreenRefusesAnEmptyFieldAndPassesWhenFilledIn() throws Exception {
        AdministratorSettingsScreen screen = new AdministratorSettingsScreen();
        List fields = find(screen, JTextField.class);
        boolean[] passed = new boolean[1];
        // With all fields empty the screen shows its message; OK closes it and next() returns
        // false.
        assertEquals("All fields must be populated to continue!", next(screen, Integer.valueOf(JOptionPane.OK_OPTION), passed));
        assertFalse(passed[0]);
        ((JTextField) fields.get(1)).setText(" ");
        // A field holding only a space is still refused, so blank text counts as empty.
        assertEquals("All fields must be populated to continue!", next(screen, Integer.valueOf(JOptionPane.OK_OPTION), passed));
        assertFalse(passed[0]);
        ((JTextField) fields.get(1)).setText("secret");
        // No dialog is expected, so no answer is given.
        assertEquals(null, next(screen, null, passed));
        assertTrue(passed[0]);
    }

    @Test
    public void serverScreenAsksAboutAPortInUseAndPassesAFreeOne() throws Exception {
        ServerSettingsScreen screen = new ServerSettingsScreen();
        ((JComboBox) find(screen, JComboBox.class).get(0)).setSelectedItem("127.0.0.1");
        // Text field 1 is the chat port.
        JTextField chatPort = (JTextField) find(screen, JTextField.class).get(1);
        // Bound to port 0 on loopback, this socket keeps its port busy until closed.
        ServerSocket busy = new ServerSocket(0, -1, InetAddress.getByName("127.0.0.1"));
        chatPort.setText(Integer.toString(busy.getLocalPort()));
        boolean[] passed = new boolean[1];
        // Answering NO to the question about the busy port makes next() return false.
        String question = next(screen, Integer.valueOf(JOptionPane.NO_OPTION), passed);
        assertTrue(question, question.startsWith("The chat server IP and port settings you have chosen don't appear to be available."));
        assertFalse(passed[0]);
        busy.close();
        // Once the port is freed, next() passes with no dialog.
        assertEquals(null, next(screen, null, passed));
        assertTrue(passed[0]);
    }

    @Test
    public void installActionWritesTheEnteredValuesIntoTheInstalledFiles() throws Exception {
        final File dir = Files.createTempDirectory("install").toFile();
        // Each "Replacable ..." text marks where the action writes an entered value, and the {\}
        // in the 404 template path comes out as File.separator.
        write(new File(dir, "configuration.xml"), "<ServerSettings><ChatServer><IP>Replacable Chat Server IP</IP><Port>Replacable Chat Server Port</Port></ChatServer>"
                + "<AdminListener><Username>Replacable Admin Username</Username><Password>Replacable Admin Password</Password></AdminListener>"
                + "<WebServer><Enabled>Replacable Web Server Enabled</Enabled><IP>Replacable Web Server IP</IP><Port>Replacable Web Server Port</Port>"
                + "<Error404Template>templates{\\}404.html</Error404Template></WebServer></ServerSettings>");
        // Every example's ServerSettings.xml starts with a fixed address and port 9875, which the
        // action must replace with the chosen chat address and port.
        String[] examples = {"Flash MX/Basic Chat", "Flash MX/DatabasePlugin", "Flash MX/EmailPlugin", "Flash MX/LoadVarsExample",
                "Flash MX/SimplePlugin", "Flash MX/Tic Tac Toe", "Flash MX/whiteboard", "Flash MX 2004/Basic Chat"};
        for (int i = 0; i < examples.length; i++) {
            write(new File(dir, "Examples/" + examples[i] + "/ServerSettings.xml"), "<Server ip=\"127.0.0.1\" port=\"9875\"/>");
        }
        write(new File(dir, "Examples/TheoAvatar/config.xml"), "host=127.0.0.1:9875");
        final AdministratorSettingsScreen admin = new AdministratorSettingsScreen();
        ((JTextField) find(admin, JTextField.class).get(0)).setText("Boss");
        ((JTextField) find(admin, JTextField.class).get(1)).setText("p&ss<word>");
        final ServerSettingsScreen server = new ServerSettingsScreen();
        ((JComboBox) find(server, JComboBox.class).get(0)).setSelectedItem("10.0.0.5");
        ((JTextField) find(server, JTextField.class).get(1)).setText("9999");
        ((JCheckBox) find(server, JCheckBox.class).get(0)).setSelected(true);
        ((JComboBox) find(server, JComboBox.class).get(1)).setSelectedItem("127.0.0.2");
        // Returns the administrator screen when that class is asked for, and the server screen for
        // any other class.
        InstallerWizardContext context = new InstallerWizardContext() {
            public File getInstallationDirectory() {
                return dir;
            }

            public CustomScreen getCustomScreenOfClass(Class screenClass) {
                return screenClass == AdministratorSettingsScreen.class ? (CustomScreen) admin : server;
            }
        };
        assertTrue(new ElectroServerInstallAction().performAction(context, null));
        // The password comes out XML-escaped, Enabled follows the checkbox, and the web port is
        // 8080 though no field for it was set.
        assertEquals("<ServerSettings><ChatServer><IP>10.0.0.5</IP><Port>9999</Port></ChatServer>"
                + "<AdminListener><Username>Boss</Username><Password>p&amp;ss&lt;word&gt;</Password></AdminListener>"
                + "<WebServer><Enabled>true</Enabled><IP>127.0.0.2</IP><Port>8080</Port>"
                + "<Error404Template>templates" + File.separator + "404.html</Error404Template></WebServer></ServerSettings>", read(new File(dir, "configuration.xml")));
        for (int i = 0; i < examples.length; i++) {
            assertEquals("<Server ip=\"10.0.0.5\" port=\"9999\"/>", read(new File(dir, "Examples/" + examples[i] + "/ServerSettings.xml")));
        }
        // The host line takes the chat address and port joined by a colon.
        assertEquals("host=10.0.0.5:9999", read(new File(dir, "Examples/TheoAvatar/config.xml")));
    }

    @Test
    public void guiTesterOpensItsWindowAndReportsWhetherTheAddressAndPortAreFree() throws Exception {
        // Kept so System.out can be restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        ServerSocket busy = new ServerSocket(0, -1, InetAddress.getByName("127.0.0.1"));
        try {
            GuiTester tester = new GuiTester();
            // The last frame returned by getFrames is taken as GuiTester's window.
            Frame frame = Frame.getFrames()[Frame.getFrames().length - 1];
            assertTrue(frame.isShowing());
            ((JComboBox) find(frame, JComboBox.class).get(0)).setSelectedItem("127.0.0.1");
            // Anything printed while the window opened is discarded, so only the two checks below
            // are compared.
            printed.reset();
            ((JTextField) find(frame, JTextField.class).get(1)).setText(Integer.toString(busy.getLocalPort()));
            // Called directly, it prints Unavailable while the port is held and available once the
            // socket closes.
            tester.ipOrPortChanged();
            busy.close();
            tester.ipOrPortChanged();
            assertEquals("Unavailable\navailable\n", printed.toString().replace(System.lineSeparator(), "\n"));
            frame.dispose();
        } finally {
            System.setOut(out);
            // Closing an already closed ServerSocket again has no effect.
            busy.close();
        }
    }

    @Test
    public void installerExampleFailsOnABadPortAndEndsWhenItsWindowIsClosed() throws Exception {
        String dir = Files.createTempDirectory("install").toString();
        // The first run enters a port that is not a number and answers YES to the question; the
        // second closes the window. Both must exit 1 and print the failure line.
        String[][] runs = {{dir}, {dir, "close"}};
        for (int i = 0; i < runs.length; i++) {
            List command = new ArrayList(Arrays.asList(new String[] {"java", "-cp", System.getProperty("java.class.path"), InstallerTest.class.getName()}));
            command.addAll(Arrays.asList(runs[i]));
            Process example = new ProcessBuilder(command).redirectErrorStream(true).start();
            try {
                // Fails if the child has not ended within 30 seconds.
                assertTrue(example.waitFor(30, TimeUnit.SECONDS));
                assertEquals(1, example.exitValue());
                assertEquals("The installation failed", new String(example.getInputStream().readAllBytes()).trim());
            } finally {
                // Kills the child in case it is still running when an assertion fails.
                example.destroyForcibly();
            }
        }
    }

    /** Run on its own by the test above: InstallerExample with the chat port 98x, or its window closed. */
    public static void main(String[] args) throws Exception {
        InstallerExample.main(args);
        // InstallerExample's constructor shows its frame before main returns, and it is the only
        // frame this new JVM has made.
        JFrame frame = (JFrame) Frame.getFrames()[0];
        if (args.length > 1) {
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return;
        }
        // The first JButton under the content pane is taken as Next.
        final JButton nextButton = (JButton) find(frame.getContentPane(), JButton.class).get(0);
        ((JTextField) find(frame, JTextField.class).get(1)).setText("secret");
        // This click, on the main thread, leaves the administrator screen without a dialog.
        nextButton.doClick();
        ((JTextField) find(frame, JTextField.class).get(1)).setText("98x");
        // The second click runs on a side thread because the server screen opens a modal question
        // about the port. Once YES is given, finish's System.exit ends the JVM while answering is
        // still polling.
        answering(new Callable() {
            public Object call() {
                nextButton.doClick();
                return Boolean.TRUE;
            }
        }, Integer.valueOf(JOptionPane.YES_OPTION), new boolean[1]);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // Written and read back in the platform charset, so the round trip matches.
        Files.write(file.toPath(), text.getBytes());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
