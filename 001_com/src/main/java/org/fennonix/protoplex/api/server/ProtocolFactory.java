package org.fennonix.protoplex.api.server;

/**
 * A factory for creating instances of the <code>Protocol</code> interface.
 *
 * @see Protocol
 */
public abstract class ProtocolFactory extends GenericFactory {

    /**
     * The system property name.
     */
    private final static String SYSTEM_PROPERTY_NAME = "com.fennonix.protoplex.api.server.ProtocolFactory";

    /**
     * Default constructor.
     */
    public ProtocolFactory() {
        // Nothing to do here
    }

    /**
     * Returns the system property name used for this factory.
     *
     * @return - the name of the factory system property name
     */
    public static String getSystemPropertyName() {
        // This is the system property key that newInstance reads the implementation class name
        // from.
        return SYSTEM_PROPERTY_NAME;
    }

    /**
     * Constructs a new instance of the appropriate implementation of this
     * factory's abstract class by calling the <code>GenericFactory.newInstance(String, String)</code>
     * method, with no default class.
     *
     * @return New instance of the <code>Factory</code> implementation class
     * @throws ClassNotFoundException if no implementation class can be loaded
     */
    public static ProtocolFactory newInstance() throws ClassNotFoundException {
        // No default class is given, so the property must be set to a concrete ProtocolFactory
        // subclass. If it is unset or cannot be instantiated, ClassNotFoundException is thrown. A
        // class of another type fails the cast with ClassCastException.
        return (ProtocolFactory) GenericFactory.newInstance(getSystemPropertyName(), null);
    }

    /**
     * This abstract method must be overridden to construct and return
     * a new protocol instance.
     *
     * @return a new protocol instance
     */
    public abstract Protocol newProtocolInstance();
}
