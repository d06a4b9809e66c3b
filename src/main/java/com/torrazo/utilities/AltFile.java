package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File and path helpers.
 */
public class AltFile {

   /**
    * @return the file's text, or null when it can't be read
    */
   public static String readFile(File file) {
      try {
         // Read as UTF-8, so bytes that are not valid UTF-8 also end up as null.
         return Files.readString(file.toPath());
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * @return the working directory of this process
    */
   public static String getCwd() {
      return System.getProperty("user.dir");
   }

   /**
    * @return the path of name inside dir; a null dir gives name alone
    */
   public static String append(String dir, String name) {
      // Example: dir /a and name b give /a/b. Neither is checked to exist.
      return new File(dir, name).getPath();
   }

   /**
    * @return null for null, else the path ending with one separator
    */
   public static String ensureDirectorySlash(String path) {
      // A path already ending in the separator comes back unchanged, so it never gets a second
      // one.
      if (path == null || path.endsWith(File.separator)) {
         return path;
      }
      return path + File.separator;
   }

   public static boolean isExistingDirectory(String path) {
      // null gives false rather than throwing.
      return path != null && new File(path).isDirectory();
   }

   public static boolean isExistingFile(String path) {
      return path != null && new File(path).isFile();
   }

   public static void copyFile(String from, String to) throws IOException {
      // An existing target is overwritten. A missing source throws.
      Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
   }
}
