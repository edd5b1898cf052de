/*
 * Stand-in for the installer host's API (not served by any registry): only what the project's
 * installer calls. The host runs an action after its screens; here the example driver does.
 */
package com.install4j.api;

public abstract class InstallAction {

    public abstract boolean performAction(InstallerWizardContext context, ProgressInterface progress) throws UserCanceledException;
}
