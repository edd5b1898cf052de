/*
 * Adds nothing to BaseExtensionHelper; it passes its name, people and places straight to the base
 * constructor.
 */
package com.galvitix.electroserver.plugins.utilities;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;

public class EventHelper extends BaseExtensionHelper {

    public EventHelper(String name, People people, Places places) {
        super(name, people, places);
    }

}
