package com.galvitix.electroserver.plugins.dbio;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;
import com.galvitix.electroserver.plugins.utilities.PluginHelper;
import com.galvitix.electroserver.utilities.PropertiesLoader;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The DatabasePlugin uses commons-pool and commons-dbcp to create a pooling
 * database interface for ElectroServer. Pretty handy.
 */
public class DatabasePlugin extends AbstractPlugin {
    
    /**
     * The name of the parameter holding the name of the database pool.
     */
    public static final String POOL_NAME = "PoolName";
    /**
     * The name of the parameter holding the statement to execute: for a client, the name of one
     * of the pool's configured statements; for another plugin, the SQL itself.
     */
    public static final String STATEMENT = "Statement";
    /**
     * The prefix of the parameters holding the statement's values: Parameter1 for the first ?.
     */
    public static final String PARAMETER = "Parameter";
    /**
     * Constant indicating that you want to execute a SQL query
     */
    public static final int EXECUTE_QUERY = 1;
    /**
     * Constant indicating that you want to execute a UPDATE or INSERT
     */
    public static final int EXECUTE_UPDATE = 2;
    /**
     * Marks the caller. FLASH requests name a statement configured for the pool; INTEROP requests
     * from other plugins carry the SQL itself. The caller also picks XML or Map output.
     */
    private static final int FLASH = 1;
    private static final int INTEROP = 2;
    // The SQL of each configured statement, by pool name + "/" + statement name
    private Map statements = new HashMap();
    
