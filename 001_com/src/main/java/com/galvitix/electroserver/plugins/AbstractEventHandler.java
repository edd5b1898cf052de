/*
 * Base class for configurable login and logout handlers, plus a static loader that builds them
 * from the server's XML settings. buildAllEventHandlers reads each EventHandler node, loads its
 * class by name, gives it its name, type, parameters and an EventHelper, calls eventInit, and
 * groups handlers by event code. After the loop the LOGIN and LOGOUT groups are cast to
 * LoginEventInterface and LogOutEventInterface arrays and registered with People. The active flag
 * is kept by BaseExtension, which defaults it to true.
 */
package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.plugins.utilities.EventHelper;
import com.galvitix.electroserver.utilities.PropertiesLoader;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractEventHandler extends BaseExtension {

    /**
     * Event codes used as map keys in buildAllEventHandlers; getEventByName maps configuration
     * text to them.
     */
    public static final int LOGIN = 0;
    public static final int LOGOUT = 1;
    
    private EventHelper _eventHelper = null;

    public AbstractEventHandler() {
    }
    
    /**
     * Initialize this event.  This method is called once when the server starts up.
     * @param parameters The parameters from the configuration file
     * @throws EventException if this class could not be started up properly
     */
    public abstract void eventInit(Map parameters) throws EventException;
    
    /**
     * This and getHandlerActive both return the same BaseExtension flag.
     */
    public boolean isHandlerActive() {
        return isExtensionActive();
    }
    
    public boolean getHandlerActive() {
        return isExtensionActive();
    }
    
    public void setHandlerActive(boolean handlerActive) {
        setExtensionActive(handlerActive);
    }

    public EventHelper getEventHelper() {
        return _eventHelper;
    }
    
    public void setEventHelper(EventHelper eventHelper) {
        _eventHelper = eventHelper;
    }
    
    /**
     * Case-insensitive, so "logout" gives 1; any other name gives -1, and a null name throws
     * NullPointerException.
     */
    public final static int getEventByName(String event) {
        if (event.equalsIgnoreCase("LOGIN")) {
            return LOGIN;
        } else if (event.equalsIgnoreCase("LOGOUT")) {
            return LOGOUT;
        } else {
            return -1;
        }
    }
    
    /**
     * One try block covers the whole method, so the first failure of any handler stops the loop.
     * Because registration comes after the loop, handlers built before the failure are not
     * registered either; the exception is only printed.
     */
    public static void buildAllEventHandlers(People people, Places places) {
        try {
            PropertiesLoader propertiesLoader = PropertiesLoader.getInstance();
            Document properties = propertiesLoader.getParsedProperties();
            Map eventsMap = new HashMap();
            // Both lists exist even with no configured handlers, so People then receives empty
            // arrays.
            eventsMap.put(new Integer(LOGIN), new ArrayList());
            eventsMap.put(new Integer(LOGOUT), new ArrayList());
            
            NodeList handlerNodeList = XPathAPI.selectNodeList(properties, "/ServerSettings/EventHandlers/EventHandler");
            for(int i=0; i<handlerNodeList.getLength(); i++) {
                Node tempNode = handlerNodeList.item(i);

                String name = XmlHelper.loadSingleNodeAsString(tempNode, "Name");
                String typeAsString = XmlHelper.loadSingleNodeAsString(tempNode, "Type");
                int type = BaseExtension.getTypeByName(typeAsString);

                String eventNameAsString = XmlHelper.loadSingleNodeAsString(tempNode, "Event");

                // if there is no event specified skip this event handler
                if (eventNameAsString != null) {
                    // An unknown event name gives -1: the handler is still built and initialized,
                    // stored under key -1 by the branch below, but never registered, since only
                    // the LOGIN and LOGOUT lists are read.
                    int event = getEventByName(eventNameAsString);
                    String file = XmlHelper.loadSingleNodeAsString(tempNode, "File");
                    Map initParameters = XmlHelper.buildParametersMap(tempNode);

                    AbstractEventHandler eventHandler = null;
                    if (type == JAVA) {
                        try {
                            // File must be a fully qualified class name whose class has a public
                            // no-argument constructor; any failure is rethrown as an
                            // EventException carrying the handler name.
                            Class tempClass = Class.forName(file);
                            eventHandler = (AbstractEventHandler)tempClass.newInstance();
                        } catch (Exception e) {
                            throw new EventException("Error instantiating instance of Java event handler '" + name + "'! Message = " + e.getMessage());
                        }
                    } else {
                        // only Java event handlers are supported
                        throw new EventException("Specified event handler type of '" + type + "' is invalid!");
                    }

                    // Name, type, parameters and helper are set before eventInit runs, so
                    // eventInit can rely on them.
                    eventHandler.setName(name);
                    eventHandler.setType(type);
                    eventHandler.setInitParameters(initParameters);
                    
                    EventHelper helper = new EventHelper(name, people, places);
                    eventHandler.setEventHelper(helper);
                    
                    // init event
                    eventHandler.eventInit(initParameters);

                    // find the list
                    ArrayList currentList = (ArrayList)eventsMap.get(new Integer(event));
                    if (currentList == null) {
                        // if it's not in the map
                        currentList = new ArrayList();
                        eventsMap.put(new Integer(event), currentList);
                    }
                    currentList.add(eventHandler);
                    System.err.println("Loaded " + eventNameAsString + " event handler: " + name);
                }
            }

            // toArray into a typed array throws ArrayStoreException if a LOGIN handler does not
            // implement LoginEventInterface; the outer catch then also prevents the logout
            // handlers from being registered.
            ArrayList loginEventsList = (ArrayList)eventsMap.get(new Integer(LOGIN));
            if (loginEventsList != null) {
                LoginEventInterface[] loginEvents =
                    (LoginEventInterface[])loginEventsList.toArray(new LoginEventInterface[] {});
                people.registerLoginEvents(loginEvents);
            }
            
            ArrayList logOutEventsList = (ArrayList)eventsMap.get(new Integer(LOGOUT));
            if (logOutEventsList != null) {
                LogOutEventInterface[] logOutEvents =
                    (LogOutEventInterface[])logOutEventsList.toArray(new LogOutEventInterface[] {});
                people.registerLogoutEvents(logOutEvents);
            }
            
        } catch (Exception e) {
            System.err.println("e = " + e);
            e.printStackTrace();
        }
    }

}
