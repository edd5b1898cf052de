/*
 * Holds a login limit capped by the license, and a ban list of hosts kept separately from the one
 * in People. Addresses are keyed by host only through hostOf, which People also uses.
 */
package com.galvitix.electroserver.entities;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Permissions {

    private License license;
    private int maxActiveLogins;
    private Map bannedAddresses = Collections.synchronizedMap( new HashMap( ) );

    /**
     * A license maximum of zero or less leaves the given limit unchanged; a configured limit of
     * 500 with a license of 100 becomes 100.
     */
    public Permissions( License license, int maxActiveLogins ) {
        this.license = license;
        this.maxActiveLogins = maxActiveLogins;

        if ( license.getMaxAllowedConnections( ) > 0 ) {
            // a zero value means "unlimited connections"
            this.maxActiveLogins = Math.min( this.maxActiveLogins, license.getMaxAllowedConnections( ) );
        }
    }

    public License getLicense( ) {
        return( license );
    }

    /**
     * Keyed by the host's address without the port, matching the ban list in People, so a banned
     * host stays banned from any port; the two lists are kept separately.
     */
    public boolean isAddressBanned( SocketAddress remoteAddress ) {
        return bannedAddresses.containsKey( hostOf( remoteAddress ) );
    }

    public void banAddress( SocketAddress remoteAddress ) {
        // The latest full address for the host is kept as the value.
        bannedAddresses.put( hostOf( remoteAddress ), remoteAddress );
    }

    public void unBanAddress( SocketAddress remoteAddress ) {
        bannedAddresses.remove( hostOf( remoteAddress ) );
    }

    /**
     * Returns the textual IP address of the host, dropping the port, so both ban lists key
     * addresses the same way.
     */
    static String hostOf( SocketAddress remoteAddress ) {
        return( ( ( InetSocketAddress )remoteAddress ).getAddress( ).getHostAddress( ) );
    }

    public SocketAddress[] getBannedAddresses( ) {
        SocketAddress[] addresses;

        // The copy is made under the map's lock, as iterating a synchronized map's values
        // requires.
        synchronized ( bannedAddresses ) {
            addresses = new SocketAddress[ bannedAddresses.size( ) ];
            bannedAddresses.values( ).toArray( addresses );
        }

        return( addresses );
    }

    public int getMaxActiveLogins( ) {
        return( this.maxActiveLogins );
    }
}
