package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.AltFile;

import java.util.Collection;
import java.util.Iterator;

/**
 * The DevInstallation is an auxiliary class that determines which device
 * families are installed.
 */
class DevInstallation {
   
   private static final String HDR_DDB_PREFIX = "ddb_";
   private static final String HDR_DDB_SUFFIX = "_hdr.ddb";

   /**
    * Determine if the device family has been installed. This is true if the
    * family folder exists in the common devinfo directory and holds the header
    * file of at least one of the given parts.
    *
    * @param partNames  The list of device part names to check for.
    * @param devFamilyName the name of the family to check
    *
    * @return The flag determining if the family installation is valid.
    */
   static boolean isFamilyInstalled(final Collection<String> partNames, final String devFamilyName) {
      boolean result = false;
      
      // If the devinfo path is null because QUARTUS_ROOTDIR is unset, what happens depends on
      // AltFile.append.
      String folderPath = AltFile.append(DevFamilyListPath.getCommonDevinfoPath(), devFamilyName + "/");
      
      if(AltFile.isExistingDirectory(folderPath)) {
         // The first part whose header file exists ends the search; an empty part list always
         // gives false.
         for(String partName : partNames) {
            // The part name is lowercased inside a fixed prefix and suffix; for example part "ABC"
            // maps to ddb_abc_hdr.ddb.
            String headerFile = AltFile.append(folderPath, HDR_DDB_PREFIX + partName.toLowerCase() + HDR_DDB_SUFFIX);

            if(AltFile.isExistingFile(headerFile)) {
               result = true;
               break;
            }
         }
      }

      return result;
   }
}
