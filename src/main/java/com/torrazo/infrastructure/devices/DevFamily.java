package com.torrazo.infrastructure.devices;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class provides all device support information for a device family.
 */
public class DevFamily implements IDevFamily {

   /**
    * Return true if obj is equivalent to this, based on Display Name and
    * Traits.
    *
    * @param obj Other object
    *
    * @return true if obj has same display name as this and has same traits as
    *         this
    */
   @Override
   public boolean equals(final Object obj) {
      // Starts false for null or any non-DevFamily, and true for this same instance, which skips
      // the field comparisons below.
      boolean result = obj instanceof DevFamily;

      if (obj != this && obj instanceof DevFamily) {
         // Only the first display name and the trait set take part; the internal name and install
         // folder are ignored here.
         result &= ((DevFamily) obj).getDisplayName().equals(getDisplayName());
         result &= ((DevFamily) obj).traits.equals(traits); 
      }

      return result;
   }

   /**
    * Generate hash based on the family display name, which equals() compares.
    * 
    * @return family display name hash.
    */
   @Override
   public int hashCode() {
      return getDisplayName().hashCode();
   }

   /**
    * Generate a string describing the difference between two DevFamily objects
    *
    * @param arg second DevFamily object
    *
    * @return String describing the difference between the two
    */
   protected String difference(final DevFamily arg) {
      StringBuilder sb = new StringBuilder();

      if (!(arg.getDisplayName().equals(getDisplayName()))) {
         sb.append(
                 "\ndisplayName is different; expect " + getDisplayName() + ", got " + arg.getDisplayName() + ")");
      }
      if (!(arg.traits.equals(traits))) {
         sb.append("\nTraits are different...\n");
         // The argument is passed as the compared set and this family's traits as the reference,
         // so "missing" lists traits this family has that arg lacks.
         sb.append(setDifference(arg.traits, traits));
      }
      sb.append("\n");
      return sb.toString();
   }

   /**
    * For two sets, list the elements of ref that are missing from arg, and the
    * extra elements of arg that are not in ref.
    *
    * @param arg set1
    * @param ref set2
    *
    * @return string describing the difference between the two args
    */
   private String setDifference(final Set<String> arg, final Set<String> ref) {
      StringBuilder sb = new StringBuilder();
      // LinkedHashSet keeps the reference order, so the missing and extra lists print in insertion
      // order.
      Set<String> temp = new LinkedHashSet<>(ref);

      temp.removeAll(arg);
      if (temp.size() > 0) {
         sb.append("missing = [ " + temp + " ]");
      }

      // A fresh copy is needed because the first copy was emptied of every element shared with
      // arg.
      temp = new LinkedHashSet<>(arg);
      temp.removeAll(ref);
      if (temp.size() > 0) {
         sb.append("extra = [ " + temp + " ]");
      }
      return sb.toString();
   }

   private String name;
   /**
    * The set of familyNames that belong to this family.
    */
   protected Set<String> displayNames;

   /**
    * The traits associated with the device family.
    */
   protected Set<String> traits;

   /**
    * Root directory of the installation this family is part of.
    */
   private String installFolder;

   /**
    * Construct a new instance of a device family.
    *
    * @param displayName  The device family display name.
    * @param displayNames The list of device family display names that have this
    *                     name in common.
    * @param traitsList   A list of traits of the device family.
    */
   public DevFamily(final String displayName,
                    final Collection<String> displayNames, final Collection<String> traitsList) {
      // The internal name is fixed to the constructor's displayName and never changes afterwards,
      // even if the display names set is later edited.
      name = displayName;

      /*
       * Initialize the set of known names that belong to this family.
       */
      this.displayNames = new LinkedHashSet<>();
      if (displayNames != null) {
         this.displayNames.addAll(displayNames);
      }

      // Added after the supplied names, so the preferred display name is the first supplied name
      // when one is given; displayName only comes first when the collection is null or empty, or
      // already lists it first.
      this.displayNames.add(displayName);

      /*
       * Initialize this device's traits.
       */
      traits = new LinkedHashSet<>();
      if (traitsList != null) {
         traits.addAll(traitsList);
      }

      // Every new family starts with the INSTALLED trait, so traits is never empty right after
      // construction.
      setInstalled(true);
   }

   
   /**
    * Get a preferred name of this family, for use in the UI, etc...
    *
    * @return A user-friendly name for a device family.
    */
   @Override
   public String getDisplayName() {
      // Never fails here because the constructor always puts at least one name in the set.
      return displayNames.iterator().next();
   }

   /**
    * Return the entire list of names this family goes by (the first of these is
    * the value returned by getDisplayName()).
    *
    * @return The collection of names this device family goes by.
    */
   public Collection<String> getDisplayNames() {
      // Returns the live set, so callers who add or remove names change what getDisplayName()
      // returns.
      return displayNames;
   }

   /**
    * Return the internal name of this device family. This is a name that we
    * can use when manipulating the device table directories
    *
    * @return the internal name of this family
    */
   public String getInternalName() {
      return this.name;
   }

   /**
    * Represent object as a string displaying preferred name.
    *
    * @return string representation of the object.
    */
   @Override
   public String toString() {
      return getDisplayName();
   }

   /**
    * Outputs an absolute path to the installation folder where this device
    * family resides.
    *
    * @return absolute path to the installation folder
    */
   public String getInstallFolder() {
      if (this.installFolder == null) {
         // Callers get an empty string rather than null when no folder was set.
         return "";
      }

      return this.installFolder;
   }

   /**
    * Set the absolute path to the installation folder.
    *
    * @param rootDirectory Root directory path.
    */
   public void setInstallFolder(final String rootDirectory) {
      this.installFolder = rootDirectory;
   }

   /**
    * Set and record the installed status of the family.
    */
   public void setInstalled(boolean installed) {
      if (installed) {
         // Installation status is stored only as the INSTALLED trait, so it also shows up in
         // getTraits() and in equals().
         traits.add("INSTALLED");
      } else {
         traits.remove("INSTALLED");
      }
   }

   /**
    * @return a collection of all traits associated with this family
    */
   @Override
   public Collection<String> getTraits() {
      // The live set is returned, so changes made by callers also change equals() and
      // supportsTrait().
      return this.traits;
   }

   /**
    * @param trait the name of the desired trait
    *
    * @return true if the family supports the trait indicated by trait; false
    * otherwise
    */
   @Override
   public boolean supportsTrait(final String trait) {
      return this.traits.contains(trait);
   }
}
