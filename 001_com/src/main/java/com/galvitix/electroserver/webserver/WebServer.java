/*
 * Serves files from a root directory over HTTP/1.0. A single thread loops: it accepts a
 * connection, reads one buffer and answers with a file, a templated directory listing or a
 * templated 404 page. A request for /startReceivingEcho instead keeps its socket open in a shared
 * list, and echoMessage, called from other threads, streams lines to every socket in that list.
 * Address, port, root directory, templates and the enabled flag must be set before start. shutDown
 * clears the flag and closes the server socket so the accept loop ends.
 */
package com.galvitix.electroserver.webserver;

import com.galvitix.electroserver.utilities.FileTools;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class WebServer extends Thread {
    private static final String LINE_SEP = "\r\n";
    private static final String HTTP_HDR = "HTTP/1.0 200 OK\r\nServer: ElectroServer WebServer\r\n";
    private static final String ERROR_HDR_404 = "HTTP/1.0 404 Not Found\r\nServer: ElectroServer WebServer\r\n";
    /**
     * Volatile because shutDown, running on another thread, clears it while the loop in runServer
     * reads it.
     */
    private volatile boolean _enabled;
    private int _port;
    private String _address;
    private String _rootDirectory;
    private String _error404;
    private String _directoryListing;
    private String _directoryListingDenied;
    private boolean _directoryListingEnabled = false;
    private ServerSocketChannel _ssc;
    /**
     * Shared by every response; sendToClient rewinds it before each write.
     */
    private ByteBuffer _staticHdr = ByteBuffer.wrap(HTTP_HDR.getBytes());
    private ByteBuffer _staticErrorHdr404 = ByteBuffer.wrap(ERROR_HDR_404.getBytes());
    private Charset utf8 = Charset.forName("UTF-8");
    private Pattern space = Pattern.compile("\\s+");
    /**
     * Scratch buffer reused to build each block of header text; its 1024-char capacity bounds what
     * can be put into it.
     */
    private CharBuffer cbtemp = CharBuffer.allocate(1024);
    /**
     * Placeholder only: sendToClient replaces its slot in the gather array with a freshly encoded
     * buffer.
     */
    private ByteBuffer dynHdr = ByteBuffer.allocate(1024);
    /**
     * Open echo sockets; the list is synchronized, and iteration holds its lock.
     */
    private List _webClients = Collections.synchronizedList(new ArrayList());

    public void run() {
        try {
            System.out.println("Attempted to start web server...");
            runServer();
        } catch (Exception e) {
            System.out.println("Fatal exception attempting to start web server! Message = " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void runServer()
            throws Exception {
        _ssc = ServerSocketChannel.open();
        // Each request gets one read into this 10240-byte buffer; bytes that the first read does
        // not return are never read.
        ByteBuffer temp = ByteBuffer.allocate(10240);
        _ssc.socket().bind(new InetSocketAddress(_address, _port));
        System.out.println("Successfully started web server on specified address and port");
        // The loop runs only if setEnabled(true) was called before the thread started; otherwise
        // the thread binds and then returns.
        while (isEnabled()) {
            SocketChannel socket = null;
            try {
                socket = _ssc.accept();
                temp.clear();
                socket.read(temp);
                temp.flip();
                CharBuffer cb = utf8.decode(temp);
                // A limit of 3 splits only the request line's first parts: "GET /a.html
                // HTTP/1.0\r\n..." gives "GET", "/a.html" and the rest. A request with no space
                // makes tokens[1] throw, and the catch below then closes the socket.
                String[] tokens = space.split(cb, 3);
                String rawFileName = tokens[1];
                if (rawFileName.equals("/startReceivingEcho")) {
                    // The connection stays open and receives the messages passed to echoMessage
                    _webClients.add(socket);
                    // Rewound because the previous response left its position at the limit.
                    _staticHdr.rewind();
                    while (socket.write(_staticHdr) != 0);
                    cbtemp.clear();
                    cbtemp.put("Content-Type: text/plain");
                    cbtemp.put(LINE_SEP);
                    cbtemp.put(LINE_SEP);
                    cbtemp.put(LINE_SEP);
                    cbtemp.flip();
                    while (socket.write(utf8.encode(cbtemp)) != 0);
                }
                else {
                    // The plus sign is turned into %2B first so that URLDecoder keeps it literal:
                    // "/a+b.txt" becomes "/a%2Bb.txt" and decodes back to "/a+b.txt" rather than
                    // "/a b.txt".
                    String fullFileName = _rootDirectory + URLDecoder.decode(rawFileName.replace("+", "%2B"), "UTF-8");
                    File file = new File(fullFileName);
                    // Checked before existence, so a decoded path whose ".." resolves outside the
                    // root gets the same 404 as a missing file.
                    if (!isInsideRoot(file)) {
                        send404(socket, rawFileName);
                    }
                    else if ((file.exists()) && (file.isDirectory())) {
                        sendDirectoryListing(socket, rawFileName, file);
                    }
                    else if (file.exists()) {
                        String contentType = URLConnection.guessContentTypeFromName(fullFileName);
                        if (contentType == null) {
                            contentType = "unknown/unknown";
                        }
                        sendToClient(_staticHdr, file, socket, contentType);
                    }
                    else {
                        send404(socket, rawFileName);
                    }
                    // Only non-echo requests are closed here; echo sockets stay open for
                    // echoMessage.
                    socket.close();
                }
            } catch (Exception e) {
                // After shutDown, the closed server socket makes accept throw; this flag check
                // keeps that expected exception out of the log.
                if (isEnabled()) {
                    System.out.println("Non-fatal exception occured while trying to service request with web server. Message = " + e.getMessage());
                    e.printStackTrace();
                }
                try {
                    if (socket != null) {
                        // Removing a non-echo socket does nothing, and this drops an echo socket
                        // whose header write failed.
                        _webClients.remove(socket);
                        socket.close();
                    }
                } catch (IOException closeFailed) {
                }
            }
        }
    }

    /**
     * Builds the page by cutting _directoryListing at markers. The
     * #BEGIN_NO_FILES#...#END_NO_FILES# block (markers of 16 and 14 chars) is taken out and kept
     * as the empty-directory text. The #BEGIN_LOOP#...#END_LOOP# block (12 and 10 chars) is then
     * repeated once per entry. Every marker must be present, or indexOf returns -1 and substring
     * throws. When listing is disabled, the _directoryListingDenied template is sent instead.
     */
    public void sendDirectoryListing(GatheringByteChannel socket, String rawDirectory, File directory)
            throws Exception {
        ByteBuffer fileData = null;
        if (isDirectoryListingEnabled()) {
            String customPage = _directoryListing.replace("#DIRECTORY#", directory.getName());
            int noFilesBeginingPosition = customPage.indexOf("#BEGIN_NO_FILES#");
            int noFilesEndingPosition = customPage.indexOf("#END_NO_FILES#");
            String first = customPage.substring(0, noFilesBeginingPosition);
            String last = customPage.substring(noFilesEndingPosition + 14);
            String noFiles = customPage.substring(noFilesBeginingPosition + 16, noFilesEndingPosition);
            customPage = first + last;
            int beginingLastPosition = customPage.indexOf("#BEGIN_LOOP#");
            String begining = customPage.substring(0, beginingLastPosition);
            int endingFirstPosition = customPage.indexOf("#END_LOOP#");
            String ending = customPage.substring(endingFirstPosition + 10);
            String middle = customPage.substring(beginingLastPosition + 12, endingFirstPosition);
            StringBuffer customFile = new StringBuffer(begining);
            File[] fileListing = directory.listFiles();
            if (fileListing.length == 0) {
                customFile.append(noFiles);
            }
            else {
                for (int i = 0; i < fileListing.length; i++) {
                    String tempMiddle = middle.replace("#FILE_NAME#", fileListing[i].getName());

                    // A request for "/" has length 1, so its links are bare names; otherwise
                    // "/docs" gives "/docs/a.txt".
                    if (rawDirectory.length() == 1) {
                        tempMiddle = tempMiddle.replace("#FILE_LINK#", fileListing[i].getName());
                    }
                    else {
                        tempMiddle = tempMiddle.replace("#FILE_LINK#", rawDirectory + "/" + fileListing[i].getName());
                    }

                    if (!fileListing[i].isDirectory()) {
                        tempMiddle = tempMiddle.replaceAll("#FILE_SIZE#", Long.toString(fileListing[i].length()));
                    }
                    else {
                        // Directories show an HTML-escaped "<Dir>" in place of a byte count.
                        tempMiddle = tempMiddle.replaceAll("#FILE_SIZE#", "&lt;Dir&gt;");
                    }

                    tempMiddle = tempMiddle.replaceAll("#FILE_DATE_MODIFIED#", new Date(fileListing[i].lastModified()).toString());

                    customFile.append(tempMiddle);
                }
            }
            customFile.append(ending);
            fileData = ByteBuffer.wrap(customFile.toString().getBytes());
        }
        else {
            String customPage = _directoryListingDenied.replace("#DIRECTORY#", directory.getName());
            fileData = ByteBuffer.wrap(customPage.getBytes());
        }
        sendToClient(_staticHdr, fileData, socket, "text/html");
    }

    public void send404(GatheringByteChannel socket, String missingFile)
            throws Exception {
        // The requested path passes through XmlHelper.escape before it is placed in the page.
        String customPage = _error404.replace("#FILE_NAME#", XmlHelper.escape(missingFile));
        ByteBuffer fileData = ByteBuffer.wrap(customPage.getBytes());
        sendToClient(_staticErrorHdr404, fileData, socket, "text/html");
    }

    private void sendToClient(ByteBuffer header, File file, GatheringByteChannel channel, String contentType)
            throws Exception {
        ByteBuffer fileData = ByteBuffer.wrap(loadFileAsByteArray(file));
        sendToClient(_staticHdr, fileData, channel, contentType);
    }

    /**
     * Sends the status header, the computed headers and the body in one gathering write.
     * Content-Length is data.limit(), which for the wrapped arrays used here is the full byte
     * length; a 512-byte file gives "Content-Length: 512".
     */
    private void sendToClient(ByteBuffer header, ByteBuffer data, GatheringByteChannel channel, String contentType)
            throws Exception {
        ByteBuffer[] buffers = {header, dynHdr, data};

        header.rewind();
        cbtemp.clear();
        cbtemp.put("Content-Length: " + data.limit());
        cbtemp.put(LINE_SEP);
        cbtemp.put("Content-Type: ");
        cbtemp.put(contentType);
        cbtemp.put(LINE_SEP);
        cbtemp.put(LINE_SEP);
        cbtemp.flip();
        // Encoding yields a new buffer, so it takes dynHdr's slot in the array. The write loop
        // below then repeats until a call transfers no bytes.
        buffers[1] = utf8.encode(cbtemp);

        while (channel.write(buffers) != 0);
    }

    public void setError404Template(String fileName)
            throws IOException {
        // Template bytes are decoded with the platform default charset. A missing file throws
        // FileNotFoundException and leaves the previous template in place.
        _error404 = new String(loadFileAsByteArray(fileName));
    }

    public void setDirectoryListingTemplate(String fileName)
            throws IOException {
        _directoryListing = new String(loadFileAsByteArray(fileName));
    }

    public void setDirectoryListingDeniedTemplate(String fileName)
            throws IOException {
        _directoryListingDenied = new String(loadFileAsByteArray(fileName));
    }

    private byte[] loadFileAsByteArray(String fileName)
            throws IOException {
        File file = new File(fileName);
        if (file.exists()) {
            return loadFileAsByteArray(file);
        }
        throw new FileNotFoundException("The specified file, '" + fileName + "', was not found");
    }

    private byte[] loadFileAsByteArray(File file)
            throws IOException {
        return FileTools.readFile(file);
    }

    private boolean isInsideRoot(File file)
            throws IOException {
        // Both the root and the requested path are canonicalized, so ".", ".." and links are
        // resolved before they are compared.
        String root = new File(_rootDirectory + "/").getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/srv/www2" is not accepted for the
        // root "/srv/www".
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return path.equals(root) || path.startsWith(prefix);
    }

    public void shutDown() {
        setEnabled(false);
        try {
            // Closing the server socket unblocks accept in runServer, which then sees the cleared
            // flag and exits.
            _ssc.socket().close();
        } catch (Exception e) {
        }
        // Holding the list lock stops echoMessage from writing while the sockets are being closed.
        synchronized (_webClients) {
            for (int i = 0; i < _webClients.size(); i++) {
                try {
                    ((SocketChannel) _webClients.get(i)).close();
                } catch (IOException e) {
                }
            }
            _webClients.clear();
        }
    }

    public void echoMessage(String message) {
        synchronized (_webClients) {
            for (int i = 0; i < _webClients.size(); i++) {
                SocketChannel channel = (SocketChannel) _webClients.get(i);
                try {
                    if (channel.isConnected()) {
                        // The capacity is exact: "&data=" is 6 chars and the newline is 1, so "hi"
                        // needs 9 chars for "&data=hi\n".
                        CharBuffer charBuffer = CharBuffer.allocate(message.length() + 7);
                        charBuffer.put("&data=");
                        charBuffer.put(message + "\n");
                        charBuffer.flip();
                        ByteBuffer buffer = utf8.encode(charBuffer);
                        while (channel.write(buffer) != 0);
                    }
                } catch (IOException e) {
                    // the client has gone: it is dropped, and the others still get the message
                    System.out.println("IOException while trying to echo to web server");
                    e.printStackTrace();
                    // The post-decrement keeps the loop index on the element that slid into slot
                    // i.
                    _webClients.remove(i--);
                    try {
                        channel.close();
                    } catch (IOException closeFailed) {
                    }
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return getEnabled();
    }

    public boolean getEnabled() {
        return _enabled;
    }

    public void setPort(int port) {
        _port = port;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public void setRootDirectory(String rootDirectory) {
        _rootDirectory = rootDirectory;
    }

    public boolean isDirectoryListingEnabled() {
        return getDirectoryListingEnabled();
    }

    public boolean getDirectoryListingEnabled() {
        return _directoryListingEnabled;
    }

    public void setDirectoryListingEnabled(boolean directoryListingEnabled) {
        _directoryListingEnabled = directoryListingEnabled;
    }
}
