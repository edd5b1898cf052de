/*
 * Writes a configuration.xml into the working folder, makes the PropertiesLoader singleton reload
 * it, and checks that a licence file of the wrong form leaves the demo connection limit and that
 * filters absent from the configuration stay off with empty word lists.
 */
package com.galvitix.electroserver.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvitix.electroserver.ServerProcess;
import com.galvitix.electroserver.entities.License;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The loader's rules, on a configuration.xml in the test's working folder.
 */
public class PropertiesLoaderTest {

    private PropertiesLoader load(String sections) throws Exception {
        // A ServerProcess is made only to build the configuration text, with its ports; the file
        // goes to the loader's path in the working folder, not to that process's folder.
        FileTools.writeFile(PropertiesLoader.CONFIGURATION_FILE, new ServerProcess(sections).configuration(sections).getBytes());
        PropertiesLoader loader = PropertiesLoader.getInstance();
        loader.loadPropertiesFromFile();
        return loader;
    }

    @Test
    public void withoutAValidLicenceTheDemoLicenceApplies() throws Exception {
        // The licence file holds plain XML claiming 1000 connections; the loader does not accept
        // it and the demo limit applies.
        FileOutputStream out = new FileOutputStream("forged.lic");
        out.write("<Type>FULL</Type><Connections>1000</Connections>".getBytes());
        out.close();
        License license = load("<License><File>forged.lic</File></License>").loadLicenseFile();
        assertEquals(PropertiesLoader.DEMO_CONNECTIONS, license.getMaxAllowedConnections());
    }

    @Test
    public void unconfiguredFiltersHaveEmptyWordListsAndStayOff() throws Exception {
        // Each load rewrites the file and reloads the shared singleton before configuring a
        // filter; with no filter sections, no words count as vulgar.
        load("").configureLanguageFilter();
        load("").configureFloodingFilter();
        assertFalse(LanguageFilter.getInstance().isEnabled());
        assertFalse(LanguageFilter.getInstance().containsVulgarity("any words at all"));
        assertFalse(FloodingFilter.getInstance().isEnabled());
    }
}
