/*
 * Stand-in for the installer host's API (not served by any registry): the host's progress display.
 */
package com.install4j.api;

public interface ProgressInterface {
}
