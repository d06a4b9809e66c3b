/*
 * Holds one JDBC connection to a SQLite database file and runs queries on it, returning results as
 * strings. connect first tries a keyed open that must read at least one row of sqlite_master; if
 * that fails, it reopens the same file without a key. Both open paths turn journaling off and
 * enable read_uncommitted. The query methods share the connection field, and all three throw the
 * lost-connection error when it is null: before connect, after a failed connect, or after
 * breakConnection. getQueryResults and getCustomQueryResults are synchronized on the instance, so
 * those two never interleave on the shared connection.
 */
package com.torrazo.infrastructure.devices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;

public class SQLQueryRunner {

	/**
	 * Null until connect succeeds, and set back to null by a failed connect or by breakConnection.
	 */
	private Connection connection;

	/**
	 * initializeEncryptedConnection catches its own errors, so this catch only sees failures from
	 * the unkeyed open; it clears the connection and wraps the error with the path in the message.
	 */
	public void connect(String absolutePath, boolean readOnly) throws DeviceDBEnvironmentException {
		try {
			if (!initializeEncryptedConnection(absolutePath, readOnly)) {
				initializeUnencryptedConnection(absolutePath, readOnly);
			}
		} catch (Exception e) {
			connection = null;
			throw new DeviceDBEnvironmentException("Can't initialize connection to " + absolutePath, e);
		}
	}

	/**
	 * Returns true only when the keyed connection reads at least one row of sqlite_master; any
	 * exception, including one caused by a wrong key, yields false. On false, the field still
	 * refers to the closed connection until the fallback replaces it.
	 */
	private boolean initializeEncryptedConnection(String absolutePath, boolean readOnly) {
		boolean success = false;
		try {
			Class.forName("com.torrazo.jdbcsqlite.JDBCDriver");
			Properties properties = new Properties();
			// On non-Windows systems the driver is given SQLite's unix-none VFS, which does no
			// file locking; Windows keeps the driver default.
			if (!SystemUtils.IS_OS_WINDOWS){
				properties.setProperty("vfs", "unix-none");
			}
			connection = DriverManager.getConnection("jdbc:sqlite:/" + absolutePath,properties);
			connection.setReadOnly(readOnly);
			
			Statement stat = connection.createStatement();
			stat.execute("PRAGMA key = 'YOUR_DATABASE_KEY';");
			stat.execute("PRAGMA journal_mode = OFF;");
			stat.execute("PRAGMA read_uncommitted = true;");
			// This is the probe. An unreadable file fails here, and a database with no schema
			// entries returns no row, so an empty but valid file also counts as failure.
			ResultSet resultSet = stat.executeQuery("SELECT * FROM sqlite_master LIMIT 2;");
			if(connection != null && resultSet != null) {
				if (resultSet.next()) {
					success = true;
				}
			}
			resultSet.close();
			stat.close();
		} catch (Exception e) {
			success = false;
		}
		if (!success && connection != null) {
			// Closing the connection also releases the probe's statement and result set, before
			// the caller opens the file again without a key.
			try {
				connection.close();
			} catch (SQLException e) {
				// nothing is left open to release
			}
		}
		return success;
	}

	/**
	 * Fallback open without a key; exceptions propagate to connect, which wraps them. It
	 * overwrites the connection field left by the keyed attempt.
	 */
	void initializeUnencryptedConnection(String absolutePath, boolean readOnly) throws Exception {
		Class.forName("com.torrazo.jdbcsqlite.JDBCDriver");
		Properties properties = new Properties();
		if (!SystemUtils.IS_OS_WINDOWS){
			properties.setProperty("vfs", "unix-none");
		}
		connection = DriverManager.getConnection("jdbc:sqlite:/" + absolutePath,properties);
		connection.setReadOnly(readOnly);
		Statement stat = connection.createStatement();
		stat.execute("PRAGMA journal_mode = OFF;");
		stat.execute("PRAGMA read_uncommitted = true;");
		stat.close();
	}
	
