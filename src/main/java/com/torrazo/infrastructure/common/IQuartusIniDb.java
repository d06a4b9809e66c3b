package com.torrazo.infrastructure.common;

public interface IQuartusIniDb {

   // res value is stripped of leading and trailing whitespace
   String getValue(String key);
   /**
    * Keys are treated case-insensitively and values trimmed.
    */
   void setValue(String key, String value);
   int getIntegerValue(String key);
   boolean isEnabled(String key);
   String getInitializationFile();

}
