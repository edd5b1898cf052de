package com.galvitix.electroserver.plugins.transaction;

import com.galvitix.electroserver.plugins.PluginException;

import java.util.Map;

/**
 * Base class for the transactions dispatched by a TransactionPlugin.
 * 
 */
public abstract class BaseTransaction {

    /**
     * Executes this transaction.
     * 
     * @param parameters the request parameters
     * @param plugin the plugin that dispatched the request
     * 
     * @throws PluginException if the transaction fails
     */
    public abstract void execute( final Map parameters, final TransactionPlugin plugin ) throws PluginException;
}
