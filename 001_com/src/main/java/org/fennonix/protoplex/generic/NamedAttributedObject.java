/*
 * Gives each subclass a changeable name, which may be null, and a map of named attributes that
 * several threads may use at once.
 */
package org.fennonix.protoplex.generic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.fennonix.protoplex.api.server.NamedAttributable;

/**
 * A name and a thread-safe map of attributes, for classes that hold one rather than extend it.
 */
public class NamedAttributedObject implements NamedAttributable {
    private String name;
    /**
     * The wrapper makes single gets, puts and removes atomic, but iterating the map still needs
     * the map's own lock.
     */
    private Map attributes = Collections.synchronizedMap(new HashMap());

    public NamedAttributedObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public void setAttribute(String attributeName, Object attribute) {
        attributes.put(attributeName, attribute);
    }

    public void removeAttribute(String attributeName) {
        attributes.remove(attributeName);
    }

    /**
     * Copies the keys while holding the map's lock, because toArray iterates and a concurrent put
     * could break the copy; the array is a snapshot.
     */
    public String[] getAttributeNames() {
        synchronized (attributes) {
            return (String[]) attributes.keySet().toArray(new String[0]);
        }
    }
}
