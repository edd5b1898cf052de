/*
 * Keeps the server's registry of connections: users waiting to log in, logged-in users by name,
 * moderator and administrator passwords, name and host bans, kick counts, plugin login and logout
 * events, and buddy-list mappings. A connection enters the pending set through addUser, moves into
 * the active map through loginUser, and leaves through removeUser, which first notifies watching
 * friends and runs logout events. Idle timeouts work by storing an absolute expiry time as an
 * attribute on each User. An IdleTimerTask started by setTimeoutInfo sweeps both collections and
 * disconnects users whose time has passed. The two friend maps are edited together under one
 * static lock.
 */
package com.galvitix.electroserver.entities;

import com.galvitix.electroserver.plugins.EventException;
import com.galvitix.electroserver.plugins.LogOutEventInterface;
import com.galvitix.electroserver.plugins.LoginEventInterface;
import com.galvitix.electroserver.plugins.utilities.LoginResponse;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/** A class to manage information about users.
*/
public class People {

    /**
     * Attribute key under which each User carries its MutableLong expiry time in milliseconds;
     * when the attribute is absent the user never times out.
     */
    private static final String TIMEOUT_VALUE_ATTRIBUTE = "TimeoutValue";
    /**
     * Longest gap between idle sweeps in milliseconds, so even a long timeout is checked at least
     * every ten seconds.
     */
    private static final long MAX_IDLE_SWEEPER_DELAY = 10000;
    /**
     * Shortest sweep gap: the delay before a new sweeper's first run, and the quick retry delay
     * after a sweep that found timeouts.
     */
    private static final long MIN_IDLE_SWEEPER_DELAY = 100;
    /**
     * Once a scan has collected this many timed-out users it stops, so a mass timeout is spread
     * over several runs spaced MIN_IDLE_SWEEPER_DELAY apart.
     */
    private static final long MAX_IDLE_REAPS_PER_RUN = 10;

    private Logger logger;
    /**
     * Highest size activeUsers has reached, updated on each login; it never goes down.
     */
    private int peakUserCount = 0;

    // maps username, User
    private Map activeUsers = Collections.synchronizedMap( new HashMap( ) );

    // connected, but not logged in

    private Set pendingLoginUsers = Collections.synchronizedSet( new HashSet( ) );

    // maps name, password
    private Map moderators = Collections.synchronizedMap( new HashMap( ) );

    // maps name, password
    private Map administrators = Collections.synchronizedMap( new HashMap( ) );

    // maps name, expires
    private Map bannedUsers = Collections.synchronizedMap( new HashMap( ) );

    // map remoteAddress.toString( ), remoteAddress
    private Map bannedAddresses = Collections.synchronizedMap( new HashMap( ) );

    // kicked for flooding
    // maps name, Integer
    private Map floodKickHistory = Collections.synchronizedMap( new HashMap( ) );

    // kicked for crappy language
    // maps name, Integer
    private Map languageKickHistory = Collections.synchronizedMap( new HashMap( ) );

    // all the available login events
    private List loginEvents = Collections.synchronizedList( new ArrayList( ) );

    // all the available logout events
    private List logoutEvents = Collections.synchronizedList( new ArrayList( ) );

    /**
     * Null until setTimeoutInfo is called; while null, addUser, loginUser and resetIdleTimer set
     * no expiry, so no user can time out.
     */
    private TimeoutInfo timeoutInfo = null;
    /**
     * Current sweeper; setTimeoutInfo flags the old one as cancelled and replaces it.
     */
    private IdleTimerTask idleTimerTask = null;

    // guards the friend mappings
    private static final Object FRIEND_LOCK = new Object( );

    // Friend mappings from name trying to add friend, and those being added.
    private Map friendMappingRequestee = Collections.synchronizedMap( new HashMap( ) );
    /**
     * The requestee map goes from a tracked name to the names watching it; the requestor map goes
     * from a watcher to the names it tracks. addFriend keeps the two in step.
     */
    private Map friendMappingRequestor = Collections.synchronizedMap( new HashMap( ) );


