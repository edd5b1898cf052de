/*
 * Echoes a transaction's Text parameter back to the executing user as a private Echoed message.
 */
package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.transaction.BaseTransaction;
import com.galvitix.electroserver.plugins.transaction.TransactionPlugin;

import java.util.HashMap;
import java.util.Map;

/** A configured transaction: answers with the Text it is given. */
public class EchoTransaction extends BaseTransaction {
    public void execute(Map parameters, TransactionPlugin plugin) {
        Map variables = new HashMap();
        // Only Text is copied, and a missing Text puts a null value under that key.
        variables.put("Text", parameters.get("Text"));
        plugin.getPluginHelper().sendPrivateMessage((String) parameters.get(AbstractPlugin.EXECUTING_USER_NAME), "Echoed", variables);
    }
}
