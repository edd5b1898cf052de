/*
 * Accepts a single inbound connection on a fixed port and reads it on its own thread, printing
 * each zero-terminated message to standard output. createListener blocks until a peer connects,
 * then passes the socket's input stream to a started listener whose run does all the reading.
 */
package com.galvitix.electroserver.clustering;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PeerListener extends Thread {

    public static final int PORT = 911;
    
	private InputStream input;
    
    public PeerListener(InputStream input) {
        this.input = input;
    }

    /**
     * Blocks until a peer connects; failures such as the port being in use surface as an unchecked
     * RuntimeException.
     */
    public static PeerListener createListener() {
        PeerListener listener = null;
        try {
            ServerSocket server = new ServerSocket(PORT);
            Socket socket = server.accept();
            // one peer is taken, so the port is given back
            server.close();
            InputStream input = socket.getInputStream();
            listener = new PeerListener(input);
            listener.start();
            
        } 
        
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
       return listener;
    }



    public void run() {
        try {
            int b = 0;
            String message = new String();

            while ( ( b = input.read() ) != -1 ) {
                //a zero byte terminates a message
                if (b == 0) {
                    System.out.println(message);
                    message = new String();
                }
                else {
                    // Each byte becomes one char, so byte 65 appends 'A'.
                    message += (char) b;
                }
            }

        }
        
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            try {
                input.close();
            }
            catch (Exception e) {
            }
        }
    }
}
