package com.galvitix.electroserver.utilities;

/**
 *         Converts Strings to other datatypes. Primarily for internal usage but feel
 *         free to use it.
 */
public class Convertor {
    
    /**
     * Only a case-insensitive "true" yields true; null or any other text yields false.
     */
    public static boolean convertToBoolean(String boolAsString){
        return Boolean.valueOf(boolAsString).booleanValue();
    }

    /**
     * Throws NumberFormatException on null, empty or non-numeric input; no default is applied.
     */
    public static int convertToInt(String intAsString){
        return Integer.valueOf(intAsString).intValue();
    }

}
