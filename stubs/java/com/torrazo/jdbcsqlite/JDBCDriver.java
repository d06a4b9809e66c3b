/*
 * Stand-in for the tool suite's own SQLite JDBC driver, which can't be had here. It hands every
 * call on to the plain org.xerial sqlite-jdbc driver, and sets the connection property that lets
 * SQLQueryRunner call setReadOnly after connecting.
 */
package com.torrazo.jdbcsqlite;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

public class JDBCDriver implements Driver {

   private final Driver plain = new org.sqlite.JDBC();

   static {
      try {
         // Registered ahead of the plain driver, so "jdbc:sqlite:" URLs reach this one first.
         for (Driver driver : Collections.list(DriverManager.getDrivers())) {
            if (driver instanceof org.sqlite.JDBC) {
               DriverManager.deregisterDriver(driver);
            }
         }
         DriverManager.registerDriver(new JDBCDriver());
         DriverManager.registerDriver(new org.sqlite.JDBC());
      } catch (SQLException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   @Override
   public Connection connect(String url, Properties info) throws SQLException {
      Properties properties = new Properties();
      properties.putAll(info);
      properties.setProperty("jdbc.explicit_readonly", "true");
      return plain.connect(url, properties);
   }

   @Override
   public boolean acceptsURL(String url) throws SQLException {
      return plain.acceptsURL(url);
   }

   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
      return plain.getPropertyInfo(url, info);
   }

   @Override
   public int getMajorVersion() {
      return plain.getMajorVersion();
   }

   @Override
   public int getMinorVersion() {
      return plain.getMinorVersion();
   }

   @Override
   public boolean jdbcCompliant() {
      return plain.jdbcCompliant();
   }

   @Override
   public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      return plain.getParentLogger();
   }
}
