/*
 * Checks that a ban recorded from one socket address matches the same host on any port, in both
 * Permissions and People, does not reach another host, and is lifted by an unban from yet another
 * port of that host.
 */
package com.galvitix.electroserver.entities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitix.electroserver.utilities.PropertiesLoader;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * Address bans, in Permissions and in People.
 */
public class PermissionsTest {

    @Test
    public void aBannedHostStaysBannedWhateverPortItComesFrom() throws Exception {
        Permissions permissions = new Permissions(new License(License.DEMO, new String[0], PropertiesLoader.DEMO_CONNECTIONS), 100);
        People people = new People("test");
        permissions.banAddress(new InetSocketAddress("127.0.0.1", 50000));
        people.banAddress(new InetSocketAddress("127.0.0.1", 50000));
        assertTrue(permissions.isAddressBanned(new InetSocketAddress("127.0.0.1", 50001)));
        assertTrue(people.isAddressBanned(new InetSocketAddress("127.0.0.1", 50001)));
        assertFalse(permissions.isAddressBanned(new InetSocketAddress("127.0.0.2", 50000)));
        // Port 50002 was never used to ban, yet unbanning through it clears the host, so bans are
        // kept per host, not per port.
        permissions.unBanAddress(new InetSocketAddress("127.0.0.1", 50002));
        assertFalse(permissions.isAddressBanned(new InetSocketAddress("127.0.0.1", 50000)));
    }
}
