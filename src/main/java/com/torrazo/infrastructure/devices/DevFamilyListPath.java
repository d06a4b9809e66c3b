package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltSystem;

/**
 * The DevFamilyListPath class knows how to find the common devinfo directory
 * holding the device family files.
 */
class DevFamilyListPath {

   /**
    * Name of the environment variable that holds the installation root.
    */
   public static final String QUARTUS_ROOTDIR = "QUARTUS_ROOTDIR";
   public static final String COMMON = "common";
   public static final String DEVINFO = "devinfo";

   /**
    * Build the path to the common devinfo directory.
    *
    * @return the path to the common devinfo directory.
    */
   public static String getCommonDevinfoPath() {
      String commonPath = null;

      // First get QUARTUS_ROOTDIR, to make sure that it exists
      String rootdir = AltFile.ensureDirectorySlash(
              AltSystem.getenv(QUARTUS_ROOTDIR));
      // When the environment variable is unset the method returns null rather than a relative
      // path.
      if (rootdir != null) {
         // Builds <root>/common/devinfo/ with a trailing slash after each level so appended names
         // join correctly.
         commonPath = AltFile
                 .ensureDirectorySlash(AltFile.append(AltFile.ensureDirectorySlash(
                      AltFile.append(rootdir, COMMON)), DEVINFO));
      }

      return commonPath;
   }
}
