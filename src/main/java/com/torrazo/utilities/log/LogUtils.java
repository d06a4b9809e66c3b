package com.torrazo.utilities.log;

import java.util.logging.Logger;

/**
 * Loggers of the tool suite.
 */
public class LogUtils {

   public static Logger getDebugLogger() {
      // Every call asks for the one named logger, so settings made on that name reach all callers.
      return Logger.getLogger("com.torrazo.debug");
   }
}