	/**
     * Method invoked by the engine to initialize the plugin.
     *
     * @param parameters The parameters required by the initialization.
     * @throws PluginException May be thrown during initialization.
     */
    public void pluginInit(Map parameters) throws PluginException {
        
		try {
						
			// These are declared outside the pool loop, so each keeps the previous pool's value
			// unless that pool sets it. waitTime is read only when WhenExhausted is "wait", and
			// testOnIdle only when PoolCleanerTime is above -1. An unrecognized WhenExhausted
			// leaves whenExhausted as it was.
			boolean testOnIdle = false;
			byte whenExhausted = 0;
			int waitTime = -1;
			int poolCleanerTime = -1;
			
			// Each parameter key is a pool name, and its value is that pool's configuration DOM
			// node.
			Iterator entries = parameters.keySet().iterator();
			while (entries.hasNext()) {
				String poolName = (String) entries.next();
				Node configNode = (Node) parameters.get(poolName);
				
				//===============================================================
				//	Get the driver name
				//===============================================================
				String driverName = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/DriverName");

				//===============================================================
				//	Get the connection string
				//===============================================================
				String connectionString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/ConnectionString");

				//===============================================================
				//	Get the username
				//===============================================================
				String username = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/Username");

				//===============================================================
				//	Get the password
				//===============================================================
				String password = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/Password");

				//===============================================================
				//	Get the maximum number of active connections possible
				//===============================================================
				String maxActiveAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/MaxActive");
				int maxActive = PropertiesLoader.convertStringToInt(maxActiveAsString, "PoolConfiguration/MaxActive");

				//===============================================================
				//	Get the maximum number of idle connections
				//===============================================================
				String maxIdleAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/MaxIdle");
				int maxIdle = PropertiesLoader.convertStringToInt(maxIdleAsString, "PoolConfiguration/MaxIdle");

				//===============================================================
				//	Get whether to test connections on borrow or not
				//===============================================================
				String testOnBorrowAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestOnBorrow");
				boolean testOnBorrow = PropertiesLoader.convertStringToBoolean(testOnBorrowAsString, "PoolConfiguration/TestOnBorrow");

				//===============================================================
				//	Get whether to test connections on return or not
				//===============================================================
				String testOnReturnAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestOnReturn");
				boolean testOnReturn = PropertiesLoader.convertStringToBoolean(testOnReturnAsString, "PoolConfiguration/TestOnReturn");

				//===============================================================
				//	Get the test SQL string
				//===============================================================
				String testSql = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestSql");

				//===============================================================
				//	What should we do when we run out of connections?
				//===============================================================
				String whenExhaustedAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/WhenExhausted");
				if (whenExhaustedAsString.equalsIgnoreCase("grow")) {
					whenExhausted = GenericObjectPool.WHEN_EXHAUSTED_GROW;
				} else if (whenExhaustedAsString.equalsIgnoreCase("fail")) {
					whenExhausted = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
				} else if (whenExhaustedAsString.equalsIgnoreCase("wait")) {
					whenExhausted = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
					
					//===============================================================
					//	What is the maximum time to wait before we give up?
					//===============================================================
					String waitTimeAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/WaitTime");
					waitTime = PropertiesLoader.convertStringToInt(waitTimeAsString, "PoolConfiguration/WaitTime");
				}

				//===============================================================
				//	This is the time between polling cycle runs
				//===============================================================
				String poolCleanerTimeAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/PoolCleanerTime");
				poolCleanerTime = PropertiesLoader.convertStringToInt(poolCleanerTimeAsString, "PoolConfiguration/PoolCleanerTime");
				
				// testWhileIdle applies during cleaner runs, so TestOnIdle is read only when a
				// cleaner time is set.
				if (poolCleanerTime > -1) {
					//===============================================================
					//	Whether to run the test sql string against all idle connections on each polling run
					//===============================================================
					String testOnIdleAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestOnIdle");
					testOnIdle = PropertiesLoader.convertStringToBoolean(testOnIdleAsString, "PoolConfiguration/TestOnIdle");
				}

				//===============================================================
				//	Create the various inner objects required to build the pool
				//===============================================================
				GenericObjectPool.Config config = new GenericObjectPool.Config();
				config.maxActive = maxActive;
				config.maxIdle = maxIdle;
				config.testOnBorrow = testOnBorrow;
				config.testOnReturn = testOnReturn;
				config.whenExhaustedAction = whenExhausted;
				config.maxWait = waitTime;
				// PoolCleanerTime feeds timeBetweenEvictionRunsMillis, so it is in milliseconds.
				// Likewise maxWait takes WaitTime in milliseconds.
				config.timeBetweenEvictionRunsMillis = poolCleanerTime;
				config.testWhileIdle = testOnIdle;
				//===============================================================
				//	Create the connection pool
				//===============================================================
				createPool(poolName, driverName, connectionString, testSql, config, username, password);				

				//===============================================================
				//	The statements that clients may run on this pool, by name
				//===============================================================
				NodeList statementNodes = XPathAPI.selectNodeList(configNode, "PoolConfiguration/Statements/Statement");
				for (int i = 0; i < statementNodes.getLength(); i++) {
					// Keys are the pool name + "/" + the statement name, e.g. "Main/GetScores". A
					// repeated name within one pool keeps the last SQL.
					statements.put(poolName + "/" + XmlHelper.loadSingleNodeAsString(statementNodes.item(i), "Name"), XmlHelper.loadSingleNodeAsString(statementNodes.item(i), "Sql"));
				}
			}
		}
		catch (Exception e) {
			// Any failure is printed and rethrown as a PluginException. Pools created for earlier
			// keys stay registered.
			e.printStackTrace();
			throw new PluginException("Error initializing DatabasePlugin: " + e.getMessage(), e);
		}
	}
    public void pluginRequest(Map parameters) throws PluginException {
		// Only logged-in users may run statements, and the reply goes to this user alone as a
		// private message named "Results".
		String username = (String) parameters.get(EXECUTING_USER_NAME);
		if (username == null) {
			throw new PluginException("You must be logged in to use the DatabasePlugin");
		}

		String xmlOutput = (String)handleRequest(parameters, FLASH);
		
		// then we have to shoot it back!
		PluginHelper helper = getPluginHelper();
		
		String action = (String) parameters.get(METHOD);
		
		Map variables = new HashMap();
		// Only queries return rows; an update reports "n/a". Status is always "Success", because
		// every failure throws before this point.
		if (action.equals("ExecuteQuery")) {
			variables.put("Results", xmlOutput);
		} else {
			variables.put("Results", "n/a");
		}
		variables.put("Status", "Success");
		
		helper.sendPrivateMessage(username, "Results", variables);
	}

    /**
     * Executes the requested statement on behalf of another plugin.
     *
     * @param parameters The method, pool name and statement to execute.
     * @return Map holding the status and the results of the statement.
     * @throws PluginException Any errors getting parameters or connections thrown
     * as a PluginException.
     */
    public Map pluginInterop(Map parameters) throws PluginException {
		// results is null for updates and a column-to-values Map for queries. An empty query
		// result is an empty Map, not "n/a".
		Map results = (Map)handleRequest(parameters, INTEROP);
		
		Map output = new HashMap();
		output.put("Status", "Success");
		
		if (results == null) {
			output.put("Results", "n/a");
		} else {
			output.put("Results", results);
		}
		
		return output;
	}
    
