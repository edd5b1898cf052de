/*
 * Holds a license's type, connection limit, permitted addresses and expiration date, and answers
 * whether an address is allowed and whether the license has expired. The shorter constructor uses
 * a fixed far-future date; the other parses the given MM/dd/yyyy text.
 */
package com.galvitix.electroserver.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class License {
	
	public static final int DEMO = 0;
	public static final int FULL = 1;
	public static final int UNLIMITED_CONNECTIONS = Integer.MAX_VALUE;
	
	public static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	
	private int licenseType;
	private int allowedConnectionCount;
	private Set allowedIPs = new HashSet();
	private Date expirationDate;
	
	
	public License(int type, String[] ipAddresses, int allowedConnections) {
		this.licenseType = type;
		this.allowedConnectionCount = allowedConnections;
		
		for (int i=0; i<ipAddresses.length; i++) {
			String ip = ipAddresses[i];
			allowedIPs.add(ip);
		}
		
		//Just stick in a default expiration date
		try {
			this.expirationDate = FORMAT.parse("12/27/2050");
		} catch (ParseException e) {
			System.out.println("What the heck? ParseException on a hard-coded date");
			e.printStackTrace();
		}
	}
	
	public License(int type, String[] ipAddresses, int allowedConnections, String expirationDateString) {
		this.licenseType = type;
		this.allowedConnectionCount = allowedConnections;
		
		for (int i=0; i<ipAddresses.length; i++) {
			String ip = ipAddresses[i];
			allowedIPs.add(ip);
		}
		
		try {
			this.expirationDate = FORMAT.parse(expirationDateString);
		} catch (ParseException e) {
			System.out.println("What the heck? ParseException on license expiration date");
			e.printStackTrace();
			// An unparsable date becomes the current moment, so isExpired reports true from then
			// on.
			this.expirationDate = new Date();
		}
	}
	
	
	
	
	public boolean isValidIp(String address) {
		// Demo licenses accept any address; every other type needs an exact string match in the
		// set.
		if (this.licenseType == DEMO) {
			return true;
		}
		
		return allowedIPs.contains(address);
	}
	
	
	public static int getTypeFromString(String type) {
		// Any text but FULL, ignoring case, maps to DEMO, so "full" gives 1 and "trial" gives 0.
		if (type.equalsIgnoreCase("FULL")) {
			return FULL;
		}
		
		return DEMO;
	}
	
	
	
	public int getMaxAllowedConnections() {
		return this.allowedConnectionCount;
	}
	
	
	
	
	public boolean isExpired() {
		boolean results = false;
		
		Date now = new Date();
		// Parsed dates fall at midnight local time, so a license dated 12/27/2050 counts as
		// expired from the start of that day.
		if (now.compareTo(this.expirationDate) >= 0) {
			results = true;
		}
		
		return results;
	}

}
