package com.torrazo.utilities;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up the text of a string table constant.
 */
public class StringResource {

   /**
    * @return the text keyed by the constant's name in the properties file named after its enum
    */
   public static String getString(Enum<?> key) {
      // With Locale.ROOT and the properties-only control, each enum reads one properties file with
      // no locale variants.
      ResourceBundle bundle = ResourceBundle.getBundle(key.getDeclaringClass().getName(), Locale.ROOT,
              ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
      // A constant missing from the file throws MissingResourceException.
      return bundle.getString(key.name());
   }
}
