package org.fennonix.protoplex.api.server;

/**
 * A factory method provider that loads the implementation class for the subclass
 * dynamically, so that the user is not required to know the specific
 * class being instantiated.
 */
public class GenericFactory {

    /**
     * Constructs a new instance of the appropriate implementation class.
     * This method utilizes the following algorithm to load the appropriate
     * implementation class:
     * <ul>
     * <li>If the specified system property name is defined, use its value as the
     * implementation class (instance returned if valid).</li>
     * <li>Otherwise, if the specified default class name is defined, use it as the
     * implementation class (instance returned if valid).</li>
     * <li>If no implementation class can be loaded, throw a
     * <code>ClassNotFoundException</code>.</li>
     * </ul>
     *
     * @param propertyName     name of the system property holding the class name
     * @param defaultClassName class name to use if the system property gives no instance
     * @return New instance of the implementation class
     * @throws ClassNotFoundException if no implementation class can be loaded
     */
    public static Object newInstance(String propertyName, String defaultClassName)
            throws ClassNotFoundException {
        // Identify the class name to be instantiated
        String className = System.getProperty(propertyName);
        // An unset property gives a null name, which instantiateClass turns into null, so the
        // default is tried next.
        Object object = instantiateClass(className);

        // Try to instantiate the default class
        if (object == null) {
            object = instantiateClass(defaultClassName);
        }

        // Return the newly created instance
        if (object == null) {
            // Reached when neither name yields an instance, including when both are null.
            throw new ClassNotFoundException("No '" + propertyName + "' implementation class found");
        }

        return object;

    }

    /**
     * Instantiates a class with the specified name. Returns <code>null</code> if an exception
     * occurs or if the className is <code>null</code>.
     *
     * @param className the class name
     * @return The newly instantiated object (or <code>null</code>).
     */
    protected static Object instantiateClass(String className) {
        if (className == null) {
            return null;
        }

        // Any Exception, whether an unknown class, no accessible no-arg constructor, or a throwing
        // constructor, yields null so the next candidate is tried. Errors such as
        // ExceptionInInitializerError are not caught and propagate.
        try {
            Class clazz = Class.forName(className);
            return clazz.newInstance();
        }
        catch (Exception e) {
            return null;
        }
    }

}