    /**
     * Reads METHOD, POOL_NAME and STATEMENT from the request and runs it. Returns an XML String
     * for FLASH and a Map for INTEROP, or null for updates.
     */
    private Object handleRequest(Map parameters, int caller) throws PluginException {
		
		Object output = null;
		
		//===============================================================
		//	Get the current action. There are (right now) 2 required methods,
		//	ExecuteQuery and ExecuteUpdate
		//===============================================================
		String action = (String) parameters.get(METHOD);

		//===============================================================
		//	Get the name of the connection pool. What DB do we want to get at?
		//===============================================================
		String poolName = (String) parameters.get(POOL_NAME);

		//===============================================================
		//	Get the statement to execute
		//===============================================================
		String statement = (String) parameters.get(STATEMENT);
		if (caller == FLASH) {
			// Flash callers can only run SQL configured for the pool. Their Statement value is a
			// name and is replaced by its SQL here. An unknown name fails at this point, before
			// the action is checked.
			statement = (String) statements.get(poolName + "/" + statement);
			if (statement == null) {
				throw new PluginException("DatabasePlugin has no statement '" + parameters.get(STATEMENT) + "' for the pool '" + poolName + "'");
			}
		}
		
		//===============================================================
		//	Figure out which query type we want to run
		//===============================================================
		int queryType = -1;
		// Action names are matched case-sensitively, and any other action is rejected.
		if (action.equals("ExecuteQuery")) {
			queryType = EXECUTE_QUERY;
		} else if (action.equals("ExecuteUpdate")) {
			queryType = EXECUTE_UPDATE;
		} else {
			throw new PluginException("DatabasePlugin received unrecognized action of '" + action + "'");
		}

		output = execute(poolName, statement, parameters, queryType, caller);
		
		return output;
	}
    /**
     * Creates and initializes the connection pool. The pool is then registered with 
     * commons pool and can be reconstructed by referencing a pool name.
     * 
     * @param poolName The name of the pool for later retrieval.
     * @param className The name of the class that implements the java.sql.Driver interface.
     * @param connectionString The connection string used to connect to the database.
     * @param testSql The SQL string used for validation.
     * @param config GenericObjectPool.Config instance that holds all the configuration items for the pool.
     * @param username The database user, or null to connect without credentials.
     * @param password The database password.
     * @throws PluginException Any errors getting connections thrown as a PluginException
     */
    private void createPool(String poolName, String className, String connectionString, String testSql, GenericObjectPool.Config config, String username, String password) throws PluginException {
		
        // This will load the JDBC driver, each DB has its own driver
		try {
			// Loading the class lets the JDBC driver register itself with DriverManager, which the
			// connection factory below relies on.
			Class.forName(className);
	   	} catch(ClassNotFoundException cnfe) {
			throw new PluginException("Error loading specified JDBC driver! Driver = '" + className +  "': " + cnfe.getMessage(), cnfe);
  		}

		try {

			// The pool starts without a factory. The PoolableConnectionFactory built below sets
			// itself on it, which is why that object is not kept.
			ObjectPool connectionPool = new GenericObjectPool(null, config);	 
			
			// Create a connection factory
			ConnectionFactory connectionFactory = null;
	   		// A null username connects with the connection string alone and ignores the password.
	   		if (username == null) {
				connectionFactory = new DriverManagerConnectionFactory(connectionString,null);
	   		} else {
				connectionFactory = new DriverManagerConnectionFactory(connectionString, username, password);
	   		}
			
			// Wires the connection factory into the pool
			new PoolableConnectionFactory(connectionFactory, connectionPool, null, testSql, false, true);
			
			// Registers the pool with the pooling driver for later use
			PoolingDriver driver = new PoolingDriver();
			// The factory above uses testSql as its validation query, with read-only off and
			// auto-commit on, so every statement commits as it runs. Registering under poolName
			// makes the pool reachable as jdbc:apache:commons:dbcp: plus that name, which is the
			// URL execute uses.
			driver.registerPool(poolName, connectionPool);
			
		} catch (Exception e) {
			throw new PluginException("Error attemping to build the object pool: " + e.getMessage(), e);
		}     
    }
    
	/**
     * Does nothing.
     *
     * @throws PluginException Any errors thrown as a PluginException
     */
    public void pluginDestroy() throws PluginException {
    }
    
