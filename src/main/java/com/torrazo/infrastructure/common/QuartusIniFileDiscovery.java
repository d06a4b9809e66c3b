/*
 * Finds quartus.ini by checking an ordered list of directories and returning the absolute path of
 * the first one that holds it as a regular file, or null if none does.
 */
package com.torrazo.infrastructure.common;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltSystem;

import java.io.File;

class QuartusIniFileDiscovery {

   final static String QUARTUS_INI_FILENAME = "quartus.ini";

   /**
    * The order is the AltFile working directory, the given directory, the QUARTUS_INI environment
    * directory, the home directory, its .altera.quartus folder, then QUARTUS_ROOTDIR/bin; an
    * earlier match hides any later ones.
    */
   static File findIniFile(File quartusSettingsDir) {

      File selectedIni = null;
      String qcwd = AltFile.getCwd();
      if(qcwd != null){
         selectedIni = findQuartusIni(qcwd);
      }
      if (selectedIni == null && quartusSettingsDir != null) {
         selectedIni = findQuartusIni(quartusSettingsDir);
      }
      if (selectedIni == null) {
         selectedIni = findQuartusIni(AltSystem.getenv("QUARTUS_INI"));
      }
      if (selectedIni == null) {
         selectedIni = findQuartusIni(System.getProperty("user.home"));
      }
      if (selectedIni == null) {
         selectedIni = findQuartusIni(new File(System.getProperty("user.home"), ".altera.quartus"));
      }
      if (selectedIni == null) {
         selectedIni = findQuartusIni(new File(AltSystem.getenv("QUARTUS_ROOTDIR"), "bin"));
      }
      return selectedIni;
   }

   private static File findQuartusIni(String directory) {
      File ini = null;
      if (directory != null) {
         ini = findQuartusIni(new File(directory));
      }
      return ini;
   }

   private static File findQuartusIni(File directory) {
      File file = new File(directory, QUARTUS_INI_FILENAME);
      if (file.isFile()) {
         return file.getAbsoluteFile();
      }
      return null;
   }

}