    /**
     * Only sets up logging; timeouts stay off until setTimeoutInfo is called.
     */
    public  People( String loggerName ) {
        logger = Logger.getLogger( loggerName );
        logger.fine( "People created" );
    }

    /**
     * Uses this class's fully qualified name as the logger name.
     */
    public People( ) {
        this( People.class.getName( ) );
    }

        /**
         * Records the pair in both maps under FRIEND_LOCK, then, outside the lock, tells the
         * requester at once if the tracked name is already logged in. Adding the same pair twice
         * stores it twice in both lists, so the requester then gets two notices per login.
         */
        public void addFriend(String requestingFriend, String friendToTrack) {
          //requestingFriend is trying to add friendToTrack as a friend
          synchronized (FRIEND_LOCK) {
            List listeningUsers = (List) friendMappingRequestee.get(friendToTrack);
            if (listeningUsers == null) {
              listeningUsers = new ArrayList();
              friendMappingRequestee.put(friendToTrack, listeningUsers);
            }
            listeningUsers.add(requestingFriend);

            List usersListeningTo = (List) friendMappingRequestor.get(requestingFriend);
            if (usersListeningTo == null) {
              //this user has no friends registered yet
              usersListeningTo = new ArrayList();
              friendMappingRequestor.put(requestingFriend, usersListeningTo);
            }
            usersListeningTo.add(friendToTrack);
          }

          if (isUserNameLoggedIn(friendToTrack)) {
            //Let the requesting friend know that this person is logged in.
            sendFriendLoginEvent(requestingFriend, friendToTrack);
          }
        }

        /**
         * List.remove drops one occurrence from each list; lists left empty stay in the maps.
         */
        public void deleteFriend(String requestingFriend, String friendToTrack) {
          synchronized (FRIEND_LOCK) {
            List listeningUsers = (List) friendMappingRequestee.get(friendToTrack);
            if (listeningUsers != null) {
            		listeningUsers.remove(requestingFriend);
            }

            List usersListeningTo = (List) friendMappingRequestor.get(requestingFriend);
            if (usersListeningTo != null) {
            		usersListeningTo.remove(friendToTrack);
            }
          }
        }

        /**
         * Returns a copy made under the lock, or null rather than an empty array when the user has
         * never added a friend.
         */
        public String[] getFriends( String username ) {
          String[] friends = null;
        
          synchronized (FRIEND_LOCK) {
            List usersListeningTo = (List) friendMappingRequestor.get(username);
            if (usersListeningTo != null)
              friends = (String[])usersListeningTo.toArray(new String[0]);
          }
        	
          return friends;        	
        }

        /**
         * Called on logout. Only the user's own requestor list is used to find which watcher lists
         * to edit, so entries where others track this user are left alone.
         */
        public void removeUserFromFriendsLists(String username) {
          synchronized (FRIEND_LOCK) {
            List usersListeningTo = (List) friendMappingRequestor.get(username);
            if (usersListeningTo == null) {
              return; //the user who has logged out doesn't have friends listed
            }

            //Now we have a list of buddies that the person who logged out was listening
            //to. We use this to remove the entries from other people's lists for this
            //user.
            for (int i = 0; i < usersListeningTo.size(); i++) {
              String friend = (String)usersListeningTo.get(i);
              // Example: if alice tracks bob and carol, alice is taken off bob's and carol's
              // watcher lists, and either list is removed once empty; bob's own tracking of alice
              // is untouched.
              List listeningUsers = (List) friendMappingRequestee.get(friend);
              if (listeningUsers != null) {
                listeningUsers.remove(username);
                if (listeningUsers.size() == 0) {
                  //no one is using this mapping. Go ahead and remove
                  friendMappingRequestee.remove(friend);
                }
              }
            }
            //Now, get rid of the mapping for the guy who logged out, since his mapping
            //data belongs entirely in the requestor list
            friendMappingRequestor.remove(username);
          }
        }


