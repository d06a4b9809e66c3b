/*
 * Holds ini settings as a case-insensitive map from key to text, plus two maps derived from it:
 * the value read as on/off and as an integer, so the typed getters need no parsing. Content comes
 * from a file, a string or single setValue calls, and each of these paths updates all three maps
 * together.
 */
package com.torrazo.infrastructure.common;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QuartusIniDb implements IQuartusIniDb {

   private Map<String, String> iniValueMap = new HashMap<>();
   private Map<String, Boolean> iniEnabledMap = new HashMap<>();
   private Map<String, Integer> iniIntegerMap = new HashMap<>();
   private String initializationFile = null;

   public QuartusIniDb() {
   }

   /**
    * Key and value are trimmed and the key lower-cased before storing, as the parser does, so
    * setValue(' Foo ', ' 7 ') makes getValue('FOO') return '7'.
    */
   public void setValue(String key, String value) {
      key = key.trim().toLowerCase(Locale.ROOT);
      value = value.trim();
      iniValueMap.put(key, value);
      iniEnabledMap.put(key, isValueEnabled(value));
      iniIntegerMap.put(key, getIntegerIniValue(value));
   }

   public String getValue(String key) {
      key = key.toLowerCase(Locale.ROOT);
      String res = iniValueMap.get(key);
      if (res == null) {
         res = "";
      }
      res = res.trim();

      return res;
   }

   /**
    * A missing key and a value that AltString does not accept as an int both give 0.
    */
   public int getIntegerValue(String key) {
      key = key.toLowerCase(Locale.ROOT);
      Integer res = iniIntegerMap.get(key);
      if (res == null) {
         res = 0;
      }

      return res;
   }

   /**
    * True only for 'on' or '1' in any case: 'ON' is true, 'yes' and '2' are false, and missing
    * keys are false.
    */
   public boolean isEnabled(String key) {
      key = key.toLowerCase(Locale.ROOT);
      Boolean res = iniEnabledMap.get(key);
      if (res == null) {
         res = false;
      }

      return res;
   }

   public void initializeFromString(String iniFileContent) {
      initializationFile = null;

      Map<String, String> initMap = null;

      if (iniFileContent != null) {
         initMap = QuartusIniParser.read(iniFileContent);
      }
      // Only null content leads here, since the parser returns a map for any string, and that map
      // is empty on failure.
      if (initMap == null) {
         iniValueMap = new HashMap<String, String>();
         iniEnabledMap = new HashMap<String, Boolean>();
         iniIntegerMap = new HashMap<String, Integer>();
      } else {
         // The parser's map is used as it is, with keys already lower-cased, and the derived maps
         // are rebuilt from it.
         iniValueMap = initMap;
         initializeIniEnabledMap();
         initializeIniIntegerMap();
      }
   }

   private void initializeIniEnabledMap() {
      Map<String, Boolean> newEnabledMap = new HashMap<String, Boolean>();
      for (String key : iniValueMap.keySet()) {
         newEnabledMap.put(key, isValueEnabled(iniValueMap.get(key)));
      }
      iniEnabledMap = newEnabledMap;
   }

   private void initializeIniIntegerMap() {
      Map<String, Integer> newIntMap = new HashMap<String, Integer>();
      for (String key : iniValueMap.keySet()) {
         newIntMap.put(key, getIntegerIniValue(iniValueMap.get(key)));
      }
      iniIntegerMap = newIntMap;
   }

   private Boolean isValueEnabled(String value) {
      Boolean enabled = false;
      String stripped = value.trim();
      if (stripped.equalsIgnoreCase("on") || stripped.equalsIgnoreCase("1")) {
         enabled = true;
      }
      return enabled;
   }

   private int getIntegerIniValue(String value) {
      Integer intVal = 0;

      String stripped = value.trim();
      if (AltString.stringIsInt(stripped)) {
         intVal = AltString.stringToInt(stripped);
      }

      return intVal;
   }

   public void initializeFromFile(File iniFile) {
      initializationFile = null;
      // If the file is null or readFile returns null, the maps keep their earlier contents and
      // only initializationFile is cleared.
      if (iniFile != null) {
         String iniFileContent = AltFile.readFile(iniFile);
         if (iniFileContent != null) {
            initializeFromString(iniFileContent);
            // Set after initializeFromString, because that call clears it.
            initializationFile = iniFile.getAbsolutePath();
         }
      }
   }

   public String getInitializationFile() {
      return initializationFile;
   }

}
