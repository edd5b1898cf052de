package com.galvitix.electroserver.plugins.transaction;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A plugin abstraction that allows for multiple actions based on the Method parameter.
 * <p>
 * Plugins of this class will receive the following configuration parameter:
 * <ul>
 * <li><b>Transactions</b> A Java xml node that provides information on the registered transactions. Each transaction specified in the node will have a name that maps to the Method parameter in the transaction request, as well as a Java class which handles that transaction. This parameter must not be <code>null</code>.
 * 
 * <pre>
 *  &lt;Transactions&gt;
 *      &lt;Transaction&gt;
 *      	&lt;Name&gt;doMethod1&lt;/Name&gt;
 *      	&lt;Class&gt;examples.transaction.SpeakTransaction&lt;/Class&gt;
 *      &lt;/Transaction&gt;
 *      &lt;Transaction&gt;
 *      	&lt;Name&gt;doMethod2&lt;/Name&gt;
 *      	&lt;Class&gt;examples.transaction.GetTimeTransaction&lt;/Class&gt;
 *      &lt;/Transaction&gt;
 *  &lt;/Transactions&gt;
 * </pre>
 * 
 * </li>
 * </ul>
 * <p>
 * Each class that TransactionPlugin uses must extend BaseTransaction.
 * 
 */
public abstract class TransactionPlugin extends AbstractPlugin {

    /**
     * Key of the configuration parameter that holds the XML node.
     */
    public static final String TRANSACTIONS = "Transactions";
    public static final String TRANSACTION_NAME = "Transaction";
    /**
     * Maps each configured Name to one shared instance, so a transaction object serves every
     * request and must not hold per-request state.
     */
    private Map _transactions = new HashMap();

    /**
     * Registers the transactions listed in the Transactions parameter.
     * 
     * @param parameters - The Properties map
     * 
     * @throws PluginException if the transactions cannot be loaded
     */
    @SuppressWarnings("unchecked")
	public void pluginInit(Map parameters) throws PluginException {
        Class classObject = null;
        BaseTransaction currentTransaction = null;
        // A missing Transactions parameter makes this null, and the XPath call below then fails,
        // becoming a PluginException.
        Node transactionsNode = (Node) parameters.get(TRANSACTIONS);

        try {
            // The path is relative to the node that was passed, so that node must contain a
            // Transactions element; when it is that element itself, nothing matches.
            NodeList transactionNodes = XPathAPI.selectNodeList(transactionsNode, "Transactions/Transaction");

            for (int i = 0; i < transactionNodes.getLength(); i++) {
                Node transaction = transactionNodes.item(i);

                String name = XmlHelper.loadSingleNodeAsString(transaction, "Name");
                String className = XmlHelper.loadSingleNodeAsString(transaction, "Class");

                // Each class must have a public no-argument constructor and must extend
                // BaseTransaction, or this step fails and init is aborted.
                classObject = Class.forName(className);
                currentTransaction = (BaseTransaction) classObject.newInstance();

                // A repeated Name replaces the earlier entry, so the last one listed wins.
                _transactions.put(name, currentTransaction);
            }
        } catch (Exception e) {
            // Any failure is wrapped with only its message, dropping the original exception and
            // its stack trace.
            throw new PluginException("Error initializing TransactionPlugin. Message = " + e.getMessage());
        }
    }

    /**
     * Dispatches a plugin request to the transaction registered under the Method parameter.
     * 
     * @param parameters Properties map of parameters that will contain both standard configured parameters for this plugin as well as the parameters that were
     * passed in via the request to this method.
     * 
     * @throws PluginException if no transaction is registered for the Method, or if the transaction fails
     * 
     * @see #pluginInit(Map)
     */
    public final void pluginRequest(Map parameters) throws PluginException {
        // A missing Method gives a null key, which finds no transaction and is reported below as
        // not registered.
        String transactionName = (String) parameters.get(METHOD);

        // get the transaction object
        BaseTransaction transaction = (BaseTransaction) _transactions.get(transactionName);

        if (transaction == null)
            throw new PluginException("Specified transaction '" + transactionName + "' is not registered!");

        // The full parameter map, with configuration and request values together, is passed on
        // along with this plugin.
        transaction.execute(parameters, this);
    }
}
