package com.torrazo.examples;

import com.torrazo.infrastructure.devices.DevFamilyManager;
import com.torrazo.infrastructure.devices.IDevFamilyManager;
import com.torrazo.infrastructure.devices.util.DevFamilyResolver;

/**
 * Resolves a family, device and speed grade given on the command line against the device
 * database under $QUARTUS_ROOTDIR/common/devinfo, and prints the resolved family's listed parts.
 * Usage: ResolveDevice [family] [device] [speed grade]; a value left out stays open.
 */
public class ResolveDevice {

   public static void main(String[] args) {
      // A missing argument is passed as an empty string, never null.
      DevFamilyResolver resolver = new DevFamilyResolver(arg(args, 0), arg(args, 1), arg(args, 2));
      // The getters below read what this call resolved, so it has to run first.
      resolver.runArgumentResolve();
      System.out.println("family: " + resolver.getResolvedFamily()
              + (resolver.isDeviceFamilyDefault() ? " (default)" : ""));
      System.out.println("device: " + resolver.getResolvedDevice()
              + (resolver.isDeviceDefault() ? " (default)" : ""));
      System.out.println("speed grade: " + resolver.getResolvedSpeed());

      IDevFamilyManager manager = DevFamilyManager.getInstance();
      System.out.println("listed parts of " + resolver.getResolvedFamily() + ":");
      // Only listed parts are printed, so parts carrying NOT_LISTED are left out.
      for (String part : manager.getListedPartNames(resolver.getResolvedFamily())) {
         System.out.println("   " + part + "  speed grade " + manager.getSpeedGradeOfPart(resolver.getResolvedFamily(), part)
                 + "  " + manager.getPartResourcesAndCounts(part));
      }
   }

   private static String arg(String[] args, int index) {
      // An index past the end gives an empty string.
      return index < args.length ? args[index] : "";
   }
}
