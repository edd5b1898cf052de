package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;

/**
 * Creates a user variable: the same job as an update, which stores and announces it.
 */
public class CreateUserVariableTransaction extends UpdateUserVariableTransaction {

	/**
	 * Nothing here tells a new key from an existing one.
	 */
	public static void createUserVariable(User user, Places places, String key, String value) {
		updateUserVariable(user, places, key, value);
	}
}
