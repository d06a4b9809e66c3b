/*
 * Caches one IQuartusIniDb per settings directory and remembers the last one fetched, set or
 * initialized as the default.
 */
package com.torrazo.infrastructure.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class QuartusIni {

   private static final Map<File, IQuartusIniDb> iniDatabases = new HashMap<>();
   /**
    * Used by the no-argument getInstance; every other method overwrites it, so it follows the most
    * recent use and not a fixed directory.
    */
   private static IQuartusIniDb iniDatabase = null;

   @Deprecated
   // Use getInstance(File) instead
   public static IQuartusIniDb getInstance() {
      if(iniDatabase == null) {
         initialize(null);
      }
      return iniDatabase;
   }

   public static IQuartusIniDb getInstance(final File cwd) {
      IQuartusIniDb currentIniDatabase = iniDatabases.get(cwd);
      if (currentIniDatabase == null) {
         currentIniDatabase = initialize(cwd);
      }
      iniDatabase = currentIniDatabase;
      return currentIniDatabase;
   }

   public static void setInstance(final IQuartusIniDb instance){
      iniDatabase = instance;
      // HashMap accepts the null key, so a later getInstance(null) returns this instance.
      iniDatabases.put(null, instance); // default instance
   }

   public static IQuartusIniDb initialize(File cwd) {
      QuartusIniDb newInstance = new QuartusIniDb();
      File iniFile = QuartusIniFileDiscovery.findIniFile(cwd);
      newInstance.initializeFromFile(iniFile);
      iniDatabases.put(cwd, newInstance);
      iniDatabase = newInstance;
      return newInstance;
   }

   public static void purgeSingletons() {
         iniDatabase = null;
         iniDatabases.clear();
   }
}
