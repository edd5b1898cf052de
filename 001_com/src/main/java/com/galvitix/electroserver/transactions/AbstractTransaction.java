package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;

import java.util.logging.Logger;

/**
 * Base of every transaction. One instance serves every request, so subclasses keep no
 * per-request state.
 */
public abstract class AbstractTransaction implements Transaction {

	/**
	 * One named logger shared by every transaction, since getLogger returns the same logger for
	 * the same name.
	 */
	protected Logger logger = Logger.getLogger("ElectroServer");

	public abstract void execute(People people, Places places, User user, String messageXml);
}
