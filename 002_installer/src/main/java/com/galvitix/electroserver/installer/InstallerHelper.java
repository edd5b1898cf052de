package com.galvitix.electroserver.installer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Address and port checks and text replacement shared by the installer screens, the install
 * action and GuiTester.
 */
public class InstallerHelper {

	/**
	 * The addresses of all network interfaces; empty if they cannot be listed.
	 */
	public static String[] getIps() {
		ArrayList ipsList = new ArrayList();
		// collect the addresses of all network interfaces
		try {
			// Addresses collected before an exception are still returned.
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements())	{
				NetworkInterface netface = (NetworkInterface)e.nextElement();
				Enumeration e2 = netface.getInetAddresses();
				while (e2.hasMoreElements()){
					InetAddress ip = (InetAddress) e2.nextElement();
					// InetAddress.toString gives "hostname/address" or "/address"; removing every
					// "/" yields the bare address only when the host name part is empty.
					ipsList.add(ip.toString().replaceAll("/", ""));
				}
			}
		} catch (Exception e) { System.out.println("e: " + e ); }
		// The result is an empty array when no address was found.
		return (String[]) ipsList.toArray(new String[0]);
	}

	/**
	 * True when a server socket can be bound to the address and port; an unknown address or a
	 * port that is not a number counts as unavailable.
	 */
	public static boolean checkIpAndPort( String ip, String port ) {
		try {
			// A port outside 0 to 65535 makes the bind throw, so it counts as unavailable. So does
			// "98x", which fails to parse.
			return checkIpAndPort( InetAddress.getByName( ip ), Integer.parseInt( port ) );
		} catch ( Exception e ) {
			return false;
		}
	}

	/**
	 * A port of 0 binds to any free port, so it always counts as available.
	 */
	public static boolean checkIpAndPort( InetAddress address, int port ) {
		boolean results = true;
		ServerSocket socket = null;
		try {
			// Binding a listening socket proves the address and port are free on this machine; a
			// backlog of -1 leaves the backlog to the default.
			socket = new ServerSocket( port, -1, address );
		} catch ( Exception e ) {
			results = false;
		} finally {
			// The socket is closed straight away so the check itself never keeps the port.
			if ( socket != null ) {
				try {
					socket.close();
				} catch ( Exception e ) {}
			}
		}
		return results;
	}

	/**
	 * Replaces every occurrence of find, taken literally, with replacement.
	 */
	public static String replace( String text, String find, String replacement ) {
		// String.replace matches literally, with no regular expressions. An empty find inserts
		// replacement before every character and at the end.
		return text.replace( find, replacement );
	}
}
