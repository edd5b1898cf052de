package com.galvitix.electroserver.transactions;

import com.galvitix.electroserver.entities.People;
import com.galvitix.electroserver.entities.Places;
import com.galvitix.electroserver.entities.User;

/**
 * Implemented by each Xml action in the protocol package. This interface
 * is a 'contract' that each action must support.
 * 
 */
public interface Transaction {

	/**
	 * Executes the specified transaction.
	 */
	public void execute(People people, Places places, User user, String messageXml);
}
