/*
 * Stand-in for the installer host's API (not served by any registry): thrown when the user cancels.
 */
package com.install4j.api;

public class UserCanceledException extends Exception {
}
