/*
 * Holds a three-part version number that is fixed at construction and read through getters or as
 * text.
 */
package com.galvitix.electroserver.entities;

/**
 * The server's version number, shown as major.minor.subMinor.
 */
public class Version {
    private int major;
    private int minor;
    private int subMinor;

    public Version(int major, int minor, int subMinor) {
        this.major = major;
        this.minor = minor;
        this.subMinor = subMinor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getSubMinor() {
        return subMinor;
    }

    /**
     * Joins the parts with dots and no padding, so major 3, minor 10, subMinor 0 gives "3.10.0".
     */
    public String toString() {
        return major + "." + minor + "." + subMinor;
    }
}