    /**
     * Executes a SQL statement and returns the results, as XML for Flash callers
     * or as a Map for interop callers.
     * 
     * @param connectionName
     * @param sql
     * @param parameters The request, whose Parameter1, Parameter2... are bound to the statement's ?s in order
     * @param queryType
     * @param caller
     * @return
     * @throws PluginException
     */
    private Object execute(String connectionName, String sql, Map parameters, int queryType, int caller) throws PluginException {

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DriverManager.getConnection("jdbc:apache:commons:dbcp:" + connectionName );
            stmt = conn.prepareStatement(sql);
            // Binding stops at the first missing ParameterN. With only Parameter1 and Parameter3,
            // just the first ? is bound. Values go to setObject as they are, so their Java types
            // decide how they are sent.
            for (int i = 1; parameters.get(PARAMETER + i) != null; i++) {
                stmt.setObject(i, parameters.get(PARAMETER + i));
            }
        } catch (SQLException e) {
            try {
                conn.close();
            } catch (Exception closeFailed) {
            }
        	throw new PluginException("Error attempting to retrieve the connection for '" + connectionName + "': " + e.getMessage(), e);
        }

        Object output = null;
        
        if (queryType == EXECUTE_QUERY) {
			
			//===============================================================
			//	Execute the query
			//===============================================================
			ResultSet rset = null;
			try {
				rset = stmt.executeQuery();
				
				// The output format follows the caller; any other caller value returns null.
				if (caller == FLASH) {
					output = buildXmlFromResultSet(rset);
				} else if (caller == INTEROP) {
					output = buildMapFromResultSet(rset);
				}
			} catch (SQLException e) {
				throw new PluginException("Error attempting to execute query or create XML from results: " + e.getMessage(), e);
			} finally {
				// Closed in reverse order of opening, each in its own try so one failed close does
				// not skip the rest. Closing a pooled connection returns it to the pool.
				try {
					rset.close();
				} catch (Exception e) {
				}
				try {
					stmt.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
        } else if (queryType == EXECUTE_UPDATE) {
            try {
            	// The update count is not returned, so ExecuteUpdate callers only learn success or
            	// failure.
            	stmt.executeUpdate();
            } catch (SQLException e) {
            	throw new PluginException("Error attempting to execute update: " + e.getMessage(), e);
            } finally {
				try {
					stmt.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
            }
        }
        return output;
    } 
    
    /**
     * Builds an XML object containing all the query results.
     * @param rset The result set from a query
     * @return Result set in ElectroServer XML format
     * @throws SQLException Thrown if there is a conversion problem or error accessing the results
     */
    private String buildXmlFromResultSet(ResultSet rset) throws SQLException {
		StringBuffer buff = new StringBuffer();
		ResultSetMetaData metaData = rset.getMetaData();
		int numCols = metaData.getColumnCount();
		
		// The whole document is wrapped in CDATA, so the enclosing XML treats it as text. A row
		// looks like <Row> holding <NAME Type="VARCHAR">Ann</NAME>. With no rows, only the
		// QueryResults element is sent.
		buff.append("<![CDATA[<QueryResults>\n");
		while (rset.next()) {
			buff.append("\t<Row>\n");
			
			for (int i=1;i<=numCols;i++) {
				
				String columnName = metaData.getColumnName(i);
				
				buff.append("\t\t<");
				buff.append(columnName);
				buff.append(" Type=\"");
				buff.append(metaData.getColumnTypeName(i));
				buff.append("\">");
				// A SQL NULL gives an empty element, the same as an empty string.
				String value = rset.getString(i);
				if (value != null) {
					buff.append(XmlHelper.escape(value));
				}
				buff.append("</");
				buff.append(columnName);
				buff.append(">\n");
				
			}

			buff.append("\t</Row>\n");
		}
		buff.append("</QueryResults>]]>\n");
		
		return buff.toString();
	}
    
    // Maps each column name to the list of its values, one per row
    private Map buildMapFromResultSet(ResultSet rset) throws SQLException {
		// Value lists stay aligned by row: index n in every list is row n. Example: rows (1, Ann)
		// and (2, Bob) under ID and NAME give {ID=[1, 2], NAME=[Ann, Bob]}, all as strings, and
		// NULL is stored as null. Two columns with the same name share one list.
		ResultSetMetaData metaData = rset.getMetaData();
		int numCols = metaData.getColumnCount();
		
		Map data = new HashMap();
		
		while (rset.next()) {			
			for (int i=1;i<=numCols;i++) {
				
				String columnName = metaData.getColumnName(i);
				List column = (List) data.get(columnName);
				if (column == null) {
					column = new ArrayList();
					data.put(columnName, column);
				}
				column.add(rset.getString(i));
			}
		}
		
		return data;
	}    
}
