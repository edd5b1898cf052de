/*
 * Abstract keyed object factory whose lifecycle hooks do nothing and whose validation accepts
 * every object; subclasses need only supply makeObject and may override the rest.
 */
package org.apache.commons.pool;

public abstract class BaseKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory {

    public abstract Object makeObject(Object key) throws Exception;

    public void destroyObject(Object key, Object obj) throws Exception {
    }

    public boolean validateObject(Object key, Object obj) {
        return true;
    }

    public void activateObject(Object key, Object obj) throws Exception {
    }

    public void passivateObject(Object key, Object obj) throws Exception {
    }
}
