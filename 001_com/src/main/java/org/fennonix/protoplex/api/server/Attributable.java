package org.fennonix.protoplex.api.server;

/**
 * An interface for objects that contain dynamic attributes.
 */
public interface Attributable {

    /**
     * Retrieves the value corresponding to the specified named attribute.
     *
     * @param name Name of attribute
     * @return Value associated with specified named attribute, or <code>null</code> if no such attribute exists
     */
    public Object getAttribute(String name);

    /**
     * Sets the value corresponding to the specified named attribute.
     *
     * @param name  Name of attribute to set
     * @param value Value to associate with specified named attribute
     */
    public void setAttribute(String name, Object value);

    /**
     * Removes the named attribute.
     *
     * @param name Name of attribute to remove
     */
    public void removeAttribute(String name);

    /**
     * Retrieves an array containing the name of each attribute.
     *
     * @return Array of attribute names; will be empty if no attributes exists
     */
    public String[] getAttributeNames();

}
