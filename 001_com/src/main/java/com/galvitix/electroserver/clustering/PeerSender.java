/*
 * Wraps a user name and message in PeerMessage markup and prints the result to standard output.
 */
package com.galvitix.electroserver.clustering;

public class PeerSender {

	public PeerSender() {}
	
    public void registerPeer() {
    }



    public void sendToPeers(String username, String message) {

         // Values are inserted verbatim, so sendToPeers("ann", "hi") yields
         // <PeerMessage><User>ann</User><Message>hi</Message></PeerMessage>.
         String finalMessage =
                new StringBuffer()
                    .append("<PeerMessage>")
                        .append("<User>")
                            .append(username)
                        .append("</User>")
                        .append("<Message>")
                            .append(message)
                        .append("</Message>")
                    .append("</PeerMessage>")
            .toString();

        System.out.println(finalMessage);
    }

}
