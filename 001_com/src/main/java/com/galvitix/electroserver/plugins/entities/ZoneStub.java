package com.galvitix.electroserver.plugins.entities;

import com.galvitix.electroserver.entities.Zone;

/**
 * Stub providing access to a zone without exposing mutating methods to plugin authors.
 * 
 */
public class ZoneStub {

    private String name;

    /**
     * Creates a ZoneStub by copying data from a provided Zone.
     * 
     * @param zone  the zone to stub
     */
    public ZoneStub(Zone zone) {
        super();
        // A null zone throws NullPointerException here.
        this.name = zone.getName();
    }

    /**
     * Creates a ZoneStub for a fake Zone using provided data.
     * 
     * @param name  the name of the zone
     */
    public ZoneStub(String name) {
        // The name is taken as given, with no Zone behind it, and may be null.
        this.name = name;
    }

    /**
     * Gets the name of this zone.
     * 
     * @return the name of this zone
     */
    public String getName() {
        return name;
    }
}
