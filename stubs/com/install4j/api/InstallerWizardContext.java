/*
 * Stand-in for the installer host's API (not served by any registry): what the host tells an
 * action about the installation.
 */
package com.install4j.api;

import java.io.File;

public interface InstallerWizardContext {

    File getInstallationDirectory();

    CustomScreen getCustomScreenOfClass(Class screenClass);
}
