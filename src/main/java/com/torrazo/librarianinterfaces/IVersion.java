package com.torrazo.librarianinterfaces;

/**
 * A version as its numeric parts, most significant first.
 */
public interface IVersion {
   /**
    * Arrays may differ in length; Version.compare counts a missing part as 0.
    */
   int[] getNumbers();
}