        /**
         * Holds FRIEND_LOCK for the whole loop so the watcher list cannot change while notices go
         * out.
         */
        public void executeFriendLoginEvent(String username) {
          synchronized (FRIEND_LOCK) {
            List listeningUsers = (List) friendMappingRequestee.get(username);
        	if (listeningUsers != null) {
        		for (int i = 0; i < listeningUsers.size(); i++) {
        			String listeningUser = (String) listeningUsers.get(i);
        			sendFriendLoginEvent(listeningUser, username);
        		}
        	}
          }
        }

        /**
         * removeUser calls this before removeUserFromFriendsLists, so watchers are told before the
         * leaving user's mappings are removed.
         */
        public void executeFriendLogoutEvent(String username) {
          synchronized (FRIEND_LOCK) {
            List listeningUsers = (List) friendMappingRequestee.get(username);
        	if (listeningUsers != null) {
        		for (int i = 0; i < listeningUsers.size(); i++) {
        			String listeningUser = (String) listeningUsers.get(i);
        			sendFriendLogoutEvent(listeningUser, username);
        		}
        	}
          }
        }

        /**
         * The watcher is looked up among logged-in users by name, and the notice XML is built by
         * XmlHelper.
         */
        private void sendFriendLoginEvent(String listeningUser, String friend) {
          String message = XmlHelper.buildFriendLoginXml(friend);
          User user = getUserByName(listeningUser);
          user.sendMessage(message);
        }

        private void sendFriendLogoutEvent( String listeningUser, String friend) {
          String message = XmlHelper.buildFriendLogoutXml(friend);
          User user = getUserByName(listeningUser);
          user.sendMessage(message);
        }

    /**
     * Starts a fresh sweeper after MIN_IDLE_SWEEPER_DELAY. The old sweeper is only flagged; it
     * stops at its next run instead of rescheduling. Expiry times already stored on users keep
     * their old values until they are next reset.
     */
    public void setTimeoutInfo( TimeoutInfo timeoutInfo ) {
        this.timeoutInfo = timeoutInfo;
        if ( idleTimerTask != null ) {
            idleTimerTask.cancel( );
        }
        idleTimerTask = new IdleTimerTask( timeoutInfo );
        timeoutInfo.schedule( idleTimerTask, MIN_IDLE_SWEEPER_DELAY );
    }

    /**
     * Counts only logged-in users; pending connections are counted by getPendingLoginCount.
     */
    public int getLoginCount( ) {
        return activeUsers.size( );
    }

    public int getPendingLoginCount( ) {
        return( pendingLoginUsers.size( ) );
    }

    /**
     * Each collection is copied to an array while its lock is held, and users are disconnected
     * from the copy, so the loop never iterates the live collection while users leave. Pending
     * users go first, then logged-in ones.
     */
    public void disconnectAllUsers( String message, Places places ) {

        User [] users;

        synchronized ( pendingLoginUsers ) {
            users = new User[ pendingLoginUsers.size( ) ];
            pendingLoginUsers.toArray( users );
        }
        disconnectUsers( users, message, places );

        synchronized ( activeUsers ) {
            users = new User[ activeUsers.size( ) ];
            activeUsers.values( ).toArray( users );
        }
        disconnectUsers( users, message, places );

    }

    /**
     * The expiry is cleared first so the sweeper will not also pick the user up; then the message
     * is sent and leaveServer is handed this registry and the places.
     */
    private void disconnectUsers( User [] users, String message, Places places ) {
        for( int i=0; i<users.length; i++ ) {
            User user = users[ i ];
            cancelTimer( user );
            user.sendMessage( message );
            user.leaveServer( this, places );
        }
    }

    /**
     * A new connection gets a deadline of now plus the no-login timeout and stays pending until
     * loginUser is called.
     */
    public void addUser( User user ) {
        logger.fine( "adding user" );
        if ( timeoutInfo != null ) {
            rescheduleTimer( user, timeoutInfo.getNoLoginTimeout( ) );
        }
        pendingLoginUsers.add( user );
    }

