package org.fennonix.protoplex.api.server;

/**
 * An interface for objects that contain dynamic attributes and have a name.
 */
public interface NamedAttributable extends Attributable {
    /**
     * Retrieves the name of this objects.
     *
     * @return the current name,
     *         or <code>null</code> if no name has been assigned
     */
    public String getName();

    /**
     * Sets the name of this object.
     *
     * @param name a string that identifies this object,
     *             or null to clear the identification
     */
    public void setName(String name);
}
