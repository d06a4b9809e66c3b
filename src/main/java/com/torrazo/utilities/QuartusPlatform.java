package com.torrazo.utilities;

/**
 * Facts about the installation this process runs from.
 */
public class QuartusPlatform {

   /**
    * @return the installation root named by the QUARTUS_ROOTDIR environment variable
    */
   public static String getQuartusRootDir() {
      // Null when the variable is not set.
      return AltSystem.getenv("QUARTUS_ROOTDIR");
   }
}
