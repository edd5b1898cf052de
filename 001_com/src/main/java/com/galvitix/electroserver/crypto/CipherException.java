/*
 * Checked exception that CipherHelper throws when cipher setup or use fails.
 */
package com.galvitix.electroserver.crypto;

public class CipherException extends Exception {

	public CipherException() {
		super();
	}

	public CipherException(String s) {
		super(s);
	}
}
