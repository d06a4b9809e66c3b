/*
 * Database-backed writeable family manager. It owns a WriteableDeviceDB, gives it to the read-side
 * parent, and turns families, parts and resources into entities, properties, relations and SQL
 * rows. One lazily built instance is kept in a static field that setInstance can replace. Database
 * exceptions are rethrown as unchecked RuntimeExceptions. Several interface methods are no-ops or
 * return fixed answers here.
 */
package com.torrazo.infrastructure.devices;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * This class is the internal implementation of IDevWriteableFamilyManager. 
 * It provides a DB<->Family interface
 */
class DevWriteableFamilyManagerFromDB extends DevFamilyManagerFromDB
implements IDevFamilyManager, IDevWriteableFamilyManager { 

	/**
	 * Constructs a read/write device manager
	 */
	public DevWriteableFamilyManagerFromDB () 
	{
	  // Uses the parent's String-taking constructor. The database the parent works with is
	  // supplied afterwards through setManager, once WriteableDeviceDB is built.
	  super("Bypass parent constructor.  We need a writeable DeviceDB.");
    try
    {
      this.mgr = new WriteableDeviceDB();
    }
    catch (DeviceDBEnvironmentException e)
    {
      // Wrapping the checked exception means construction, and so getInstance, fails with an
      // unchecked exception.
      throw new RuntimeException("Failed to initialize device database.", e);
    }
    // Must follow the creation of mgr so the parent and this class share one database object.
    super.setManager(this.mgr);
	}

	public static IDevWriteableFamilyManager getInstance() {
		// Built on the first call; later calls return the same object until setInstance replaces
		// it. After setInstance(null), the next call builds a fresh one.
		if (devFamilyManagerSingleton == null) {
			devFamilyManagerSingleton = new DevWriteableFamilyManagerFromDB();
		}
		
		return devFamilyManagerSingleton;
	}
	
	public static void setInstance(IDevWriteableFamilyManager manager) {
		devFamilyManagerSingleton = manager;
	}
	
	@Override
	public void reinitializeDefaultFamily()
  {
    try
    {
      // Reruns the inherited default-family setup and turns its checked DeviceDBException into a
      // RuntimeException.
      initializeDefaultFamily();
    }
    catch (DeviceDBException e)
    {
      throw new RuntimeException("Can't reinitialize default family!");
    }
  }

  @Override
	public void addFamily(DevFamily family) {
		try {
			String familyName = family.getInternalName();
			
			// The internal name is the entity key. The display name is stored as display_name, and
			// every other display name is stored as an alias.
			this.mgr.addEntity(IDeviceDB.EntityType.FAMILY, familyName);

			String familyDisplayName = family.getDisplayName();
			this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, familyName, 
					"display_name", familyDisplayName);
			
			for (String s : family.getDisplayNames()) {
				if (!s.equals(familyDisplayName)) {
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, familyName, 
							"alias", s);
				}
			}
			
			// Empty traits are not stored. An INSTALLED trait is stored and also marks the family
			// installed.
			for (String s : family.getTraits()) {
				if (!"".equals(s)) {
				this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.FAMILY, familyName, 
						"trait", s);
				}
				if ("INSTALLED".equals(s)) {
				  this.mgr.setInstalled(familyName);
				}
			}
		} catch (DeviceDBException e) {
			throw new RuntimeException("Caught exception adding family " + family, e);
		}
	}
	
	@Override
	public void addDeviceFamilyDevices(String familyDisplayName, DevFamilyDevices devices) {
		try {
			// Looks the family up by display name, not internal name. With no match nothing is
			// added; with several, the first is used.
			List<String> results = this.mgr.getEntitiesWhere(IDeviceDB.EntityType.FAMILY, "display_name", 
					IDeviceDB.Comparator.EQUAL_TO, familyDisplayName);
			if (results.size() > 0) {
				
				String familyName = results.get(0);
				
				for (String partName : devices.getAllPartNames()) {
			
					// Each part gets a PART and a DIE entity with the same name, linked family to
					// die and die to part.
					this.mgr.addEntity(IDeviceDB.EntityType.PART, partName);
					this.mgr.addEntity(IDeviceDB.EntityType.DIE, partName);
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.DIE, partName, 
							"display_name", partName);
					this.mgr.setRelatedEntity(IDeviceDB.EntityType.FAMILY, familyName, IDeviceDB.EntityType.DIE, partName);
					this.mgr.setRelatedEntity(IDeviceDB.EntityType.DIE, partName, IDeviceDB.EntityType.PART, partName);
					
					for (String trait : devices.getPartTraits(partName)) {
					  if (!trait.isEmpty()) {
  						this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.PART, partName, 
  								"trait", trait);
					  }
					}
					
					// TODO: Make speed grade stuff more flexible
					String speedGrade = devices.getSpeedGrade(partName);
					
					// The given speed grade goes into both speed-grade properties. Temperature,
					// package, pin count and I/O count below are fixed literals for every part,
					// whatever the input.
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.PART, partName, 
							"speed_grade", speedGrade);
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.PART, partName, 
							"real_speed_grade", speedGrade);
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.PART, partName,
							"temperature", "Industrial");
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.PART, partName,
							"package_type", "FBGA");
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.PART, partName,
							"pin_count", "1932");
					this.mgr.setPropertyValueForEntity(IDeviceDB.EntityType.PART, partName,
							"user_io_count", "1000");
				}
			}
		} catch (DeviceDBException e) {
			throw new RuntimeException("Caught exception adding devices for family " + familyDisplayName, e);	
		}
	}


	@Override
	public void addResourceForPartWithCount(String partName, String resourceName, 
			String resourceUserString, int count) {
		try {
			// Get the id for the part in a fragile way
			String query = String.format(
					"SELECT p.id FROM part p WHERE p.name = \"%s\";", escapeSqlString(partName));
			// Names go into double-quoted SQL literals through escapeSqlString. If no part
			// matches, the method returns without writing.
			List<List<String>> partRows = this.mgr.customQuery(query);
			
			if (partRows.size() > 0) {
				// Checked only when assertions are enabled; otherwise the first row's id is used.
				assert partRows.size() == 1;
				String partId = partRows.get(0).get(0);
			
				String resourceStatement = String.format(
						"INSERT INTO resource (name, user_string) VALUES (\"%s\", \"%s\");",
						escapeSqlString(resourceName), escapeSqlString(resourceUserString));
			
				// The resource row is inserted first and its id read back by name, taking the
				// first row returned.
				this.mgr.sqlQueryRunner.runSQL(resourceStatement);
			
				query = String.format(
						"SELECT r.id FROM resource r WHERE r.name = \"%s\";", escapeSqlString(resourceName));
				List<List<String>> resourceRows = this.mgr.customQuery(query);
				String resourceId = resourceRows.get(0).get(0);
			
			
				String partResourceStatement = String.format(
						"INSERT INTO part_resource (part_id, resource_id, resource_count) VALUES (%s, %s, %d);",
						partId, resourceId, count);
				// The count is formatted with %d, and both ids are inserted unquoted as read from
				// the queries.
				this.mgr.sqlQueryRunner.runSQL(partResourceStatement);
			}
		} catch (DeviceDBException e) {
			throw new RuntimeException("Can't set resource count for " + partName, e);
		}
	}	

	// Doubles embedded quotes so a value stays inside its quoted SQL literal.
	private static String escapeSqlString(String value) {
		// For example, a"b becomes a""b, which SQL reads back as a"b inside a double-quoted
		// literal. Null stays null, which String.format writes as the text null.
		return value == null ? null : value.replace("\"", "\"\"");
	}
  
  // The following IDevFamilyManager required methods are no-ops.
  @Override
  public void populateQuartusDeviceFamilies()
  {
    // noop.
  }

  /**
   * Returns null, so callers of this manager get no stream.
   */
  @Override
  public InputStream createDecryptedStream(String encryptedFile)
  {
    // noop
    return null;
  }

  @Override
  public boolean partSupportsTrait(String partName, String familyName, String traitName)
  {
    // noop - allow anything
    return true;
  }

  @Override
  public void addTrait(String trait)
  {
    // noop
  }

  @Override
  public boolean isFamilyInstalled(Collection<String> traits, String family)
  {
    // Always reports the family as installed.
    return true;
  }

  /**
   * Overwrites the inherited field directly, with no call to initializeDefaultFamily and no
   * database write.
   */
  @Override
  public void setDefaultFamily(String defaultFamily)
  {
    this.defaultFamily = defaultFamily;
  }

	private static IDevWriteableFamilyManager devFamilyManagerSingleton = null;
	/**
	 * Owned by this instance and also handed to the parent through setManager in the constructor.
	 */
	private WriteableDeviceDB mgr;
}
