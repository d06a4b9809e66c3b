/*
 * Tests how QuartusIni finds quartus.ini in a settings folder and how QuartusIniDb parses its key
 * = value lines. Singletons are purged after each test so an instance cached for one temporary
 * folder never reaches another test.
 */
package com.torrazo.infrastructure.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuartusIniTest {

   @TempDir
   Path settingsDir;

   @AfterEach
   void purge() {
      QuartusIni.purgeSingletons();
   }

   @Test
   void findsQuartusIniInSettingsFolderAndCachesPerFolder() throws IOException {
      File ini = settingsDir.resolve("quartus.ini").toFile();
      Files.writeString(ini.toPath(), "Fast_Fit = on\n");

      IQuartusIniDb db = QuartusIni.getInstance(settingsDir.toFile());
      // Keys match without regard to case: the file says Fast_Fit and the lookup says fast_fit.
      assertTrue(db.isEnabled("fast_fit"));
      assertEquals(ini.getAbsolutePath(), db.getInitializationFile());

      Files.writeString(ini.toPath(), "fast_fit = off\n");
      // The file now says off, yet the same cached instance comes back and still reports on, so
      // the file is read once per folder until purgeSingletons.
      assertSame(db, QuartusIni.getInstance(settingsDir.toFile()));
      assertTrue(QuartusIni.getInstance(settingsDir.toFile()).isEnabled("FAST_FIT"));
   }

   @Test
   void readsValuesCommentsAndFlags() {
      QuartusIniDb db = new QuartusIniDb();
      db.initializeFromString(String.join("\n",
              "  Name =  some value  ",
              "quoted = \"a;b\" ; trailing comment",
              "; whole line comment = 1",
              "//dropped = 1",
              "url = http://host ; after",
              "empty =   ",
              "count = 42",
              "text_count = forty",
              "on_flag = ON",
              "one_flag = 1",
              "true_flag = true"));

      assertEquals("some value", db.getValue("NAME"));
      // A semicolon inside quotes is kept along with the quotes; only an unquoted semicolon starts
      // a comment.
      assertEquals("\"a;b\"", db.getValue("quoted"));
      assertEquals("", db.getValue("; whole line comment"));
      assertEquals("", db.getValue("//dropped"));
      // The // inside a value is kept, while the semicolon after it still ends the value and the
      // surrounding spaces are trimmed.
      assertEquals("http://host", db.getValue("url"));
      assertEquals("", db.getValue("empty"));
      assertEquals(42, db.getIntegerValue("count"));
      assertEquals(0, db.getIntegerValue("text_count"));
      assertTrue(db.isEnabled("on_flag"));
      assertTrue(db.isEnabled("one_flag"));
      // Only ON, in any case, and 1 count as enabled; true does not.
      assertFalse(db.isEnabled("true_flag"));
      assertNull(db.getInitializationFile());

      db.setValue(" New_Key ", " 7 ");
      // setValue trims both key and value, and the key is then found in any case.
      assertEquals("7", db.getValue("new_key"));
      assertEquals(7, db.getIntegerValue("NEW_KEY"));
   }
}
