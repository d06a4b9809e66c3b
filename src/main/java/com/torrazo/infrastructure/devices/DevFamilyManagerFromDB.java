/*
 * Answers device-family and part questions from an IDeviceDB and caches the answers in lazily
 * filled maps. It maps between family entity (debug) names, display names and aliases. The
 * constructor first reads eleven dev_password entries from quartus.ini into part-level and
 * family-level action lists, and only then opens a DeviceDB and picks a default family. Family
 * lookups run through getPreferredName, getDeviceFamily and getDebugNameFromDisplayName; each
 * fills its cache on first use and answers later calls from it. Family-level actions add or remove
 * traits, which can hide a family from listings, while part-level actions list parts again that
 * carry the NOT_LISTED trait.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.infrastructure.common.BuildNumber;
import com.torrazo.infrastructure.common.IQuartusIniDb;
import com.torrazo.infrastructure.common.QuartusIni;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.utilities.AltString;
import com.torrazo.version.AlteraVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Database interface for Device family manager.
 */
class DevFamilyManagerFromDB implements IDevFamilyManager {
    //display name of the None family
    private static String NONE_FAMILY_DISPLAY_NAME = "None";
    //Singleton
    private static IDevFamilyManager devFamilyManagerSingleton = null;

    /**
     * Keyed by the exact name passed to getDeviceFamily, including a null key, plus the "Unknown"
     * entry written by getUnknownDevFamily. A name that resolves to nothing is cached with the
     * unknown family, so it is never looked up in the DB again.
     */
    private final Map<String, IDevFamily>
        deviceFamilyCache = new HashMap<String, IDevFamily>();


    //maps family names, aliases and display names to the preferred display name
    private  Map<String,String> preferredFamilyNameCache
        = new HashMap<String,String>();

    //Caches for getDebugNameFromDisplayName:
    //   map between entity_name and display_name for family. Populated on first call.
    // Note: both maps are populated together by the first query
    private  Map<String,String> debugFamilyNameToDisplayNameCache
        = new HashMap<String,String>();
    /**
     * Insertion-ordered, so getDeviceFamilies lists display names in the row order of the family
     * query. If two families share a display name, the later row's entity name replaces the
     * earlier one.
     */
    private  Map<String,String> displayFamilyNameToDebugNameCache
            = new LinkedHashMap<String,String>();

    // Actions read from the dev_password entries of quartus.ini
    protected final List<DevPasswordAction> devPasswordForPart
        = new ArrayList<DevPasswordAction>();
    /**
     * A non-empty family list switches getListedDeviceFamilies to the per-family path and feeds
     * applyFamilyTraitsModificationFromINI; the part list is read only by getINIEnabledParts.
     */
    protected final List<DevPasswordAction> devPasswordForFamily
        = new ArrayList<DevPasswordAction>();

    //DB stuff
    private IDeviceDB mgr;
    /**
     * Stays null when the object comes from the String constructor and initializeDefaultFamily is
     * never called.
     */
    protected String defaultFamily;


    /**
     * Constructor
     */
    public DevFamilyManagerFromDB() {
        // Order matters: the ini lists are filled before any DB work, and mgr must be assigned
        // before initializeDefaultFamily, which queries through it.
        try {
            applyQuartusINI(QuartusIni.getInstance());
            mgr = new DeviceDB();
            initializeDefaultFamily();
        } catch (DeviceDBEnvironmentException dbEnvException) {
            // Both checked DB exceptions become unchecked, so a first getInstance call can throw a
            // RuntimeException with the DB exception as its cause.
            throw new RuntimeException("Can't initialize DevFamilyManagerFromDB" +
                    ": connectivity to DB problem", dbEnvException);
        } catch (DeviceDBException dbException) {
            throw new RuntimeException("Can't initialize DevFamilyManagerFromDB" +
                    ": problem fetching default family", dbException);
        }
    }

    // Constructor that leaves the object uninitialized (no database manager set)
    public DevFamilyManagerFromDB(String ignoreMe) {}

    /**
     * Set up SQL DB Manager
     *
     * @param mgr injected database manager
     */
    protected void setManager(DeviceDB mgr) {
        // Only swaps the manager; every name cache filled through an earlier manager keeps its
        // entries.
        this.mgr = mgr;
    }

	/**
	 * Returns singleton instance
	 *
	 * @return singleton instance
	 */
    public static IDevFamilyManager getInstance() {
        // The first call builds the DB-backed instance and can throw a RuntimeException from the
        // constructor. After setInstance(null), the next call builds a fresh one.
        if(devFamilyManagerSingleton==null) {
            devFamilyManagerSingleton = new DevFamilyManagerFromDB();
        }
        return devFamilyManagerSingleton;
    }

    /**
     * Sets singleton instance
     *
     * @param newInstance new singleton instance
     */
    public static void setInstance(IDevFamilyManager newInstance) {
        devFamilyManagerSingleton = newInstance;
    }

