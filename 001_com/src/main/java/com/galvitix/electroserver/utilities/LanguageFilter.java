/*
 * Screens chat text and names against two configured word lists, and escalates repeat offenders
 * from a warning to a kick to a ban, telling the caller whether to SUPPRESS or CONTINUE a message.
 * containsVulgarity upper-cases the text, then tests it raw, with HTML tags removed, and reduced
 * to letters. The full word list is used on the raw and tag-free text. The root list is used on
 * the letter-only forms, or on the raw and tag-free text when punctuation stripping is off.
 * Warning counts are kept as a user attribute and kick counts by People under the user's name. A
 * single lazily created instance holds settings that start disabled and are set through the
 * setters.
 */
package com.galvitix.electroserver.utilities;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;

/**
 * This could be most definitely improved. It may not work exactly as efficiently at it could.
 * This works on a negative logic basis which is the idea of having a list of words that you don't want
 * used. Feel free to tweak this class to use a positive logic filter where you would define which words
 * you wanted used.
 */
public class LanguageFilter {

    private static LanguageFilter _instance;

    public static final int CONTINUE = 0;
    public static final int SUPPRESS = 1;

    /**
     * Both lists must be set before any check runs, because searchString reads their length; the
     * text is upper-cased first, so entries with lower-case letters can never match.
     */
    private String[] _rootWordList;
    private String[] _wordList;


    private boolean _enabled = false;
    /**
     * When true, a warned message is also suppressed; kicks and bans always suppress.
     */
    private boolean _suppressVulgarMessages = true;
    private boolean _filterRoomNames = true;
    private boolean _filterUserNames = true;
    private boolean _stripPunctuation = true;
    private boolean _stripHtml = true;

    /**
     * A value of -1 turns off the kick step, so offenders are only warned; -1 for bans means kicks
     * never become bans.
     */
    private int _timesBeforeKick = -1;
    private int _timesBeforeBan = -1;
    /**
     * Ban length in milliseconds here, not minutes as in FloodingFilter; -1 bans permanently.
     */
    private int _banDuration = -1;

    private String _vulgarWarnMessage;
    private String _vulgarKickMessage;
    private String _vulgarBanMessage;
    /**
     * Key of the user attribute that holds the warning count as an Integer.
     */
    private static final String VULGARITY_COUNT_ATTRIBUTE = "VulgarityWarnCOuntAttribute";

    public int processMessage(People people, Places places, User user, String message, boolean isPrivateMessage) {
        if (isEnabled()) {
            boolean isVulgar = containsVulgarity(message);
            if (isVulgar) {
                // With _timesBeforeKick 3, warnings are given at counts 0, 1 and 2, and the fourth
                // vulgar message leads to a kick.
                int currentVulgarCount = getTimesWarnedForVulgarity(user);
                //if times before kick is equal to -1 or greater than vuglarcount...warn
                if ((currentVulgarCount >= _timesBeforeKick) && (_timesBeforeKick != -1)) {
                    //kick
                    String publicMessage = null;
                    String privateMessage = null;
                    int timesKicked = people.getTimesKickedForLanguage(user.getName());

                    if ((_timesBeforeBan != -1) && (timesKicked >= _timesBeforeBan)) {
                        //ban
                        if (_banDuration > -1) {
                            // Turns milliseconds into whole minutes by integer division: 300000
                            // shows 5, and 90000 shows 1.
                            publicMessage = XmlHelper.buildLanguageFilterMessage(user.getName() + " was banned for " + (_banDuration / (60 * 1000)) + " minute(s) for using vulgar/abusive language!");
                        } else {
                            publicMessage = XmlHelper.buildLanguageFilterMessage(user.getName() + " was banned for using vulgar/abusive language!");
                        }
                        privateMessage = XmlHelper.buildLanguageFilterMessage(_vulgarBanMessage);
                        // Ban expiry adds the duration in ms to the current time, and -1 bans for
                        // good; the name is upper-cased as the ban key.
                        people.banUser(user.getName().toUpperCase(), _banDuration > -1 ? _banDuration + System.currentTimeMillis() : Long.MAX_VALUE);
                    } else {
                        publicMessage = XmlHelper.buildLanguageFilterMessage(user.getName() + " was kicked for using vulgar/abusive language!");
                        privateMessage = XmlHelper.buildLanguageFilterMessage(_vulgarKickMessage);
                        // Only a kick raises the kick count; a ban leaves it as it was.
                        people.incrementTimesKickedForLanguage(user.getName());
                    }

                    // Notices are sent and the room is read before leaveServer; for a private
                    // message only the offender is told.
                    user.sendMessage(privateMessage);
                    if (!isPrivateMessage) {
                        places.sendMessageToRoom(user.getRoom(), publicMessage);
                    }



                    user.leaveServer(people, places);
                    return SUPPRESS;
                } else {
                    // The warning is sent and counted before the suppress choice, so the count
                    // rises even when the message goes through.
                    user.sendMessage(XmlHelper.buildLanguageFilterMessage(_vulgarWarnMessage));
                    incrementTimesWarnedForVulgarity(user);
                    if (_suppressVulgarMessages) {
                        return SUPPRESS;
                    } else {
                        return CONTINUE;
                    }
                }
            } else {
                return CONTINUE;
            }
        } else {
            return CONTINUE;
        }
    }


