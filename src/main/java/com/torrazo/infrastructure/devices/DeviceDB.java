package com.torrazo.infrastructure.devices;

import com.torrazo.infrastructure.common.QuartusPrime;
import com.torrazo.utilities.AltFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Queries a SQLite database to fetch information about a combination of static
 * data about the devices and dynamic data about whether the supporting device
 * data is installed.
 */
public class DeviceDB implements IDeviceDB {
	/**
	 * The plain database file is looked up under the common devinfo path, and it must exist unless
	 * the Pro file takes its place.
	 */
	public static final String SQLITE_DATABASE_FILE = "device.db";
	/**
	 * This file is used only under Pro and only when it exists, and if so it replaces the plain
	 * one.
	 */
	public static final String SQLITE_PRO_DATABASE_FILE = "device_pro.db";

	protected SQLQueryRunner sqlQueryRunner;
	private List<String> installedFamilies = new ArrayList<>();
	/**
	 * Caches getEntities results by type, so each type is queried once per instance and later
	 * database changes are not seen.
	 */
	private Map<EntityType, List<String>> entitiesByType = new EnumMap<EntityType, List<String>>(EntityType.class);

	public DeviceDB() throws DeviceDBEnvironmentException {
		// Throws if the devinfo path is unknown, even before any Pro check.
		String databaseFile = getDatabaseFilePath(SQLITE_DATABASE_FILE);
		// Pro has it's own database, if it exists then we should use that one
		// instead.
		if (QuartusPrime.instance().isPro()) {
			final String pro_db = getDatabaseFilePath(SQLITE_PRO_DATABASE_FILE);
			if (AltFile.isExistingFile(pro_db)) {
				databaseFile = pro_db;
			}
		}
		// Existence is checked before connecting, so a missing file gives a clear environment
		// error and not a connection failure.
		if (!AltFile.isExistingFile(databaseFile)) {
			throw new DeviceDBEnvironmentException(databaseFile + " does not exist");
		}

		// The connection must be open before identifyInstalledFamilies, which queries through it.
		initConnectionToDatabaseFile(databaseFile, true);
		identifyInstalledFamilies();
	}

	// Leaves the instance without a database connection
	public DeviceDB(String ignoreMe) {
	}

	/**
	 * Replaces any earlier runner without closing it.
	 */
	void initConnectionToDatabaseFile(String databaseFile, boolean isReadOnly) throws DeviceDBEnvironmentException {
		sqlQueryRunner = new SQLQueryRunner();
		sqlQueryRunner.connect(databaseFile, isReadOnly);
	}

	/**
	 * Never returns null; it returns the joined path or throws.
	 */
	String getDatabaseFilePath(String databaseFile) throws DeviceDBEnvironmentException {
		String databaseFilePath = null;

		String devinfoPath = DevFamilyListPath.getCommonDevinfoPath();
		if (devinfoPath != null) {
			databaseFilePath = AltFile.append(devinfoPath, databaseFile);
		} else {
			throw new DeviceDBEnvironmentException("Can't find common devinfo path.");
		}

		return databaseFilePath;
	}

	/**
	 * Records the families from the database whose device data is installed
	 * in their install directory.
	 * @throws DeviceDBEnvironmentException
	 */
	void identifyInstalledFamilies() throws DeviceDBEnvironmentException {
		try {
			// DISTINCT is over the name and install_dir pair, so a family listed with two
			// directories is checked twice and may be added twice.
			String query = "SELECT DISTINCT name, install_dir FROM family";
			List<List<String>> results = customQuery(query);
			for (List<String> line : results) {
				String family = line.get(0);
				String install_dir = line.get(1);
				// A fresh one-element list is built for each row because the installation check
				// takes a collection of names.
				List<String> familyNames = new ArrayList<String>();
				familyNames.add(family);
				if (DevInstallation.isFamilyInstalled(familyNames, install_dir)) {
					installedFamilies.add(family);
				}
			}
		} catch (DeviceDBException e) {
			throw new DeviceDBEnvironmentException("Can't identify installed families", e);
		}
	}

	/**
	 * Return true if the given family is installed
	 * @param family
	 * @return true if the given family is installed
	 */
	public boolean isInstalledFamily(String family) {
		// Exact, case-sensitive match against names as stored in the family table.
		return installedFamilies.contains(family);
	}

	/**
	 * Get distinct list of strings
	 * @param type
	 * @return list of strings
	 * @throws DeviceDBException
	 */
	public List<String> getEntities(EntityType type) throws DeviceDBException {
		// The cached list is returned itself, not copied, so a caller that changes it changes what
		// later callers get.
		List<String> entities = entitiesByType.get(type);
		if (entities == null) {
			SQLQueryBuilder builder = new SQLQueryBuilder(type);
			String query = builder.getSQL();
			entities = sqlQueryRunner.getQueryResults(query, builder.columnSelected());
			entitiesByType.put(type,  entities);
		}
		return entities;
	}