	/**
	 * Not supported by this implementation.
	 *
	 * @param familyName family name
	 * @param otherFamilyNames variable length array of family names
	 * @return never returns
	 * @throws UnsupportedOperationException always
	 */
    @Override
    public boolean checkFamilyEquivalence(String familyName, String[] otherFamilyNames) {
        throw new UnsupportedOperationException("Check family equivalence is only " +
                "supported from DevFamilyManager");
    }


    /**
      * Get the default family
      *
      * @return Default family
      */
    @Override
    public String getDefaultFamily() {
        // Reads the value chosen once by initializeDefaultFamily; it is never recomputed here.
        return defaultFamily;
    }

    /**
     * Picks the first family entity whose is_default equals 1, normalized through
     * getPreferredName, or else the unknown name. If that family is not installed, it takes the
     * first installed name from all display_name values. If none is installed, the earlier choice
     * stays.
     */
    protected void initializeDefaultFamily() throws DeviceDBException {
       defaultFamily = UNKNOWN_FAMILY_DISPLAY_NAME;

       List<String> fams = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY,
                                   "is_default", IDeviceDB.Comparator.EQUAL_TO,
                                   "1");
       if (fams.size() > 0) {
           // Note: I am assuming there is only one family that claims to be default
           defaultFamily = getPreferredName(fams.get(0));
       }

       // If the default isn't installed, find an installed family that is.