    public boolean containsVulgarity(String originalString) {
        //Attempt to bypass all the CDATA and XML stuff
        originalString = originalString.replaceAll("<!\\[CDATA\\[", " ");
        originalString = originalString.replaceAll("\\]\\]>", " ");

        // Spaces at both ends let a list entry that starts or ends with a space match a word at
        // the very start or end of the text.
        String stringToSearch = " " + originalString.toUpperCase() + " ";
        boolean isBad = false;
        //Check raw string without modification first

        isBad = searchString(_wordList, stringToSearch);
        if (isBad) {
            return true;
        }

        String noHtmlString = null;
        //check a copy stripped of HTML if enabled
        if (_stripHtml) {
            // noHtmlString stays null when _stripHtml is false; each later use of it is guarded by
            // the same flag.
            noHtmlString = stripHtml(stringToSearch);
            isBad = searchString(_wordList, noHtmlString);
            if (isBad) {
                return true;
            }
        }

        //either previously unchanged or stripped of HTML, remove punctuation if true:
        if (_stripPunctuation) {
            // The letter-only form also drops spaces, so a root word is found even when split
            // across words: "A.B C" becomes "ABC".
            String compressedString = stripPunctuation(stringToSearch);
            isBad = searchString(_rootWordList, compressedString);
            if (isBad) {
                return true;
            }

            if (_stripHtml) {
                compressedString = stripPunctuation(noHtmlString);
                isBad = searchString(_rootWordList, compressedString);
                if (isBad) {
                    return true;
                }
            }
        } else {
            // Without punctuation stripping, the root list is searched on the same raw and
            // tag-free strings as the full list.
            isBad = searchString(_rootWordList, stringToSearch);
            if (isBad) {
                return true;
            }

            if(_stripHtml){
                isBad = searchString(_rootWordList, noHtmlString);
                if (isBad) {
                    return true;
                }
            }

        }

        return false;

    
    }


    /**
     * A missing attribute means no warnings yet, which gives 0.
     */
    private int getTimesWarnedForVulgarity(User user) {
        Integer count = (Integer) user.getAttribute(VULGARITY_COUNT_ATTRIBUTE);
        if (count == null) {
            return 0;
        } else {
            return count.intValue();
        }
    }

    private void incrementTimesWarnedForVulgarity(User user) {
        user.setAttribute(VULGARITY_COUNT_ATTRIBUTE, new Integer(getTimesWarnedForVulgarity(user) + 1));
    }

