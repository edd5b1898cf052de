/*
 * Finds text in XML-like strings with plain indexOf searches: substrings between positions or
 * phrases, the first node of a name with or without its tags, a quoted attribute value, every node
 * of a name, and every position of a phrase. The string-returning lookups go through
 * extract(String,int,int), which gives null for a negative start or an end not past the start.
 */
package com.galvitix.electroserver.utilities;

import java.util.ArrayList;

public class StringParser {

    /**
     * Equal positions give null, not an empty string: extract("abc", 1, 1) is null.
     */
    public static String extract(String stringIn, int startPos, int endPos) {
        if ((startPos > -1) && (endPos > startPos)) {
            return stringIn.substring(startPos, endPos);
        } else {
            return null;
        }
    }

    public static String extract(String stringIn, String startPhrase, String endPhrase) {
        // A missing startPhrase gives null, like a missing endPhrase.
        int startIndex = stringIn.indexOf(startPhrase);
        if (startIndex == -1) {
            return null;
        }
        int startPosition = startIndex + startPhrase.length();
        // The end phrase is looked for only after the start phrase; extract("a[b]c", "[", "]")
        // gets 2 and 3 and returns "b".
        return extract(stringIn, startPosition, stringIn.indexOf(endPhrase, startPosition));
    }

    public static String extractNodeContents(String stringIn, String nodeName) {
        return extractNodeContents(stringIn, nodeName, false);
    }

    public static String extractNodeContents(String stringIn, String nodeName, boolean includeNode) {
        if (includeNode) {
            int startPosition = find(stringIn, "<"+nodeName);
            // Adding 3 plus the name length takes in the whole close tag: for x in "<x>hi</x>", 5
            // + 4 = 9 and the whole text is returned.
            int endPosition = find(stringIn, "</" + nodeName + ">") + 3 + nodeName.length();
            return extract(stringIn, startPosition, endPosition);
        } else {
            // Skips '<' and the name, then starts after the next '>', so attributes are left out;
            // "<x a=\"1\">hi</x>" gives "hi". The open tag matches by prefix, so "<xy" also
            // counts.
            int firstHit = find(stringIn, "<"+nodeName)+nodeName.length()+1;
            int startPosition = find(stringIn,">",firstHit)+1;
            return extract(stringIn, startPosition, find(stringIn, "</" + nodeName + ">"));
        }
    }

    public static String getAttributeValue(String stringIn, String nodeName, String attributeName) {
        // The +2 skips the '<' and the space; in "<a b=\"1\">" the value runs from 6 to the quote
        // at 7 and gives "1", while an empty value gives null.
        int startPosition = find(stringIn, "<" + nodeName + " ") + nodeName.length() + 2;
        int attributeStart = find(stringIn, attributeName + "=\"", startPosition);
        if (attributeStart == -1) {
            return null;
        } else {
            attributeStart = attributeStart + attributeName.length() + 2;
            int attributeEnd = find(stringIn, "\"", attributeStart);
            return extract(stringIn, attributeStart, attributeEnd);
        }
    }

    public static boolean getBooleanAttributeValue(String stringIn, String nodeName, String attributeName, boolean defaultValue) {
        // Null or empty falls back to the default; any other text gives true only for "true" in
        // any letter case, as Boolean.valueOf reads it.
        String stringValue = getAttributeValue(stringIn, nodeName, attributeName);
        if (stringValue == null || stringValue.length() == 0) {
            return defaultValue;
        } else {
            return Convertor.convertToBoolean(stringValue);
        }
    }

    public static int find(String stringIn, String phrase) {
        return stringIn.indexOf(phrase);
    }

    public static int find(String stringIn, String phrase, int startPos) {
        return stringIn.indexOf(phrase, startPos);
    }

    public static String[] getAllNodes(String stringIn, String nodeName) {
        int currentPosition = 0;
        int currentStartTag = 0;
        int currentEndTag = 0;
        int endTagLength = nodeName.length() + 3;
        ArrayList nodesList = new ArrayList();
        String[] nodes = new String[0];
        while (true) {
            currentStartTag = stringIn.indexOf("<" + nodeName, currentPosition);
            if (currentStartTag == -1) {
                break;
            }
            // The close tag is looked for from the current position, and the first one found ends
            // the node, so a nested node of the same name ends the outer one early;
            // "<i>1</i><i>2</i>" gives two entries.
            currentEndTag = stringIn.indexOf( "</"+nodeName +">",currentPosition);
            if (currentEndTag == -1) {
                break;
            }
            nodesList.add(extract(stringIn, currentStartTag, currentEndTag + endTagLength));
            currentPosition = currentEndTag + endTagLength;
        }
        nodes = (String[]) nodesList.toArray(nodes);
        return nodes;
    }

    public static ArrayList findAll(String stringIn, String phrase) {
        ArrayList positions = new ArrayList();

        int position = 0;
        // Moving on by one rather than by the phrase length reports overlapping matches: "aa" in
        // "aaa" gives 0 and 1.
        while ((position = stringIn.indexOf(phrase, position)) != -1) {
            positions.add(new Integer(position));
            // continue searching after this match
            position++;
       }
       return positions;
    }
}
