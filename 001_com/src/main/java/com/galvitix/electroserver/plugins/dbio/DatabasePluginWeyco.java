/*
 * Runs SQL against named pools of JDBC connections on behalf of logged-in clients and other
 * plugins. pluginInit must run first: for each configured pool it builds a commons-pool object
 * pool, registers it with the DBCP PoolingDriver under the pool's name, and stores the pool's
 * named SQL statements. Requests flow from pluginRequest or pluginInterop through handleRequest,
 * which resolves the SQL and action, to execute, which borrows a pooled connection, binds
 * parameters and runs the SQL. Query rows come back as an escaped XML string for clients or as a
 * map of column lists for other plugins.
 */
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

public class DatabasePluginWeyco extends AbstractPlugin {
	
	
	////// The interface
	public static final String POOL_NAME = "PoolName";
	public static final String STATEMENT = "Statement";
	public static final String PARAMETER = "Parameter";
	public static final int EXECUTE_QUERY = 1;
	public static final int EXECUTE_UPDATE = 2;
	
	/**
	 * Caller tags passed to handleRequest and execute; they choose how the SQL is found and which
	 * result format is built.
	 */
	private static final int FLASH = 1;
	private static final int INTEROP = 2;
	// The SQL of each configured statement, by pool name + "/" + statement name
	private Map statements = new HashMap();
	
	
	public void pluginInit(Map parameters) throws PluginException {
		try {
			boolean testOnIdle = false;
			
			byte whenExhausted = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
			int waitTime = -1;
			int poolCleanerTime = -1;
			
			// Each parameter key is a pool name, and its value is the DOM node holding that pool's
			// PoolConfiguration element.
			Iterator entry = parameters.keySet().iterator();
			while (entry.hasNext()) {
				String poolName = (String) entry.next();
				
				Node configNode = (Node)parameters.get(poolName);
				
				String driverName = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/DriverName");
				String connectionString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/ConnectionString");
				String username = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/Username");
				String password = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/Password");
				
				String maxActiveAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/MaxActive");
				int maxActive = PropertiesLoader.convertStringToInt(maxActiveAsString, "PoolConfiguration/MaxActive");
				
				String maxIdleAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/MaxIdle");
				int maxIdle = PropertiesLoader.convertStringToInt(maxIdleAsString, "PoolConfiguration/MaxIdle");
				
				String testOnBorrowAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestOnBorrow");
				boolean testOnBorrow = PropertiesLoader.convertStringToBoolean(testOnBorrowAsString, "PoolConfiguration/TestOnBorrow");
				
				String testOnReturnAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestOnReturn");
				boolean testOnReturn = PropertiesLoader.convertStringToBoolean(testOnReturnAsString, "PoolConfiguration/TestOnReturn");
				
				String testSql = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestSql");
				
				String whenExhaustedAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/WhenExhausted");
				// Any WhenExhausted value other than grow, fail or wait leaves whenExhausted
				// unchanged, and WaitTime is read only for wait.
				if (whenExhaustedAsString.equalsIgnoreCase("grow")) {
					whenExhausted = GenericObjectPool.WHEN_EXHAUSTED_GROW;
				} else if (whenExhaustedAsString.equalsIgnoreCase("fail")) {
					whenExhausted = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
				} else if (whenExhaustedAsString.equalsIgnoreCase("wait")) {
					whenExhausted = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
					String waitTimeAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/WaitTime");
					waitTime = PropertiesLoader.convertStringToInt(waitTimeAsString, "PoolConfiguration/WaitTime");
				}
				
				String poolCleanerTimeAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/PoolCleanerTime");
				poolCleanerTime = PropertiesLoader.convertStringToInt(poolCleanerTimeAsString, "PoolConfiguration/PoolCleanerTime");
				// TestOnIdle is read only when a cleaner time above -1 is given, since idle
				// testing happens during the pool's eviction runs.
				if (poolCleanerTime > -1) {
					String testOnIdleAsString = XmlHelper.loadSingleNodeAsString(configNode, "PoolConfiguration/TestOnIdle");
					testOnIdle = PropertiesLoader.convertStringToBoolean(testOnIdleAsString, "PoolConfiguration/TestOnIdle");
				}
				
				GenericObjectPool.Config config = new GenericObjectPool.Config();
				config.maxActive = maxActive;
				config.maxIdle = maxIdle;
				config.testOnBorrow = testOnBorrow;
				config.testOnReturn = testOnReturn;
				config.whenExhaustedAction = whenExhausted;
				config.maxWait = waitTime;
				config.timeBetweenEvictionRunsMillis = poolCleanerTime;
				config.testWhileIdle = testOnIdle;
				
				// The pool is built before the statements are stored, so a pool that fails to
				// build leaves none of its statements registered.
				createPool(poolName, driverName, connectionString, testSql, config, username, password);
				
				NodeList statementNodes = XPathAPI.selectNodeList(configNode, "PoolConfiguration/Statements/Statement");
				for (int i = 0; i < statementNodes.getLength(); i++) {
					// Keys take the form pool/name, so "Main" with a statement named "GetScores"
					// is stored under "Main/GetScores", which is the lookup handleRequest makes
					// for client calls.
					statements.put(poolName + "/" + XmlHelper.loadSingleNodeAsString(statementNodes.item(i), "Name"), XmlHelper.loadSingleNodeAsString(statementNodes.item(i), "Sql"));
				}
				
				
				// Register the JDBC driver
				try {
					Class.forName(driverName);
				} catch (ClassNotFoundException cnfe) {
					throw new PluginException("Error loading specified JDBC driver! Driver = '" + driverName + "': " + cnfe.getMessage(), cnfe);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PluginException("Error initializing DatabasePlugin: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Only requests carrying an executing user name are served, because the results go back to
	 * that user as a private message.
	 */
	public void pluginRequest(Map parameters) throws PluginException {
		
		String username = (String) parameters.get(EXECUTING_USER_NAME);
		if (username == null){
			throw new PluginException("You must be logged in to use the DatabasePlugin");
		}
		String xmlOutput = (String)handleRequest(parameters, FLASH);
		PluginHelper helper = getPluginHelper();
		
		String action = (String) parameters.get(METHOD);
		Map variables = new HashMap();
		// Only queries send back their XML; for updates the client gets "n/a" in Results and, as
		// always, Success in Status.
		if (action.equals("ExecuteQuery")){			
			variables.put("Results", xmlOutput);
		}else{
			variables.put("Results", "n/a");			
		}
		variables.put("Status", "Success");
		helper.sendPrivateMessage(username, "Results", variables);
		
	}
	
	/**
	 * Other plugins pass raw SQL in Statement rather than a statement name, and a query's results
	 * come back as a map from column name to a list of values.
	 */
	public Map pluginInterop(Map parameters) throws PluginException {
		
		Map results = (Map)handleRequest(parameters, INTEROP);		
		Map output = new HashMap();
		output.put("Status","Success");
		// handleRequest returns null for an ExecuteUpdate, so the caller gets "n/a" in its place.
		if (results== null){
			output.put("Results", "n/a");
		}else{
			output.put("Results", results);
		}
		return output;
		
	}
	
	/**
	 * Resolves the SQL and maps the METHOD value to a query type before anything touches the
	 * database, so an unknown statement or action fails without borrowing a connection.
	 */
	private Object handleRequest(Map parameters, int caller) throws PluginException {
		Object output = null;		
		String action = (String) parameters.get(METHOD);
		String poolName = (String) parameters.get(POOL_NAME);
		String statement = (String) parameters.get(STATEMENT);
		// A client only names one of the pool's configured statements; other plugins pass the SQL
		if (caller == FLASH) {
			statement = (String) statements.get(poolName + "/" + statement);
			if (statement == null) {
				throw new PluginException("DatabasePlugin has no statement '" + parameters.get(STATEMENT) + "' for the pool '" + poolName + "'");
			}
		}
		
		int queryType = -1;
		if (action.equals("ExecuteQuery")){
			queryType = EXECUTE_QUERY;			
		} else if (action.equals("ExecuteUpdate")){
			queryType = EXECUTE_UPDATE;
		}else{
			throw new PluginException("DatabasePlugin received unrecognized action of '" + action + "'");
		}
		output = execute(poolName, statement, parameters, queryType, caller);
		return output;
	}
	
	/**
	 * Builds one connection pool and registers it with the DBCP PoolingDriver under poolName,
	 * which is the name execute later uses in its JDBC URL.
	 */
	private void createPool(String poolName, String className, String connectionString, String testSql, GenericObjectPool.Config config, String username, String password) throws PluginException {
		
		try {
			Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new PluginException("Error loading specified JDBC driver! Driver = '" + className + "': " + cnfe.getMessage(), cnfe);
		}
		
		try {
			// The pool is created without a factory; the PoolableConnectionFactory built below
			// supplies the one that opens new connections.
			ObjectPool connectionPool = new GenericObjectPool(null, config);
			ConnectionFactory connectionFactory = null;
			if (username == null) {
				connectionFactory = new DriverManagerConnectionFactory(connectionString, null);
			} else {
				connectionFactory = new DriverManagerConnectionFactory(connectionString, username, password);
			}
			// The PoolableConnectionFactory constructor registers itself with the connection pool
			new PoolableConnectionFactory(connectionFactory, connectionPool, null, testSql, false, true);
			PoolingDriver driver = new PoolingDriver();
			driver.registerPool(poolName, connectionPool);
		} catch (Exception e) {
			throw new PluginException("Error attemping to build the object pool: " + e.getMessage(), e);
		}
		
	}
	
	
	public void pluginDestroy() throws PluginException {
		
	}
	
	
	
	/**
	 * Both query and update paths close the statement and the connection in finally blocks, and
	 * closing a pooled connection returns it to its pool.
	 */
	private Object execute(String connectionName, String sql, Map parameters, int queryType, int caller) throws PluginException {
		// This method will execute the given SQL, with the request's Parameter1, Parameter2...
		// bound to its ?s, against a connection from the named pool
		
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// The jdbc:apache:commons:dbcp: prefix makes DriverManager route the request to the
			// PoolingDriver, which hands out a connection from the pool registered under this
			// name.
			conn = DriverManager.getConnection("jdbc:apache:commons:dbcp:" + connectionName);
			stmt = conn.prepareStatement(sql);
			// Binding stops at the first missing number, so with Parameter1 and Parameter3 present
			// only the first ? is bound and Parameter3 is ignored.
			for (int i = 1; parameters.get(PARAMETER + i) != null; i++) {
				stmt.setObject(i, parameters.get(PARAMETER + i));
			}
		} catch (SQLException e) {
			try {
				conn.close();
			} catch (Exception closeFailed) {}
			throw new PluginException("Error attempting to retrieve the connection for '" + connectionName + "': " + e.getMessage(), e);
		}
		
		Object output = null;
		
		if (queryType == EXECUTE_QUERY) {
			
			ResultSet rset = null;
			try {
				
				rset = stmt.executeQuery();				
								
				// The caller decides the result shape: an XML string for client requests, a column
				// map for interop calls.
				if (caller == FLASH){
					output = buildXmlFromResultSet(rset);
				}else if (caller == INTEROP){				
							
					output = buildMapFromResultSet(rset);
				}
				
			} catch (SQLException e) {
				throw new PluginException("Error attempting to execute query or create XML from results: " + e.getMessage(), e);
			} finally {
				try {
					rset.close();					
				} catch (Exception e) {}
				try {
					stmt.close();
				} catch (Exception e) {}
				try {
					conn.close();
				} catch (Exception e) {}
			}
		} else if (queryType == EXECUTE_UPDATE) {
			
			try {
				stmt.executeUpdate();
			} catch (SQLException e) {
				throw new PluginException("Error attempting to execute update: " + e.getMessage(), e);
			} finally {
				try {
					stmt.close();
				} catch (Exception e) {}
				try {
					conn.close();
				} catch (Exception e) {}
			}
		}
		
		return output;
	}
	
	/**
	 * Builds the rows as XML wrapped in a CDATA section, using each column name as an element name
	 * with its SQL type name as the Type attribute. For example, a row with id 7 in an INTEGER
	 * column gives <id Type="INTEGER">7</id>. Values are escaped with XmlHelper, and a SQL NULL
	 * becomes an empty element. With no rows the result is just the empty QueryResults element.
	 */
	private String buildXmlFromResultSet(ResultSet rset) throws SQLException {
		StringBuffer buff = new StringBuffer();
		
		ResultSetMetaData metaData = rset.getMetaData();
		int numCols = metaData.getColumnCount();
		
		buff.append("<![CDATA[<QueryResults>\n");
		
		while (rset.next()) {
			buff.append("\t<Row>\n");
			// Iterate over each column
			for (int i=1; i<=numCols; i++) {
				String columnName = metaData.getColumnName(i);
				buff.append("\t\t<");
				buff.append(columnName);
				buff.append(" Type=\"");
				buff.append(metaData.getColumnTypeName(i));
				buff.append("\">");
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
	
	
	/**
	 * Builds the data column by column rather than row by row: for rows (1,"a") and (2,"b") with
	 * columns id and name, the result is id to ["1","2"] and name to ["a","b"]. Every value is
	 * read with getString, so NULLs appear as null entries, and a result with no rows gives an
	 * empty map. If two columns share a name, their values are appended to the same list.
	 */
	private Map buildMapFromResultSet(ResultSet rset) throws SQLException {		
		
		ResultSetMetaData metaData = rset.getMetaData();
		int numCols = metaData.getColumnCount();
		
				
		Map data = new HashMap();
		
		
		
		while (rset.next()) {
			// Iterate over each column			
			for (int i=1; i<=numCols; i++) {				
				String columnName = metaData.getColumnName(i);
				List column = (List)data.get(columnName);
				if (column == null){			
					column = new ArrayList();	
					data.put(columnName,column);
				}				
				column.add(rset.getString(i));
				
			}			
		}
		return data;
	}
	
	
	
	
	
	
	
}