	/**
	 * Nulls the field only after a successful close, so later queries report a lost connection; if
	 * close throws, the field keeps the old connection.
	 */
	public void breakConnection() throws DeviceDBEnvironmentException {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new DeviceDBEnvironmentException("Could not close connection" + e);
		}
		connection = null;
	}

	/**
	 * With a column name, returns that column's value from each row in order. With null, the first
	 * element is a header line and every later element is one row; e.g. columns id,name with row
	 * (1,'x') give ["id,name,", "1,x,"]. A query with no rows then returns only the header.
	 */
	public synchronized List<String> getQueryResults(String query, String columnName) throws DeviceDBException {
		List<String> results = new ArrayList<String>();
		Statement stat = null;
		ResultSet rows = null;
		if (connection != null) {
			try {
				stat = connection.createStatement();
				rows = stat.executeQuery(query);
				if (columnName == null) {
					results.add(getColumnNamesCommaSeparated(rows));
				}
				while (rows.next()) {
					if (columnName == null) {
						results.add(allColumnsCommaSeparated(rows));
					} else {
						results.add(rows.getString(columnName));
					}
				}
				rows.close();
			} catch (SQLException e) {
				throw new DeviceDBException("Could not execute query: " + query + " " + e.getMessage());
			} finally {
				try {
					if (stat != null) {
						stat.close();
					}
				} catch (SQLException exc) {
					throw new DeviceDBException("Can't close the statement " + exc);
				}
			}
		} else {
			throw new DeviceDBEnvironmentException("Unexpectedly lost connection to the database");
		}
		return results;
	}
	
	
	
	/**
	 * Returns one inner list per row, holding every column as a string in column order, with no
	 * header. No rows gives an empty list, and SQL NULL becomes a null element.
	 */
	public synchronized List<List<String> > getCustomQueryResults(String query) throws DeviceDBException {
		List<List<String> > results = new ArrayList<List<String> >();
		Statement stat = null;
		ResultSet rows = null;
		ResultSetMetaData rsmd = null;
		int columns_num=0;
		List<String> cur_row;
		if (connection != null) {
			try {
				stat = connection.createStatement();
				rows = stat.executeQuery(query);
				rsmd = rows.getMetaData();
				columns_num=rsmd.getColumnCount(); 
				while (rows.next()) {
					cur_row=new ArrayList<String>();
					// JDBC columns are 1-based, so for three columns i takes 1, 2, 3.
					for (int i=1; i<columns_num+1; i++)
					   cur_row.add(rows.getString(i));
					results.add(cur_row);
					
				}
				rows.close();
			} catch (SQLException e) {
				throw new DeviceDBException("Could not execute query: " + query + " " + e.getMessage());
			} finally {
				try {
					if (stat != null) {
						stat.close();
					}
				} catch (SQLException exc) {
					throw new DeviceDBException("Can't close the statement " + exc);
				}
			}
		} else {
			throw new DeviceDBEnvironmentException("Unexpectedly lost connection to the database");
		}
		return results;
	}

	/**
	 * Runs one statement and discards any result; SQLException is wrapped together with the
	 * failing SQL text.
	 */
	void runSQL(String query) throws DeviceDBException, DeviceDBEnvironmentException {
		Statement stat = null;
		try {
			if (connection != null) {
				stat = connection.createStatement();
				stat.execute(query);				
			} else {
				// This is thrown inside the try but is not a SQLException, so it reaches the
				// caller unwrapped.
				throw new DeviceDBEnvironmentException("Unexpectedly lost connection to the database");
			}
		} catch (SQLException e) {
			throw new DeviceDBException("Can't execute SQL: " + query, e);
		} finally {
			try {
				if (stat != null) {
					stat.close();
				}
			} catch (SQLException e) {
				throw new DeviceDBException("Can't close the statement " + e);
			}
		}
	}

	/**
	 * Each column label is followed by a comma, so columns a and b give "a,b,", and zero columns
	 * give an empty string.
	 */
	private String getColumnNamesCommaSeparated(ResultSet resultSet) throws DeviceDBException {
		StringBuilder columnNamesBuilder = new StringBuilder();
		try {
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();
			for (int i = 1; i < columnCount + 1; i++) {
				String columnName = metaData.getColumnName(i);
				columnNamesBuilder.append(columnName + ",");
			}
		} catch (SQLException e) {
			throw new DeviceDBException("Can't collect all column names", e);
		}
		return columnNamesBuilder.toString();
	}

	/**
	 * Reads the row the cursor is on, so the caller must already have called next(); a SQL NULL is
	 * appended as the text null, because string concatenation converts it.
	 */
	private String allColumnsCommaSeparated(ResultSet resultSet) throws DeviceDBException {
		StringBuilder rowBuilder = new StringBuilder();
		try {
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();
			for (int i = 1; i < columnCount + 1; i++) {
				rowBuilder.append(resultSet.getString(i) + ",");
			}
		} catch (SQLException e) {
			throw new DeviceDBException("Can't collect all column data", e);
		}
		return rowBuilder.toString();
	}

}
