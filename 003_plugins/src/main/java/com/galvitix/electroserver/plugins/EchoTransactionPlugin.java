package com.galvitix.electroserver.plugins;

import com.galvitix.electroserver.plugins.transaction.TransactionPlugin;

/** A TransactionPlugin as a plugin writer makes one. */
public class EchoTransactionPlugin extends TransactionPlugin {
    /**
     * Holds nothing of its own, so there is nothing to release.
     */
    public void pluginDestroy() {
    }
}