    /**
     * Moves the user from pending to active under name and switches its deadline to the idle
     * timeout. A second login under a taken name replaces the earlier User in the map, so the
     * earlier connection then fails isUserLoggedIn.
     */
    public void loginUser( User user, String name ) {
        logger.fine( "Logging in user: " + name );
        user.setName( name );
        pendingLoginUsers.remove( user );

        // The put and the peak update share the map's lock, so the size read matches this put;
        // with four users logged in, a fifth login makes the peak five unless it was already
        // higher.
        synchronized ( activeUsers ) {
            activeUsers.put( name, user );

            // keep track of the peek number of logins
            peakUserCount = Math.max( peakUserCount, activeUsers.size( ) );
        }

        if ( timeoutInfo != null ) {
            rescheduleTimer( user, timeoutInfo.getIdleTimeout( ) );
        }

        //The Buddy List stuff
        executeFriendLoginEvent(name);
    }

    /**
     * Friend notices and logout events run only when this User is the one registered under its
     * name. The entry is removed through values(), which matches the stored User rather than the
     * name, so a newer connection holding the same name is not matched by reference.
     */
    public void removeUser( User user ) {
        String username = user.getName( );
        logger.fine( "Logging out user: " + (username == null ? "{no name}" : username ) );

        if ( isUserLoggedIn( user ) ) {
            
            //First we want to notify everyone that he's lost connection
            executeFriendLogoutEvent( user.getName( ) );
            //Then we want to remove him from everyone's list
            removeUserFromFriendsLists( user.getName( ) );

            //Finally, we want to execute logout events
            executeLogoutEvents( user.getName( ) );
        }
        cancelTimer( user );
        activeUsers.values( ).remove( user );

        // don't bother telling 'user' what happened...
        pendingLoginUsers.remove( user );
    }

    /**
     * Checks the name only, whichever connection holds it.
     */
    public boolean isUserNameLoggedIn( String name ) {
        return( activeUsers.containsKey( name ) );
    }

    /**
     * True only for the user that its name is logged in as, not for an earlier connection that
     * logged out under that name and kept its connection.
     */
    public boolean isUserLoggedIn( User user ) {
        String name = user.getName( );
        if ( name == null ) {
            return( false );
        }
        // A reference comparison, not equals, tells apart two connections under one name.
        return( activeUsers.get( name ) == user );
    }

    /**
     * Returns null for a null name and for a name that is not logged in.
     */
    public User getUserByName( String name ) {
        if ( name == null ) {
            return( null );
        }
        return( ( User )activeUsers.get( name ) );
    }

    /**
     * Pushes the deadline to now plus the idle timeout; does nothing when timeouts are not
     * configured.
     */
    public void resetIdleTimer( User user ) {
        if ( timeoutInfo != null ) {
            rescheduleTimer( user, timeoutInfo.getIdleTimeout( ) );
        }
    }

    // removes the timeout value, so the user never times out
    private void cancelTimer( User user ) {
        user.removeAttribute( TIMEOUT_VALUE_ATTRIBUTE );
    }

    /**
     * Stores an absolute deadline: a delay of 30000 at time 1000000 gives 1030000. An existing
     * MutableLong is updated in place rather than replaced.
     */
    private void rescheduleTimer( User user, long delay ) {
        if ( delay < 1 ) {
            // 0,milliseconds or negative value:  do not time out
            cancelTimer( user );
            return;
        }

        MutableLong timeout = ( MutableLong )user.getAttribute( TIMEOUT_VALUE_ATTRIBUTE );
        long expire = System.currentTimeMillis( ) + delay;
        if ( timeout == null ) {
            user.setAttribute( TIMEOUT_VALUE_ATTRIBUTE, new MutableLong( expire ) );
        } else {
            timeout.setValue( expire );
        }
    }

    /**
     * Names are upper-cased so bans ignore case. expires is an absolute millisecond time compared
     * against currentTimeMillis.
     */
    public void banUser( String name, long expires ) {
        bannedUsers.put( name.toUpperCase( ), new Long( expires ) );
    }

    /**
     * Long.MAX_VALUE is never below the current time, so this ban never expires.
     */
    public void banUserAsName( String name ) {
        banUser( name, Long.MAX_VALUE );
    }

