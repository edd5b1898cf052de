package org.fennonix.protoplex.nioimpl.server;

import java.nio.channels.SelectionKey;

/**
 * Called by the Dispatcher when a registered channel is ready.
 */
interface ReadySelectionHandler {
    /**
     * readyOps holds the SelectionKey OP_ bits found ready for this key.
     */
    void handleReadySelection(SelectionKey key, int readyOps);
}
