package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.ElectroServer;

/**
 * This thread starts and stops the chat server. The server is a singleton so
 * it can be told to stop and start without any issues.
 * 
 */
class RestartThread extends Thread {

	/**
	 * Stops the chat and web servers, pauses four seconds, then starts the chat server again.
	 */
	public void run() {
		ElectroServer electroServer = ElectroServer.getInstance();
		electroServer.stopChatServer();
		electroServer.stopWebServer();
		System.gc();
		try {
			System.err.println("Waiting for shut down to finish...");
			// If the pause is interrupted, startup simply begins early.
			Thread.sleep(4*1000);
		} catch (InterruptedException ex) {
		}
		try {
			System.err.println("Starting the server...\n\n\n");
			electroServer.startChatServer(true);
		}
		catch (Exception ex) {
			System.err.println("Cannot start chat server: " + ex);
			ex.printStackTrace();
		}
	}
}