    /**
     * Expired bans are removed only when checked here. A ban holds while expire is at least now,
     * so a ban ending exactly now still counts.
     */
    public boolean isUserBanned( String name ) {
        Long banExpire;

        banExpire = ( Long )bannedUsers.get( name.toUpperCase( ) );

        if ( banExpire == null ) {
            return( false );
        }

        logger.fine( "user '" + name + "' was previously banned" );

        long expire = banExpire.longValue( );
        long now = System.currentTimeMillis( );

        if ( expire < now ) {
            logger.fine( "ban of '" + name + "' has expired" );
            bannedUsers.remove( name.toUpperCase( ) );
            return( false );
        }

        logger.fine( "ban of '" + name + "' is still in effect" );
        return( true );
    }

    /**
     * Addresses are keyed by the host's address without the port, so a banned host stays banned
     * from any port.
     */
    public boolean isAddressBanned( SocketAddress remoteAddress ) {
        return bannedAddresses.containsKey( Permissions.hostOf( remoteAddress ) );
    }

    /**
     * The full address, port included, is kept as the value for getBannedAddresses; banning
     * another port of the same host replaces it.
     */
    public void banAddress( SocketAddress remoteAddress ) {
        bannedAddresses.put( Permissions.hostOf( remoteAddress ), remoteAddress );
    }

    public void unBanAddress( SocketAddress remoteAddress ) {
        bannedAddresses.remove( Permissions.hostOf( remoteAddress ) );
    }

    /**
     * The copy is made under the map's own lock, which iterating a synchronized map's values
     * requires.
     */
    public SocketAddress[] getBannedAddresses( ) {
        SocketAddress[] addresses;

        synchronized ( bannedAddresses ) {
            addresses = new SocketAddress[ bannedAddresses.size( ) ];
            bannedAddresses.values( ).toArray( addresses );
        }

        return( addresses );
    }
    /**
     * Stores the password as given; adding the same name again replaces it.
     */
    public void addAdministrator( String name, String password ) {
        administrators.put( name, password );
    }

    public void removeAdministrator( String name ) {
        administrators.remove( name );
    }

    /**
     * Checks membership only; no password is involved.
     */
    public boolean isAdministrator( String name ) {
        if ( name == null ) {
            return false;
        }
        return( administrators.containsKey( name ) );
    }

    public boolean isAdministrator( User user ) {
        if ( user == null ) {
            return false;
        }
        return( isAdministrator( user.getName( ) ) );
    }

    /**
     * Null arguments give false here; checkPassword also rejects empty passwords.
     */
    public boolean isValidAdministratorLogin( String name, String password ) {
        if ( ( name == null ) || ( password == null ) ) {
            return false;
        }
        return checkPassword( administrators, password, name );
    }

    public void addModerator( String name, String password ) {
        moderators.put( name, password );
    }

    public void removeModerator( String name ) {
        moderators.remove( name );
    }

    public boolean isModerator( String name ) {
        if ( name == null ) {
            return false;
        }
        return( moderators.containsKey( name ) );
    }

    public boolean isModerator( User user ) {
        if ( user == null ) {
            return false;
        }
        return( isModerator( user.getName( ) ) );
    }

    public boolean isValidModeratorLogin( String name, String password ) {
        if ( ( name == null ) || ( password == null ) ) {
            return false;
        }
        return checkPassword( moderators, password, name );
    }

    /**
     * An empty supplied or stored password always fails, so an entry added with an empty password
     * can never log in. The comparison is exact and case-sensitive.
     */
    private boolean checkPassword( Map namePasswordMap, String password, String name ) {
        if ( ( password == null ) || ( password.length( ) == 0 ) ) {
            return( false );
        }

        String realPassword = ( String )namePasswordMap.get( name );
        if ( ( realPassword == null ) || ( realPassword.length( ) == 0 ) ) {
            return( false );
        }

        return( password.equals( realPassword ) );
    }

    /**
     * Names are used as given, with case kept, unlike the ban list.
     */
    public int getTimesKickedForFlooding( String userName ) {
        Integer count;
        count = ( Integer )floodKickHistory.get( userName );
        if ( count == null ) {
            return( 0 );
        }
        return( count.intValue( ) );
    }