       if (!isInstalledFamily(defaultFamily)) {
            // Scans in the collection's iteration order. isInstalledFamily goes through
            // getPreferredName, so this loop also fills preferredFamilyNameCache on its first
            // call.
            Collection<String> displayNames = mgr.getPropertyValues("display_name");
            for (String famName : displayNames) {
                if (isInstalledFamily(famName)) {
                   defaultFamily = famName;
                   break;
                }
            }
       }
    }

    /**
     * Get the list of family names
     *
     * @return Names of device families
     */
    @Override
    public List<String> getDeviceFamilies() {
        // Use cache:
        if (!displayFamilyNameToDebugNameCache.isEmpty()) {
            // Once getDebugNameFromDisplayName has filled the display-name map, its keys are
            // served without a query. Both paths append the unknown name last, so the list is
            // never empty.
            List<String> retlist = new ArrayList<String>();
            retlist.addAll(displayFamilyNameToDebugNameCache.keySet());
            retlist.add(UNKNOWN_FAMILY_DISPLAY_NAME);
            return retlist;
        } else {
            try {
                // Each row's column 0 is a display_name. Unlike the cached path, a display name
                // shared by two families appears twice here.
                List<List<String>> res = mgr.customQuery("SELECT display_name FROM family f;");
                List<String> retlist = new ArrayList<String>();
                for (List<String> list : res) {
                    String thisFamily = list.get(0);
                    retlist.add(thisFamily);
                }
                retlist.add(UNKNOWN_FAMILY_DISPLAY_NAME);
                return retlist;
            } catch (DeviceDBException ex) {
                throw new RuntimeException( "Problem getting device families", ex);
            }
        }
    }

    /**
     * Get the device family from a specified family name
     *
     * @param familyName family name
     * @return device family
     */
    @Override
    public synchronized IDevFamily getDeviceFamily(String familyName) {
        // Resolves the name in order: exact entity name, then display name, then alias. The first
        // match supplies the entity whose aliases and traits build the DevFamily. Example: for
        // alias X there is no entity X and no display_name X, the alias query returns entity E,
        // and the family is built from E with its display name first among the aliases. Every
        // result is cached under the requested name, including the unknown family for null or
        // unmatched names.
        IDevFamily cachedValue = deviceFamilyCache.get(familyName);

        if (cachedValue != null) {
            // Cache hit.
            return cachedValue;
        }

        // Cache miss. Build unknown family
        IDevFamily retval = getUnknownDevFamily();
        List<String> entity_names;
        List<String> traits;
        List<String> aliases;
        List<String> disp_name;
        String displayName = null;
        String familyEntityName = null;
        // If illegal or null family name, return Unknown family
        if (familyName != null) {
            // First make sure familyName is a legal entity:
            try {
                // Fetches the full list of family entities on every cache miss.
                entity_names = mgr.getEntities(IDeviceDB.EntityType.FAMILY);
                if (entity_names.contains(familyName)) {
                    familyEntityName = familyName;
                    disp_name = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY,
                            familyEntityName, "display_name");
                    // An entity with no display_name leaves displayName null, so even a valid
                    // entity name then yields the unknown family.
                    if (disp_name.size() != 0) {
                        displayName = disp_name.get(0);
                    }
                } else {
                    // If not, try getting entity name based on display name or
                    // alias
                    entity_names = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY,
                            "display_name", IDeviceDB.Comparator.EQUAL_TO,
                            familyName);
                    if (entity_names.size() != 0) {
                        // Found entity, family name was given as a display name
                        displayName = getDisplayNameFromDebugName(entity_names.get(0));
                        familyEntityName = entity_names.get(0);
                    } else {
                        entity_names = mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY,
                                "alias", IDeviceDB.Comparator.EQUAL_TO,
                                familyName);
                        if (entity_names.size() != 0) {
                            // Found entity, family name was given as a alias
                            displayName = getDisplayNameFromDebugName(entity_names.get(0));
                            familyEntityName = entity_names.get(0);
                        }
                        // else, leave displayName as null and return unknown family
                    } // else
                } // else

                // The display name goes first in the alias list. It is added even when null, but
                // the list is used only once a family is found.
                aliases = new ArrayList<String>();
                aliases.add(displayName);

                if (familyEntityName != null && displayName != null) //Found a family
                {
                   aliases.addAll(mgr.getPropertyValueForEntity
                                   (IDeviceDB.EntityType.FAMILY, familyEntityName,
                                    "alias"));
                   traits = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY,
                                    familyEntityName,
                                    "trait"
                                    );

                   retval = new DevFamily(familyEntityName, aliases, traits);
                } // else unknown family is returned

            } catch (DeviceDBException ex) {
                throw new RuntimeException("Problem getting device family", ex);
            }
        }

        // The unknown family is also cached here, so a bad name costs its DB queries only once.
        deviceFamilyCache.put(familyName, retval);
        return retval;
    }


	/**
	 * Get the list of listed device family names. This should return all
	 * device families able to be shown to the end user.
	 *
	 * @return Names of listed device families
	 */
    @Override
    public List<String> getListedDeviceFamilies() {
        // If quartus.ini has family-level passwords, filter per family instead.
        if (! devPasswordForFamily.isEmpty()) {
            // When any family-level ini action exists, each family's traits go through ini edits
            // via isFamilyHidden, so an action can add or remove NOT_LISTED. The SQL path below
            // sees only DB traits.
            return getListedDeviceFamiliesWithINIOn();
        }

        // The query drops every display name that any family carrying the NOT_LISTED trait uses,
        // and returns display name plus entity name. DISTINCT applies to the pair, so a display
        // name shared by two entities can appear twice.
        try {
            // First get overall list:
            List<List<String>> familyRetList = mgr.customQuery(
                "SELECT DISTINCT fam.display_name, name FROM family fam " +
                "WHERE fam.display_name NOT IN " +
                "(SELECT f.display_name FROM family f JOIN family_trait ft " +
                "ON ft.family_id == f.id JOIN trait t ON ft.trait_id = t.id " +
                "WHERE t.name == \"NOT_LISTED\");");

            List<String> retlist = new ArrayList<String>();

            for (List<String> querySet : familyRetList) {
                String familyName = querySet.get(0);
                String debugName = querySet.get(1);
                // The entity name goes straight to mgr.isInstalledFamily, skipping the name
                // normalization done by this class's isInstalledFamily.
                if (mgr.isInstalledFamily(debugName)) {
                    retlist.add(familyName);
                }
            }

            return retlist;
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting listed device families",
                    ex);
        }
    }


    /**
     * Keeps display names that are installed and not hidden after ini trait edits. Both checks
     * normalize through getPreferredName, so a long family table costs several lookups per name on
     * first use.
     */
    private List<String> getListedDeviceFamiliesWithINIOn() {
        try {
            // First get overall list:
            List<List<String>> familyRetList = mgr.customQuery(
                "SELECT display_name FROM family f;");

            List<String> retlist = new ArrayList<String>();

            for (List<String> querySet : familyRetList) {
                String familyName = querySet.get(0);
                if (isInstalledFamily(familyName)) {
                    // isFamilyHidden calls getTraits(familyName), which applies family-level ini
                    // actions before NOT_LISTED is checked.
                    if (! isFamilyHidden(familyName)) {
                        retlist.add(familyName);
                    }
                }
            }

            return retlist;
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting listed device families",
                    ex);
        }
    }

	/**
	 * Get an array of part names for specified family
	 *
	 * @param familyName family name
	 * @return Part names for specified family
	 */
    @Override
    public List<String> getPartNames(String familyName) {
        // Maps the display name to an entity name, then returns the PART entities related to that
        // family. The map comes from the filled cache or, without it, from the first family whose
        // display_name matches. A name missing from a filled cache gives null and so the immutable
        // empty list.
        try {
            List<String> retlist = Collections.emptyList();
            String  familyEntity = "";
            //Use family display name to get family debug name
            if (!displayFamilyNameToDebugNameCache.isEmpty()) {
                familyEntity = displayFamilyNameToDebugNameCache.get(familyName);
            } else {
                familyEntity =
                    mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY,
                                         "display_name",
                                         IDeviceDB.Comparator.EQUAL_TO,
                                         familyName).get(0);
            }
            if (familyEntity != null && !familyEntity.isEmpty())
            {

                retlist = mgr.getRelatedEntities(IDeviceDB.EntityType.PART,
                        IDeviceDB.EntityType.FAMILY,
                        familyEntity
                        );
            }
            return retlist;
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting part names for " +
                    familyName, ex);
        }
    }

    /**
     * Returns a new empty list for the literal "Unknown". Otherwise it returns the family's parts
     * minus getHiddenParts, which are the NOT_LISTED parts that no part-level ini action lists
     * again. removeAll acts on the very list getPartNames returned.
     */
    @Override
    public List<String> getListedPartNames(String familyName)
    {
        List<String> retlist = null;


        if (familyName.equals("Unknown"))
        {
            retlist = new ArrayList<String>();
        } else
        {
            retlist = getPartNames(familyName);
            //use trait attribute to filter out not listed parts
            Collection<String> hiddenPartlist =
                getHiddenParts(familyName, retlist);
            retlist.removeAll(hiddenPartlist);

        }
        return retlist;
    }

    /**
     * Runs one join query for the named part and builds a map from each resource's user_string to
     * its count. Counts are parsed as base-10 ints, so a non-numeric value throws
     * NumberFormatException. An unknown part gives an empty map, and a repeated user_string keeps
     * the last row's count.
     */
    @Override
    public Map<String, Integer> getPartResourcesAndCounts(String partName) {
        Map<String,Integer> retval = null;
        List<List<String>> results = null;
        try {
            retval = new HashMap<String, Integer>();
            String query_fmt = "SELECT r.user_string, pr.resource_count from resource r" +
               " JOIN part_resource pr ON pr.resource_id == r.id JOIN part p ON pr.part_id == p.id " +
               "WHERE p.name == \"%s\";";
            // The part name goes through escapeSqlString because the format places it inside a
            // double-quoted literal.
            results = mgr.customQuery(String.format(query_fmt, escapeSqlString(partName)));
            for (int i=0; i<results.size(); ++i) {
                 retval.put(results.get(i).get(0), Integer.parseInt(results.get(i).get(1), 10));
            }
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting resource counts for " +
                partName, ex);
        }
        return retval;
    }

    /**
     * Returns null when the part lacks the resource; every call reruns the full resource query.
     */
    @Override
    public Integer getPartResourceCount(String partName, String resource) {
        return getPartResourcesAndCounts(partName).get(resource);
    }

    /**
     * Reruns the same query as getPartResourceCount on every call.
     */
    @Override
    public boolean isValidResourceForPart(String partName, String resource) {
        return getPartResourcesAndCounts(partName).containsKey(resource);
    }


    /**
     * Maps any alias, entity name or display name to the family's display name. The first call
     * fills the cache from a three-part UNION ALL: alias to display, entity name to display, and
     * display to itself. A later row overwrites an earlier one with the same key. A name not in
     * the map is resolved through getDeviceFamily, and the result is cached, so an unmatched name
     * is stored with the unknown display name.
     */
    @Override
    public String getPreferredName(String familyAlias) {
        String familyDisplayName = "";
        // If the query returns no rows, the cache stays empty until the first miss below adds an
        // entry.
        if (preferredFamilyNameCache.isEmpty()) {
            String query_fmt = "SELECT fam_alias.alias, fam.display_name FROM " +
                    "family_alias fam_alias JOIN family fam ON fam.id == fam_alias.family_id union all select name, display_name from family union all select display_name, display_name from family;";
            List<List<String>> result = null;
            try {
                result = mgr.customQuery(query_fmt);
                for (int i = 0; i < result.size(); ++i) {
                    String familyKey = result.get(i).get(0);
                    String familyDispName = result.get(i).get(1);
                    preferredFamilyNameCache.put(familyKey, familyDispName);
                }
            } catch (DeviceDBException ex) {
                throw new RuntimeException( "Problem getting the aliases for all known families " + ex);
            }

        }

        if (preferredFamilyNameCache.containsKey(familyAlias)) {
            familyDisplayName = preferredFamilyNameCache.get(familyAlias);
       }  else {
            familyDisplayName = getDeviceFamily(familyAlias).getDisplayName();
            preferredFamilyNameCache.put(familyAlias, familyDisplayName);
        }
        return familyDisplayName;
    }

    /**
     * Returns the part entity's first speed_grade value, or an empty string when it has none;
     * familyName is not used.
     */
    @Override
    public String getSpeedGradeOfPart(String familyName, String part) {
        String retval = "";
        try {
            List<String> result = mgr.getPropertyValueForEntity
                                    (IDeviceDB.EntityType.PART, part, "speed_grade");
            if (result.size() > 0) {
                retval = result.get(0);
            }
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting speed grade of part " +
                part, ex);
        }
        return retval;
    }


    /**
     * Same pattern as getSpeedGradeOfPart, reading the temperature property; familyName is not
     * used.
     */
    public String getTemperatureGradeOfPart(String familyName, String part) {
        String retval = "";
        try {
            List<String> result = mgr.getPropertyValueForEntity
                                    (IDeviceDB.EntityType.PART, part, "temperature");
            if (result.size() > 0) {
                retval = result.get(0);
            }
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting temperature grade of part " +
                part, ex);
        }
        return retval;
    }

    /**
     * Same pattern, reading the package_type property; an empty string means no value.
     */
    public String getPackageTypeOfPart(String familyName, String part) {
        String retval = "";
        try {
            List<String> result = mgr.getPropertyValueForEntity
                                    (IDeviceDB.EntityType.PART, part, "package_type");
            if (result.size() > 0) {
                retval = result.get(0);
            }
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting package type of part " +
                part, ex);
        }
        return retval;
    }

    /**
     * Same pattern, reading pin_count. The value is returned as a string and is not parsed.
     */
    public String getPinCountOfPart(String familyName, String part) {
        String retval = "";
        try {
            List<String> result = mgr.getPropertyValueForEntity
                                    (IDeviceDB.EntityType.PART, part, "pin_count");
            if (result.size() > 0) {
                retval = result.get(0);
            }
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting pin count of part " +
                part, ex);
        }
        return retval;
    }

    /**
     * Returns the first DIE entity related to the part, or an empty string when there is none.
     */
    private String getDebugDeviceOfPart(String partName) {
        String retval = "";

        try {
            List<String> result = mgr.getRelatedEntities(
                        IDeviceDB.EntityType.DIE,
                        IDeviceDB.EntityType.PART,
                        partName
                );
            if( result.size() > 0 ) {
                retval = result.get(0);
            }
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting device of part " +
                partName, ex);
        }
        return retval;
    }

    /**
     * Reads base_device_debug_name from the die row with that name. It returns an empty string
     * when there is no row or no column.
     */
    private String getBaseDeviceOfDebugDevice(String debugDeviceName) {
        String retval = "";

        try {
            String query =
                String.format("SELECT base_device_debug_name FROM die" +
                              " WHERE name==\"%s\";", escapeSqlString(debugDeviceName));
            List<List<String>> results = mgr.customQuery(query);
            if (!results.isEmpty()  && !results.get(0).isEmpty()) {
                retval = results.get(0).get(0);
            }
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting base device for " +
                debugDeviceName, ex);
        }
        return retval;
    }


    /**
     * Scans getDeviceFamilies in order and tests each family with isValidPartName, one parts query
     * per family; the first family containing the part wins. If none matches, it returns the
     * unknown family's display name.
     */
    @Override
    public String getFamilyFromPart(String part) {
        String retval = null;
        List<String> families = getDeviceFamilies();
        for( String family : families) {
            if( isValidPartName(family, part) ) {
                retval = family;
                break;
            }
        }
        // If we couldn't find a family for the given part, use the unknow device
        if(retval == null) {
            retval = getUnknownDevFamily().getDisplayName();
        }
        return retval;
    }

    @Override
    public Collection<String> getTraits() {
        try {
            // Every trait value known to the DB, across all entities that have one.
            return mgr.getPropertyValues("trait");
        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem getting list of traits", ex);
        }
    }

    /**
     * Normalizes the name with getPreferredName, maps that display name to an entity, and reads
     * the family's DB traits. It then applies family-level ini actions to that collection in
     * place. A name with no entity returns the unknown family's traits without ini edits.
     */
    @Override
    public Collection<String> getTraits(String familyName) {
        List<String> retval = null;
        String fullFamilyName = getPreferredName(familyName);
        try {
            String famEntityStr = getDebugNameFromDisplayName(IDeviceDB.EntityType.FAMILY, fullFamilyName);
            // Checks both null and empty, since the display-to-entity map returns null for names
            // it lacks.
            if ("".equals(famEntityStr) || famEntityStr == null) {
                return getUnknownDevFamily().getTraits();
            }
            retval = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.FAMILY,
                                                   famEntityStr,
                                                   "trait");
            // Edits the list that mgr returned rather than a copy, which assumes that list
            // supports add and remove.
            applyFamilyTraitsModificationFromINI(fullFamilyName, retval);
        } catch (DeviceDBException ex) {
            String errorMessage = "Problem getting traits for " + fullFamilyName;
            throw new RuntimeException( errorMessage, ex);
        }
        return retval;
    }

    /**
     * Returns DB traits only; unlike getTraits(String), no ini actions are applied to parts here.
     */
    @Override
    public Collection<String> getPartTraits(String partName) {
        Collection<String> retval = null;
        try {
            retval = mgr.getPropertyValueForEntity(IDeviceDB.EntityType.PART,
                                                   partName,
                                                   "trait");
        } catch (DeviceDBException ex) {
            String errorMessage = "Problem getting traits for " + partName;
            throw new RuntimeException( errorMessage, ex);
        }
        return retval;
    }


    /**
     * Lazily builds the unknown family and caches it under "Unknown": entity "Unknown", the
     * unknown display name as its only alias, trait NOT_LISTED, and marked not installed. Once
     * this entry exists, getDeviceFamily("Unknown") returns it before any DB query.
     */
    @Override
    public IDevFamily getUnknownDevFamily() {
        IDevFamily retval = deviceFamilyCache.get("Unknown");

        // Cache miss. Build unknown family

        if( retval == null ) {
            DevFamily newFam = new DevFamily( "Unknown" ,
                                              Arrays.asList(UNKNOWN_FAMILY_DISPLAY_NAME),
                                              Arrays.asList("NOT_LISTED")
                                              );
            newFam.setInstalled(false);
            retval = newFam;
            deviceFamilyCache.put("Unknown", newFam);
        }
        return retval;
    }


    /**
     * Accepts an alias, entity or display name. getPreferredName normalizes it,
     * isValidDeviceFamily rejects names that resolve to "Unknown", and the display name is mapped
     * to an entity for mgr.isInstalledFamily. An unresolved name gives false.
     */
    @Override
    public boolean isInstalledFamily(String familyName) {
        boolean retval =false;

        String fullFamilyName = getPreferredName(familyName);
        if (fullFamilyName != null) {
            if (isValidDeviceFamily(fullFamilyName)) {
                String famEntityStr = getDebugNameFromDisplayName(IDeviceDB.EntityType.FAMILY, fullFamilyName);
                retval = mgr.isInstalledFamily(famEntityStr);
            }
        }
        return retval;
    }

    /**
     * A family counts as hidden when its traits, after ini edits, include NOT_LISTED.
     */
    protected boolean isFamilyHidden(String familyName) {
        boolean retval = false;
        if (getTraits(familyName).contains("NOT_LISTED")) {
            return true;
        }
        return retval;
    }


    /**
     * Chooses a display name: the argument when it matches the unknown display name ignoring case,
     * the unknown name for an empty string, a cached preferred name, or getDeviceFamily's display
     * name. The result is true when that name exactly equals the unknown name or equals "None"
     * ignoring case, so a family displayed as "NONE" counts as unknown. This method reads
     * preferredFamilyNameCache but never adds to it.
     */
    @Override
    public boolean isUnknownFamily(String familyName) {
        String familyDisplayName = ""; 
        if ( UNKNOWN_FAMILY_DISPLAY_NAME.equalsIgnoreCase(familyName)) {
            familyDisplayName = familyName;
        } else if ("".equalsIgnoreCase(familyName)) {
            familyDisplayName = UNKNOWN_FAMILY_DISPLAY_NAME;
        } else if (preferredFamilyNameCache.containsKey(familyName)) {
            familyDisplayName = preferredFamilyNameCache.get(familyName);
        }  else {
            familyDisplayName = getDeviceFamily(familyName).getDisplayName();
        }
        return UNKNOWN_FAMILY_DISPLAY_NAME.equals(familyDisplayName)
            || NONE_FAMILY_DISPLAY_NAME.equalsIgnoreCase(familyDisplayName);
    }

    /**
     * Determine if familyName is a valid family name
     */
    @Override
    public boolean isValidDeviceFamily(String familyName) {
        // Compares against the literal "Unknown". A new name may go through getDeviceFamily and be
        // cached by getPreferredName.
        String retval = getPreferredName(familyName);
        return !retval.equals("Unknown");
    }

    /**
     * @param trait Family Trait
     * @return true if and only if trait is a legal family trait
     */
    @Override
    public boolean isValidDeviceFamilyTrait(String trait) {
        // Fetches the full trait collection on every call.
        return getTraits().contains(trait);
    }

    /**
     * familyName must be a display name because only the display-to-entity map is consulted. The
     * family's parts are then fetched and searched one by one.
     */
    @Override
    public boolean isValidPartName(String familyName, String partName) {
        boolean retval = false;
        try {
            String famEntityStr = getDebugNameFromDisplayName(IDeviceDB.EntityType.FAMILY, familyName);
            // Get all parts in this family, see if it contains part
            retval = mgr.getRelatedEntities(IDeviceDB.EntityType.PART, IDeviceDB.EntityType.FAMILY, famEntityStr)
                .contains(partName);

        } catch (DeviceDBException ex) {
            throw new RuntimeException( "Problem checking validity of " +
                partName, ex);
        }
        return retval;
    }

    @Override
    public String getUnknownDeviceName() {
        return "Unknown";
    }

    @Override
    public String getAutoDeviceName() {
        return "Auto";
    }

    /**
     * Reads the dev_password entries from quartus.ini.
     *
     * @param db quartus.ini database
     */
    protected void applyQuartusINI(IQuartusIniDb db) {
        // Clearing first lets this run again without duplicating actions. It then reads keys
        // dev_password and dev_password0 through dev_password9, eleven in all and in that order,
        // so each list follows key order.
        devPasswordForPart.clear();
        devPasswordForFamily.clear();

        String suffixList[] = {"", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        for (String suffix : suffixList) {
            String keyName = "dev_password".concat(suffix);
            // readDevPassword calls isEmpty on this value, so getValue must return a non-null
            // string for an absent key.
            String keyValue = db.getValue(keyName);
            readDevPassword(keyValue);
        }
    }

    /**
     * Ignores an empty value; otherwise it decodes the value, wraps it in a DevPasswordAction and
     * drops it if invalid. It files the action by level, checking part level first, and an action
     * that is neither is dropped.
     */
    protected void readDevPassword(final String maybeEncodedString) {
        if (maybeEncodedString.isEmpty()) return;

        String encodedString = maybeEncodedString;
        String devicePassword = decodeDevPassword(encodedString);
        DevPasswordAction action = new DevPasswordAction(devicePassword);
        if (!action.isPasswordValid()) {
            return;
        }

        if (action.isPartLevel()) {
            devPasswordForPart.add(action);
        } else  if (action.isFamilyLevel()){
            devPasswordForFamily.add(action);
        }
        return;
    }

    /**
     * Builds a new DevPasswordDecrypt for each value; a subclass can override this to change
     * decoding.
     */
    protected String decodeDevPassword(String input) {
        return (new DevPasswordDecrypt()).decrypt(input);
    }

    /**
      * Get debug_name given a family display name.
      *
      * @param familyDisplayName Family display name
      *
      * @return The entity_name for the family
      */
    private String getDebugNameFromDisplayName(IDeviceDB.EntityType et, String familyDisplayName) {
        // Fills both name maps from one query when either map is empty, then answers from the
        // display-to-entity map; et is not used. An alias or entity name is not a key there, so it
        // returns null. An empty family table leaves both maps empty, so the query reruns on every
        // call.
        String familyDebugName = "";

        if (debugFamilyNameToDisplayNameCache.isEmpty() || displayFamilyNameToDebugNameCache.isEmpty()) {
            String query_fmt = "SELECT name, display_name FROM family;";
            List<List<String>> result = null;
            try {
                result = mgr.customQuery(query_fmt);
                for (int i = 0; i < result.size(); ++i) {
                    String familyEntityName = result.get(i).get(0);
                    String familyDispName = result.get(i).get(1);
                    debugFamilyNameToDisplayNameCache.put(familyEntityName, familyDispName);
                    displayFamilyNameToDebugNameCache.put(familyDispName, familyEntityName);
                }
            } catch (DeviceDBException ex) {
                throw new RuntimeException( "Problem getting the debug name and display name for all known families " + ex);
            }
        }

        familyDebugName = displayFamilyNameToDebugNameCache.get(familyDisplayName);

        return familyDebugName;
    }

   /**
    * Get display name from debug name. Assumes this is not unknown.
    *
    * @param debugName The family debug name
    * @return the family display name
    */

   private String getDisplayNameFromDebugName(String debugName)
       throws DeviceDBException {

       // Never returns null: an entity without display_name yields a marker string built from the
       // prefix and the debug name.
       String displayName = "NO_DISPLAY_NAME_FOR_DEBUG_NAME:" + debugName;

       List<String> displayNames = mgr.getPropertyValueForEntity
                       (IDeviceDB.EntityType.FAMILY,
                        debugName, "display_name");

       if (!displayNames.isEmpty()) {
           displayName = displayNames.get(0);
       }

       return displayName;
   }



    /**
     * When VERSION's text is the literal token "__VERSION__", a fixed four-part version string is
     * returned instead, so Version.create receives a dotted number either way.
     */
    protected String getAlteraVersion() {
        String alteraVersion = AlteraVersion.VERSION.toString();
        if ( alteraVersion.equals("__VERSION__")) {
          alteraVersion = "100.99.98.97";
        }
        return alteraVersion;
    }

    /**
     * Likewise, the literal token "__BUILD_NUMBER__" is replaced by a fixed number before
     * BuildNumber.create parses it.
     */
    protected String getAlteraBuildNumber() {
        String alteraBuildNumber = AlteraVersion.BUILD_NUMBER.toString();
        if ( alteraBuildNumber.equals("__BUILD_NUMBER__")) {
            alteraBuildNumber = "123";
        }
        return alteraBuildNumber;
    }

    /**
     * Applies each family-level modify-trait action whose family, version and build filter
     * matches, in list order. An inverted action removes the trait; any other action adds it once.
     * Later actions see earlier edits, so an add followed by an inverted remove of the same trait
     * leaves it out.
     */
    private void applyFamilyTraitsModificationFromINI(String familyName,
                                                     Collection<String> traits) {

        // Version and build are parsed once per call and shared by every action in the loop.
        Version alteraVersion
            = Version.create(getAlteraVersion());
        BuildNumber alteraBuildNumber
            = BuildNumber.create(getAlteraBuildNumber());

        for (DevPasswordAction action : devPasswordForFamily) {
            if (! action.isFamilyLevel()) continue;
            if (! action.isActionModifyFamilyTrait()) continue;
            boolean modifyThisFamilyTrait
                = action.matchFamilyPasswordFilter(familyName,
                                                   alteraVersion,
                                                   alteraBuildNumber);
            if (! modifyThisFamilyTrait) continue;

            String traitToBeModified = action.getFamilyTrait();

            if (action.isFamilyTraitInverted()) {
                traits.remove(traitToBeModified);
            } else {
                if (!traits.contains(traitToBeModified)) {
                    traits.add(traitToBeModified);
                }
            }
        }
    }

    /**
     * For each hidden part and each part-level list-parts action, checks the family and version
     * filters first. It then queries the part's die display name, pin count, package, temperature
     * and real speed grade. A part is kept when every remaining filter passes, including its part
     * traits. A part passed by several actions is added several times, which removeAll in
     * getHiddenParts handles the same way.
     */
    private Collection<String> getINIEnabledParts(String familyName,
                                                  List<String> hiddenParts) {
        List<String> result = new ArrayList<String>();
        Version alteraVersion
            = Version.create(getAlteraVersion());
        BuildNumber alteraBuildNumber
            = BuildNumber.create(getAlteraBuildNumber());
        // Collect the hidden parts that a part-level dev_password action lists again

        for (String hiddenPart : hiddenParts) {

            for (DevPasswordAction action : devPasswordForPart) {
                if (! action.isPartLevel()) continue;
                if (! action.isActionListParts()) continue;


                // The family and version filters need no query, so they run before the per-part
                // SQL.
                if (! action.matchFamilyFilter(familyName)) continue;

                if (! action.matchVersionFilter(alteraVersion, alteraBuildNumber)) continue;

                String CHECK_FAMILY_PART="SELECT pt.name, "
                                         +"device.display_name, "
                                         +"pin_count, "
                                         +"package_type, "
                                         +"temperature, "
                                         +"real_speed_grade "
                                         +"FROM part pt "
                                         +"JOIN die device ON device.id == pt.die_id "
                                         +"WHERE pt.name ==\"%s\"";

                try {
                    List<List<String>> queryresult = mgr.customQuery(String.format(CHECK_FAMILY_PART, escapeSqlString(hiddenPart)));
                    // A part with no row here, for example one with no die, is skipped for this
                    // action.
                    if (queryresult.isEmpty()) continue;

                    List<String> thisPartQuery = queryresult.get(0);

                    String thisPartName = thisPartQuery.get(0);
                    String thisPartDeviceDisplayName = thisPartQuery.get(1);

                    assert(thisPartName.equals(hiddenPart));

                    if (! action.matchDeviceFilter
                                                     (thisPartDeviceDisplayName)) continue;
                    // Columns by index: 2 pin_count, 3 package_type, 4 temperature, 5
                    // real_speed_grade.
                    if (! action.matchSpeedGradeFilter
                                                     (thisPartQuery.get(5))) continue;
                    if (! action.matchPackageTypeFilter
                                                     (thisPartQuery.get(3))) continue;
                    if (! action.matchTemperatureGradeFilter
                                                     (thisPartQuery.get(4))) continue;

                    if (! action.matchPinCountFilter
                                                     (thisPartQuery.get(2))) continue;

                    // Part traits come from the DB with one more query per part-action pair that
                    // reaches this line.
                    if (! action.matchPartTraitFilter(getPartTraits(hiddenPart))) continue;

                    result.add(hiddenPart);
                } catch (DeviceDBException ex) {
                    throw new RuntimeException( "Problem getting device families"
                                                , ex);
                }
            }
          }

            return result;
    }

    /**
     * Takes the parts in allPartList that carry NOT_LISTED and removes those that part-level ini
     * actions list again. The returned list is what getListedPartNames subtracts.
     */
    public Collection<String> getHiddenParts(String familyName,
                                      List<String> allPartList) {
        List<String> hiddenParts = null;
        try {
            hiddenParts = mgr.getSubsetMatchingFilter(allPartList,
                                                  IDeviceDB.EntityType.PART,
                                                  "trait",
                                                  IDeviceDB.Comparator.EQUAL_TO,
                                                  "NOT_LISTED");
            Collection<String> INIEnabledParts = getINIEnabledParts(familyName,
                                                                    hiddenParts);
            hiddenParts.removeAll(INIEnabledParts);
        } catch (DeviceDBException ex) {
            // On a DB error it returns an empty list, so every part stays listed and no exception
            // reaches the caller.
            hiddenParts = new ArrayList<String>();
        }

        return hiddenParts;
    }

    /**
     * Lookup the base device of a given part
     *
     * @param partName disambiguated device name
     * @return base device name
     *
     */

    @Override
    public String getBaseDeviceOfPart(String partName) {
        // do/while(false) lets each failed step break out with "Unknown": the unknown part name, a
        // die name rejected by AltString.aintBlank, or a base name it rejects.
        String retval = "Unknown";

        do {
            if (partName.equals(getUnknownDeviceName())) {
                break;
            }
            String debugDeviceName = getDebugDeviceOfPart(partName);
            if (!AltString.aintBlank(debugDeviceName)) {
                break;
            }
            String baseDeviceName = getBaseDeviceOfDebugDevice(debugDeviceName);
            if (AltString.aintBlank(baseDeviceName)) {
                retval = baseDeviceName;
            }
        } while (false);

        return retval;
    }

    // Escapes a value for use inside a double-quoted SQL string literal
    private static String escapeSqlString(String value) {
        // Doubles each double quote to match the double-quoted literals in the format strings
        // above; null stays null. Example: a"b becomes a""b.
        return value == null ? null : value.replace("\"", "\"\"");
    }

}
