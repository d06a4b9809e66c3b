package com.torrazo.utilities;

/**
 * Shared definitions of the command line tools.
 */
public class AltCmdLineToolBase {

   /**
    * Process exit codes.
    */
   public enum EReturnCode {
      /**
       * These numbers are the exit statuses passed to the process, not the ordinals.
       */
      SUCCESSFUL(0), INTERNAL_ERROR(3);

      private final int value;

      private EReturnCode(int value) {
         this.value = value;
      }

      public int getValue() {
         return value;
      }
   }
}