    /**
     * Unknown names count as 0, so the first call stores 1.
     */
    public void incrementTimesKickedForFlooding( String userName ) {
        int count;
        count = getTimesKickedForFlooding( userName );
        floodKickHistory.put( userName, new Integer( count + 1 ) );
    }

    public int getTimesKickedForLanguage( String userName ) {
        Integer count;
        count = ( Integer )languageKickHistory.get( userName );
        if ( count == null ) {
            return( 0 );
        }
        return( count.intValue( ) );
    }

    /**
     * Same counting as the flood history, kept separately.
     */
    public void incrementTimesKickedForLanguage( String userName ) {
        int count;
        count = getTimesKickedForLanguage( userName );
        languageKickHistory.put( userName, new Integer( count + 1 ) );
    }

    /**
     * Replaces the whole set; an empty array turns login events off. Array order becomes execution
     * order.
     */
    public void registerLoginEvents( LoginEventInterface[] loginEventsToAdd ) {
        loginEvents.clear( );
        for ( int i = 0; i < loginEventsToAdd.length; ++i ) {
            LoginEventInterface loginEvent = loginEventsToAdd[ i ];
            loginEvents.add( loginEvent );
        }
    }

    /**
     * Same replace-all rule as the login events.
     */
    public void registerLogoutEvents( LogOutEventInterface[] logOutEventsToAdd ) {
        logoutEvents.clear( );
        for ( int i = 0; i < logOutEventsToAdd.length; ++i ) {
            LogOutEventInterface logoutEvent = logOutEventsToAdd[ i ];
            logoutEvents.add( logoutEvent );
        }
    }

    public boolean areLoginEventsAvailable( ) {
        return( loginEvents.size( ) > 0 );
    }

    public boolean areLogoutEventsAvailable( ) {
        return( logoutEvents.size( ) > 0 );
    }

    /**
     * Runs events in registration order and sends each response, failed or not, to the user. It
     * stops and returns false at the first refusal. Each success overwrites the user's server
     * variables, and a moderator flag is only ever turned on here. With no events it returns true.
     * An EventException from an event propagates to the caller.
     */
    public boolean executeLoginEvents( User user, String name, String password, Map eventHandlerVariables )
        throws EventException
    {
        // loop over ALL available login events
        Iterator it = loginEvents.iterator( );
        while ( it.hasNext( ) ) {
            LoginEventInterface loginEvent = ( LoginEventInterface )it.next( );
            LoginResponse response = loginEvent.login( name, password, eventHandlerVariables );
            String responseMessage = response.buildLoginResponseMessage( );
            user.sendMessage( responseMessage );
            if ( !response.isLoginSuccessful( ) ) {
                // this login event did NOT allow the user to login; don't bother
                // invoking other events and just return a failure
                return( false );
            }
            // call setter in User class to keep this user's variables
            user.setUserServerVariables( response.getUserServerVariables( ) );

            if ( response.isModerator( ) ) {
                user.setModerator( true );
            }

            // name itself stays null, so each later successful response that carries a username
            // replaces the one set before; the last non-null one wins.
            if ( name == null ) {
                String tempName = response.getUsername( );
                if ( tempName != null ) {
                    user.setName( tempName );
                }
            }
        } // end while( )
        return( true );
    }

    /**
     * A failing event is logged and the rest still run.
     */
    public void executeLogoutEvents( String userName ) {
        // loop over ALL available logout events
        Iterator it = logoutEvents.iterator( );
        while ( it.hasNext( ) ) {
            LogOutEventInterface logOutEvent = ( LogOutEventInterface )it.next( );
            try {
                logOutEvent.logOut( userName );
            }
            catch ( EventException e ) {
                logger.severe( "Exception while executing logout event! Message: " + e.getMessage( ) );
            }
        } // end while( )
    }

