package com.torrazo.infrastructure.common;

import com.torrazo.utilities.AltFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class QuartusIniParser {

   static Map<String, String> read(File iniFile) {
      Map<String, String> res = null;
      String content = iniFile == null ? null : AltFile.readFile(iniFile);
      if (content != null) {
         res = QuartusIniParser.read(content);
      }

      if (res == null) {
         res = new HashMap<>();
      }

      return res;
   }

   static Map<String, String> read(String content) {
      return read(new StringReader(content));
   }

   static Map<String, String> read(Reader reader) {
      Map<String, String> res = new HashMap<>();

      try {
         if (reader != null) {
            BufferedReader bufReader = new BufferedReader(reader);

            String line;
            while ((line = bufReader.readLine()) != null) {
               // Lines shorter than 3 characters are skipped; "a=1" is the shortest possible
               // assignment.
               if (line.length() >= 3) {
                  // Remove comments from the line
                  String processedLine = removeCommentsFromLine(line);

                  Integer assignPos = processedLine.indexOf("=");
                  if (assignPos != -1) {
                     String varStr = processedLine.substring(0, assignPos);
                     String valStr = processedLine.substring(assignPos + 1);

                     String key = varStr.trim().toLowerCase(Locale.ROOT);
                     String value = valStr.trim();
                     // Entries with an empty key or empty value are dropped, so "x=" leaves x
                     // unset and it reads as "".
                     if (!key.isEmpty() && !value.isEmpty()) {
                        // With duplicate keys, the later line wins.
                        res.put(key, value);
                     }
                  }
               }
            }
         }
      } catch (Throwable t) {
         // Any failure throws away all values read so far, leaving an empty map.
         res = new HashMap<>();
      }

      return res;
   }

   static String removeCommentsFromLine(String ln) {
      Integer nextTokenPos;
      boolean inQuote = false;
      boolean tokenComplete = false;
      nextTokenPos = findFirstCommentOrQuote(ln);
      // ';' starts a comment only outside double quotes; quote state flips at each '"'.
      while (!tokenComplete && (nextTokenPos != -1)) {
         char tok = ln.charAt(nextTokenPos);
         if (tok == '"') {
            // Flip between inside and outside of quoted areas as we encounter them
            inQuote = !inQuote;
            nextTokenPos = findFirstCommentOrQuote(ln, nextTokenPos + 1);
         } else if (inQuote) {
            // Anything inside of a quoted section is off-limits.
            nextTokenPos = findFirstCommentOrQuote(ln, nextTokenPos + 1);
         } else {
            // The token must mark the beginning of a comment
            tokenComplete = true;
         }
      }
      if (tokenComplete) {
         // Chop the line after the token
         ln = ln.substring(0, nextTokenPos);
      }

      // At this point, if there is an equal-sign, we know that no comment exceeds the equal-sign position.
      // However, there may still be a comment located somewhere before an equal-sign. If so, we need to
      // cut the line again. This doesn't end up fitting nicely into the while-loop above because instead
      // of jumping to every other quote/comment token in a file, we would need to pick one.
      Integer firstEq = ln.indexOf('=');
      Integer firstCo = ln.indexOf("//");
      // A "//" before the first '=' removes the whole assignment; one after it stays in the value.
      if (firstCo != -1 && firstCo < firstEq) {
         ln = ln.substring(0, firstCo);
      }

      return ln;
   }

   static Integer findFirstCommentOrQuote(String ln) {
      return findFirstCommentOrQuote(ln, 0);
   }

   // Returns the position of the first '"' or ';' at or after pos, or -1 if there is none.
   static Integer findFirstCommentOrQuote(String ln, Integer pos) {
      Integer firstQu = ln.indexOf('"', pos);
      Integer firstCo = ln.indexOf(';', pos);
      if (firstQu == -1) {
         if (firstCo == -1) {
            return -1;
         }
         return firstCo;
      }
      if (firstCo == -1) {
         return firstQu;
      }
      if (firstQu < firstCo) {
         return firstQu;
      }
      return firstCo;
   }

}
