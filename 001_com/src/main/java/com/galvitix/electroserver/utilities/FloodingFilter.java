/*
 * Decides for each chat message whether its sender is flooding, and escalates from a warning to a
 * kick to a ban, returning CONTINUE or SUPPRESS to the caller. Each user's repeat and rate history
 * lives in a FloodingState stored as a user attribute and created on first use. Kick counts are
 * kept by People under the user's name. One shared instance holds the settings, which start
 * disabled and are filled in through the setters; processMessage reads them on every call. A kick
 * or ban sends a private notice and, for public messages, a room notice, then removes the user
 * with leaveServer.
 */
package com.galvitix.electroserver.utilities;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;

public class FloodingFilter {

    //Key of the user attribute holding the user's flooding state
    private static final String FLOODING_STATE_ATTRIBUTE = "FloodingStateAttribute";

    public static final int CONTINUE = 0;
    public static final int SUPPRESS = 1;

    private boolean _enabled = false;
    /**
     * Window in milliseconds and the most messages allowed in it, both passed to
     * FloodingState.isFlooding; more than _maximumMessages send times inside _interval counts as
     * flooding.
     */
    private long _interval = 0;
    private int _maximumMessages = 0;

    /**
     * Repeat limit passed to FloodingState; a repeated message floods once its repeat count
     * reaches this, so the default -1 flags the first repeat.
     */
    private int _numberOfRepeatsAllowed = -1;
    /**
     * A value of -1 turns the step off: with _timesBeforeKick at -1 a flooder is only ever warned,
     * and with _timesBeforeBan at -1 kicks never become bans.
     */
    private int _timesBeforeKick = -1;
    private int _timesBeforeBan = -1;
    /**
     * Ban length in minutes; -1 makes the ban permanent and leaves the duration out of the room
     * notice.
     */
    private int _banDuration = -1;
    private boolean _checkingPrivateMessages = false;

    private String _floodingWarnMessage;
    private String _floodingKickMessage;
    private String _floodingBanMessage;



    public int processMessage(People people, Places places, User user, String message, boolean isPrivateMessage) {

        if (isEnabled()) {

                // The state stays on the user, so repeat and rate history carry over from one
                // message to the next.
                FloodingState floodingState = getUserFloodingState(user);
                {
                    if (floodingState.isFlooding(message, _numberOfRepeatsAllowed, _maximumMessages, _interval)) {
                        //warn first, then kick, then ban
                        int timesWarned = floodingState.getTimesWarnedForFlooding();

                        //if times before kick is equal to -1 or greater than the warning count...warn
                        if ((_timesBeforeKick != -1) && (timesWarned >= _timesBeforeKick)) {
                            //kick
                            String publicMessage = null;
                            String privateMessage = null;
                            // With _timesBeforeBan 1, the first time this point is reached the
                            // user is kicked and the count rises to 1, and the next time a ban
                            // follows.
                            int timesKicked = people.getTimesKickedForFlooding(user.getName());
                            if ((_timesBeforeBan != -1) && (timesKicked >= _timesBeforeBan)) {
                                //ban
                                if (_banDuration > -1){
                                    publicMessage = XmlHelper.buildFloodingFilterMessage(user.getName()+" was banned for "+_banDuration+" minute(s) for flooding!");
                                }else{
                                    publicMessage = XmlHelper.buildFloodingFilterMessage(user.getName()+" was banned for using flooding!");
                                }
                                privateMessage = XmlHelper.buildFloodingFilterMessage(_floodingBanMessage);
                                // Duration is in minutes and turned into an absolute expiry in
                                // milliseconds; 5 gives now + 300000, and -1 a ban that never runs
                                // out. Ban keys use the upper-cased name.
                                people.banUser(user.getName().toUpperCase(), _banDuration > -1 ? _banDuration * 60000L + System.currentTimeMillis() : Long.MAX_VALUE);
                            } else {
                                publicMessage = XmlHelper.buildFloodingFilterMessage(user.getName()+" was kicked for flooding!");
                                privateMessage = XmlHelper.buildFloodingFilterMessage(_floodingKickMessage);
                                people.incrementTimesKickedForFlooding(user.getName());
                            }

                            // Both notices are sent, and user.getRoom() is read, before
                            // leaveServer runs; for a private message only the offender is told.
                            user.sendMessage(privateMessage);
                            if (!isPrivateMessage) {
                                places.sendMessageToRoom(user.getRoom(), publicMessage);
                            }

                            user.leaveServer(people, places);
                            return SUPPRESS;
                        } else {
                            // A warned message still returns CONTINUE and is delivered; only kicks
                            // and bans return SUPPRESS.
                            user.sendMessage(XmlHelper.buildFloodingFilterMessage(_floodingWarnMessage));
                            floodingState.incrementTimesWarnedForFlooding();
                            return CONTINUE;
                        }
                    } else {
                        return CONTINUE;
                    }
                }
        }else{
            return CONTINUE;
        }
    }

    /**
     * Attaches a FloodingState under FLOODING_STATE_ATTRIBUTE the first time; any other object
     * stored under that key would fail the cast.
     */
    private FloodingState getUserFloodingState(User user) {
        FloodingState floodingState = (FloodingState) user.getAttribute(FLOODING_STATE_ATTRIBUTE);
        if (floodingState == null) {
            floodingState = new FloodingState();
            user.setAttribute(FLOODING_STATE_ATTRIBUTE, floodingState);
        }
        return floodingState;
    }

    /**
     * Created eagerly at class load, so getInstance needs no locking and all its callers share one
     * set of settings.
     */
    private static FloodingFilter _instance = new FloodingFilter();

    public static FloodingFilter getInstance() {
        return _instance;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    public boolean checkingPrivateMessages() {
        return _checkingPrivateMessages;
    }

    public void setCheckingPrivateMessages(boolean checkingPrivateMessages) {
        this._checkingPrivateMessages = checkingPrivateMessages;
    }

    public int getTimesBeforeKick() {
        return _timesBeforeKick;
    }

    public void setTimesBeforeKick(int timesBeforeKick) {
        this._timesBeforeKick = timesBeforeKick;
    }

    public int getNumberOfRepeatsAllowed() {
        return _numberOfRepeatsAllowed;
    }

    public void setNumberOfRepeatsAllowed(int numberOfRepeatsAllowed) {
        this._numberOfRepeatsAllowed = numberOfRepeatsAllowed;
    }

    public int getTimesBeforeBan() {
        return _timesBeforeBan;
    }

    public void setTimesBeforeBan(int timesBeforeBan) {
        this._timesBeforeBan = timesBeforeBan;
    }

    public String getFloodingWarnMessage() {
        return _floodingWarnMessage;
    }

    public void setFloodingWarnMessage(String floodingWarnMessage) {
        this._floodingWarnMessage = floodingWarnMessage;
    }

    public String getFloodingKickMessage() {
        return _floodingKickMessage;
    }

    public void setFloodingKickMessage(String floodingKickMessage) {
        this._floodingKickMessage = floodingKickMessage;
    }

    public String getFloodingBanMessage() {
        return _floodingBanMessage;
    }

    public void setFloodingBanMessage(String floodingBanMessage) {
        this._floodingBanMessage = floodingBanMessage;
    }

    public void setBanDuration(int banDuration) {
        this._banDuration = banDuration;
    }

    public void setInterval(long interval) {
        _interval = interval;
    }

    public void setMaximumMessages(int maximumMessages) {
        _maximumMessages = maximumMessages;
    }
}