    /**
     * One-line counts for diagnostics.
     */
    public String toString( ) {
        return ( "peak=" + peakUserCount
                + ", active=" + activeUsers.size( )
                + ", pending=" + pendingLoginUsers.size( )
                + ", mods=" + moderators.size( )
                + ", admins=" + administrators.size( )
                + ", ban/u=" + bannedUsers.size( )
                + ", ban/ip=" + bannedAddresses.size( )
                + ", flood=" + floodKickHistory.size( )
                + ", lang=" + languageKickHistory.size( )
                + ", li/e=" + loginEvents.size( )
                + ", lo/e=" + logoutEvents.size( ) );
    }

    /**
     * Self-rescheduling sweeper. Each run scans pending then active users under their locks,
     * collects expired ones, disconnects them outside the locks, and schedules itself again
     * through timeoutInfo.
     */
    private class IdleTimerTask implements Runnable {
        private volatile boolean cancelled = false;
        private TimeoutInfo timeoutInfo;
        private String timeoutMessage;
        /**
         * Reused between runs; it is emptied as each user is disconnected.
         */
        private Set timedout = new HashSet( );
        private long maxDelay;

        public IdleTimerTask( TimeoutInfo timeoutInfo ) {
            this.timeoutInfo = timeoutInfo;
            timeoutMessage = timeoutInfo.getTimeoutMessage( );
            // Example: idle 60000 and no-login 5000 give 5000; if either timeout is 0 the minimum
            // is 0, which is raised to 100.
            maxDelay = Math.min( MAX_IDLE_SWEEPER_DELAY,
                                 Math.min( timeoutInfo.getIdleTimeout( ),
                                           timeoutInfo.getNoLoginTimeout( ) ) );
            maxDelay = Math.max( maxDelay, MIN_IDLE_SWEEPER_DELAY );
        }

        /**
         * Takes effect at the next run, which then returns without scanning or rescheduling.
         */
        public void cancel( ) {
            cancelled = true;
        }

        public void run( ) {
            if ( cancelled ) {
                return;
            }

            long now = System.currentTimeMillis( );
            long nextRun = maxDelay;

            // Pending users are scanned first; once the cap is reached there, the active scan
            // stops after its first expired user, and the rest wait for the next run.
            synchronized ( pendingLoginUsers ) {
                scanUsers( pendingLoginUsers.iterator( ), timedout, now );
            }

            synchronized ( activeUsers ) {
                scanUsers( activeUsers.values( ).iterator( ), timedout, now );
            }

            // A shorter next run lets users left over by the cap be reached about 100 ms later.
            if ( timedout.size( ) != 0 ) {
                // if we have timeouts, we'll need to come back real quick
                nextRun = MIN_IDLE_SWEEPER_DELAY;
                Iterator it = timedout.iterator( );
                while ( it.hasNext( ) ) {
                    User user = ( User )it.next( );
                    String name = ( user.getName( ) == null ? "{no login}" : user.getName( ) );

                    // The message goes out before disconnect; it.remove empties the shared set for
                    // the next run.
                    user.sendMessage( timeoutMessage );
                    user.disconnect( );
                    it.remove( );
                    logger.info( "User '" + name + "' has timed out, forced disconnect" );
                }
            }

            // Rescheduling happens every run; only the cancelled check at the top ends the chain.
            timeoutInfo.schedule( this, nextRun );
        }

        /**
         * Expired only when now is strictly past the deadline.
         */
        private boolean hasTimedOut( User user, long now ) {

            MutableLong expireTime = ( MutableLong )user.getAttribute( TIMEOUT_VALUE_ATTRIBUTE );

            if ( ( expireTime != null ) && ( now > expireTime.getValue( ) ) ) {
                // if the user does NOT have a timeout value set, then the user cannot timeout
                return( true );
            }

            return( false );
        }

        /**
         * The cap is checked against the whole set, which may already hold users from the pending
         * scan.
         */
        private void scanUsers( Iterator it, Set timedOutUsers, long now ) {
            while ( it.hasNext( ) ) {
                User user = ( User )it.next( );
                if ( hasTimedOut( user, now ) ) {
                    timedOutUsers.add( user );
                    if ( timedOutUsers.size( ) >= MAX_IDLE_REAPS_PER_RUN ) {
                        return;
                    }
                }
            }
        }
    } // end class IdleTimerTask
}