    /**
     * Plain substring test that returns true at the first entry found anywhere in the text, so an
     * entry without spaces also matches inside longer words; an empty list gives false.
     */
    public boolean searchString(String[] words, String stringToSearch) {
        for (int q = 0; q < words.length; q++) {
            if (stringToSearch.indexOf(words[q]) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only characters whose value, cut to a byte, lies in A–Z, so it expects upper-cased
     * input; "A.B C!" gives "ABC".
     */
    public static String stripPunctuation(String dataIn) {
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < dataIn.length(); i++) {

            byte b = (byte) dataIn.charAt(i);

            // Check for Uppercase A-Z
            if ((b >= 'A') && (b <= 'Z')) {
                buff.append(dataIn.substring(i, i + 1));
            }
        }
        return buff.toString();
    }

    /**
     * Drops everything from each '<' through the next '>', tags included; "A<B>C" gives "AC", and
     * a '<' with no closing '>' drops the rest of the text.
     */
    public static String stripHtml(String dataIn) {
        StringBuffer buff = new StringBuffer();
        byte b;
        boolean recording = true;

        for (int i = 0; i < dataIn.length(); i++) {

            b = (byte) dataIn.charAt(i);

            // Check for BEGIN HTML TAG
            if (b == '<') {
                recording = false;
            } else if (b == '>') {
                recording = true;
            } else if (recording) {
                buff.append(dataIn.substring(i, i + 1));
            }
        }
        return buff.toString();
    }

    /**
     * Names are checked only when the filter is enabled and user-name filtering is on; otherwise
     * every name passes.
     */
    public boolean userNameContainsVulgarity(String name) {
        if (isFilteringUserNames() && isEnabled()) {
            return containsVulgarity(name);//search passed in String
        } else {
            return false;
        }
    }

    /**
     * The same check for room names, controlled by _filterRoomNames.
     */
    public boolean roomNameContainsVulgarity(String name) {
        if (isFilteringRoomNames() && isEnabled()) {
            return containsVulgarity(name);//search passed in String
        } else {
            return false;
        }
    }

    /**
     * Created on the first call; synchronized so that calls racing on first use still share one
     * instance.
     */
    public static synchronized LanguageFilter getInstance() {
        if (_instance == null) {
            _instance = new LanguageFilter();
        }
        return _instance;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    public boolean isFilteringUserNames() {
        return _filterUserNames;
    }

    public void setFilterUserNames(boolean filterUserNames) {
        this._filterUserNames = filterUserNames;
    }

    public boolean isFilteringRoomNames() {
        return _filterRoomNames;
    }

    public void setFilterRoomNames(boolean filterRoomNames) {
        this._filterRoomNames = filterRoomNames;
    }

    public boolean getSuppressVulgarMessages() {
        return _suppressVulgarMessages;
    }

    public void setSuppressVulgarMessages(boolean suppressVulgarMessages) {
        this._suppressVulgarMessages = suppressVulgarMessages;
    }

    public int getTimesBeforeKick() {
        return _timesBeforeKick;
    }

    public void setTimesBeforeKick(int timesBeforeKick) {
        this._timesBeforeKick = timesBeforeKick;
    }

    public int getTimesBeforeBan() {
        return _timesBeforeBan;
    }

    public void setTimesBeforeBan(int timesBeforeBan) {
        this._timesBeforeBan = timesBeforeBan;
    }

    public String getVulgarWarnMessage() {
        return _vulgarWarnMessage;
    }

    public void setVulgarWarnMessage(String vulgarWarnMessage) {
        this._vulgarWarnMessage = vulgarWarnMessage;
    }

    public String getVulgarKickMessage() {
        return _vulgarKickMessage;
    }

    public void setVulgarKickMessage(String vulgarKickMessage) {
        this._vulgarKickMessage = vulgarKickMessage;
    }

    public String getVulgarBanMessage() {
        return _vulgarBanMessage;
    }

    public void setVulgarBanMessage(String vulgarBanMessage) {
        this._vulgarBanMessage = vulgarBanMessage;
    }

    public void setRootWordList(String[] rootWordList) {
        _rootWordList = rootWordList;
    }

    public void setWordList(String[] wordList) {
        _wordList = wordList;

    }

    public void setBanDuration(int banDuration) {
        this._banDuration = banDuration;
    }

    public void setStripPunctuation(boolean stripPunctuation) {
        _stripPunctuation = stripPunctuation;
    }
    public void setStripHtml(boolean stripHtml) {
        _stripHtml = stripHtml;
    }

}