	/**
	 * Get related list of entities
	 * @param wanted_type
	 * @param container_type
	 * @param container_name
	 * @return list of entities
	 * @throws DeviceDBException
	 */
	public List<String> getRelatedEntities(EntityType wanted_type, EntityType container_type, String container_name)
			throws DeviceDBException {
		SQLQueryBuilder builder = new SQLQueryBuilder(wanted_type, container_type, container_name);
		String query = builder.getSQL();
		return sqlQueryRunner.getQueryResults(query, builder.columnSelected());
	}

	/**
	 * Get property names
	 * @return list of interesting properties (column names in database)
	 */
	public List<String> getPropertyNames() {
		// Comes straight from the schema and needs no connection.
		return SQLSchema.getDataColumns();
	}

	/**
	 * Get property value for an entity
	 * @param type
	 * @param entityName
	 * @param property
	 * @return property value for entity
	 * @throws DeviceDBException
	 */
	public List<String> getPropertyValueForEntity(EntityType type, String entityName, String property)
			throws DeviceDBException {
		SQLQueryBuilder builder = new SQLQueryBuilder(type, entityName, property);
		String query = builder.getSQL();
		return sqlQueryRunner.getQueryResults(query, builder.columnSelected());
	}

	/**
	 * Get property value for entities
	 * @param type
	 * @param list_of_entities
	 * @param property
	 * @return property value of entities
	 * @throws DeviceDBException
	 */
	public List<String> getPropertyValuesForEntities(EntityType type, Collection<String> list_of_entities,
			String property) throws DeviceDBException {
		SQLQueryBuilder builder = new SQLQueryBuilder(type, list_of_entities, property);
		String query = builder.getSQL();
		return sqlQueryRunner.getQueryResults(query, builder.columnSelected());
	}

	/**
	 * Get property values
	 * @param property
	 * @return property values
	 * @throws DeviceDBException
	 */
	public List<String> getPropertyValues(String property) throws DeviceDBException {
		List<String> retval = new ArrayList<String>();
		// A null property is rejected here, before the builder turns it into table and column
		// names.
		if (null != property) {
			SQLQueryBuilder builder = new SQLQueryBuilder(property);
			String query = builder.getSQL();
			retval = sqlQueryRunner.getQueryResults(query, builder.columnSelected());
		} else {
			throw new DeviceDBException("Can't get values for null property.");
		}
		return retval;
	}

	/**
	 * Get entities that match the condition
	 * @param type
	 * @param property
	 * @param comparison
	 * @param value
	 * @return list of entities matching comparison for given property and value
	 * @throws DeviceDBException
	 */
	public List<String> getEntitiesWhere(EntityType type, String property, Comparator comparison, String value)
			throws DeviceDBException {
		SQLQueryBuilder builder = new SQLQueryBuilder(type, property, comparison, value);
		String query = builder.getSQL();
		return sqlQueryRunner.getQueryResults(query, builder.columnSelected());
	}

	/**
	 * Get the entities from list_of_entities satisfying the conditions.
	 *
	 * A database SQL operation performed is:
	 *   SELECT type.name FROM type INNER JOIN related WHERE rel.name = comparison value AND type.name IN (list_of_entities)
	 *
	 */
	public List<String> getSubsetMatchingFilter(Collection<String> list_of_entities, EntityType type, String property,
			Comparator comparison, String value) throws DeviceDBException {
		SQLQueryBuilder builder = new SQLQueryBuilder(list_of_entities, type, property, comparison, value);
		String query = builder.getSQL();
		return sqlQueryRunner.getQueryResults(query, builder.columnSelected());
	}

	/**
	 * Get the entities in list_of_entities that do not satisfy the condition.
	 */
	public List<String> filterEntities(Collection<String> list_of_entities, EntityType type, String property,
			Comparator comparison, String value) throws DeviceDBException {
		List<String> passed = getSubsetMatchingFilter(list_of_entities, type, property, comparison, value);
		// Copying keeps the caller's collection unchanged; removeAll drops every copy of a passed
		// name, and it matches by equals, so names differing only in case are not removed even
		// when the LIKE match passed them.
		List<String> failed = new ArrayList<String>(list_of_entities);
		failed.removeAll(passed);
		return failed;
	}

	/*
	 * Runs the given SQL and returns the raw result rows.
	 */
	public List<List<String>> customQuery(String query) throws DeviceDBException {
		// The query is run exactly as given, with no escaping.
		return sqlQueryRunner.getCustomQueryResults(query);
	}
}
