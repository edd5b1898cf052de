/*
 * Tracks one user's recent messages for flood detection: the last text with a count of consecutive
 * repeats, a queue of send times, and a warning count. isFlooding tests repeats first and checks
 * the send rate only when that test passes, so a message caught as a repeat adds no timestamp.
 */
package com.galvitix.electroserver.utilities;

import java.util.LinkedList;

public class FloodingState {

    String previousMessage = null;
    private int repeats;

    private LinkedList history = new LinkedList();
    private int timesWarned;

    public boolean isFlooding(String message, int maxRepeats, int maxMessages, long interval){

        return (tooManyRepeats(message, maxRepeats) || tooFast(maxMessages, interval));

    }


    private boolean tooFast(int maxMessages, long interval){

        // Drops times older than now minus interval, then adds this one; with maxMessages 3 and
        // interval 1000, the fourth message within a second floods.
        ageHistory(history, interval);

        history.addLast(new Long(System.currentTimeMillis()));

        if(history.size() > maxMessages){

            return true;
        }else{

            return false;
        }
    }

    private boolean tooManyRepeats(String message, int maxRepeats){

        // message must not be null; with maxRepeats 2 the third identical message in a row floods.
        if(message.equals(previousMessage)) {

            repeats++;
            // Match found - user sent the same message again
            if (repeats >= maxRepeats){
                return true;
            }else{
                return false;
            }
        } else {
            // Assign new latest message and reset repeat count
            repeats = 0;
            previousMessage = message;
            return false;
        }
    }

    private void ageHistory(LinkedList history, long interval){
        long cutoff = System.currentTimeMillis() - interval;

        while(history.size() > 0){

            Long timeStamp = (Long)history.getFirst();
            if(timeStamp >= cutoff){

                return;
            }else{

                history.removeFirst();
            }
        }


    }

    public int getTimesWarnedForFlooding() {

        return timesWarned;
    }

    public void incrementTimesWarnedForFlooding()
    {
        ++timesWarned;

    }

}
