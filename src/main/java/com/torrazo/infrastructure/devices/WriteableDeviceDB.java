/*
 * Provides a writable device database over a temporary copy of an empty database file, and writes
 * entities, properties and relations by building SQL strings that run through the inherited
 * sqlQueryRunner. The constructor copies the empty file and opens it read-write, so each instance
 * starts from the same empty content, and the copy is marked for deletion when the JVM exits.
 * Quoted text values pass through escapeSql; table names come from the entity types' toString
 * values. Installed families are tracked in memory only.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.AltFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WriteableDeviceDB extends DeviceDB implements IWriteableDeviceDB {
	private static final String EMPTY_DATABASE_FILE = "device_empty.db";
	/**
	 * Filled only by setInstalled and never written to the database.
	 */
	private List<String> installedFamilies = new ArrayList<String>();
	public WriteableDeviceDB() throws DeviceDBEnvironmentException {
		// The superclass receives this marker string instead of a path; the connection is opened
		// below through initConnectionToDatabaseFile.
		super("bypass superclass initialization because we do it here.");
		File testFile = createTestDatabase();
		if (testFile != null) {
			boolean readOnly = false;
			initConnectionToDatabaseFile(testFile.getAbsolutePath(),readOnly);
		} else {
			throw new DeviceDBEnvironmentException("Could not create a temporary test database.");
		}
	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		String newline = System.getProperty("line.separator");
		String tableNameQuery = "SELECT distinct tbl_name from sqlite_master";
		try {
			List<String> tableNames = sqlQueryRunner.getQueryResults(tableNameQuery,"tbl_name");
			for (String table:tableNames) {
				builder.append(newline + table.toUpperCase() + ":" + newline);
				String tableQuery = "SELECT * from " + table;
				List<String> table_data = sqlQueryRunner.getQueryResults(tableQuery,null);
				for (String row:table_data){
					builder.append(row + newline);
				}
			}
		} catch (DeviceDBException e) {
			throw new RuntimeException("Caught exception stringifying database: " , e);
		}

		return builder.toString();
	}

	@Override
	public void setRelatedEntity(IDeviceDB.EntityType fromEntityType, String fromEntityName, IDeviceDB.EntityType toEntityType, String toEntityName)
			throws DeviceDBException {
		// When the types print as die and family, (DIE "d1", FAMILY "f1") gives fkTable die and
		// primary family, so the statement is UPDATE die SET family_id = (SELECT id FROM family
		// WHERE family.Name = 'f1') WHERE die.Name = 'd1'. Any other pair gets a no_fk_between_
		// table name, and a primary name with no matching row sets the key to NULL.
		String fkTable = tableWithForeignKeyToOther(fromEntityType.toString(),toEntityType.toString());
		String primaryEntity = fromEntityType.toString();
		String primaryName = fromEntityName;
		String foreignValue = toEntityName;
		// If the from side is the child table, the sides are swapped so that the UPDATE always
		// targets the child row.
		if (primaryEntity.equals(fkTable)){
			primaryEntity = toEntityType.toString();
			primaryName = toEntityName;
			foreignValue = fromEntityName;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE " + fkTable + " ");
		builder.append("SET " + primaryEntity + "_id = (SELECT id ");
		builder.append("FROM " + primaryEntity + " ");
		builder.append("WHERE " + primaryEntity +".Name = " + "'" + escapeSql(primaryName) + "') ");
		builder.append("WHERE "+fkTable + ".Name = " + "'" + escapeSql(foreignValue) + "'");
		sqlQueryRunner.runSQL(builder.toString());
	}

	@Override
	public void addEntity(IDeviceDB.EntityType entityType, String entityName) throws DeviceDBException {
		if (entityName!=null){
			String table = entityType.toString();
			String columnName=SQLSchema.getColumnNameForEntity();
			String insert = "INSERT into ";
			String sql = insert+table+"("+columnName+") values ('"+escapeSql(entityName)+"')";
			sqlQueryRunner.runSQL(sql);
		}
	}

	@Override
	public void setPropertyValueForEntity(IDeviceDB.EntityType entityType, String entityName, String property, String propertyValue)
			throws DeviceDBException {
		// trait, alias and compatible_part are written through helper inserts into link tables.
		// Every other property must belong to the entity's own table and is set by a plain UPDATE
		// keyed on name; e.g. pin_count on part gives UPDATE part set pin_count='48' WHERE
		// part.name='p1'.
		String tableName = "";
		if ("trait".equals(property)){
			updateTrait(entityType,entityName,property,propertyValue);
		}else if ("alias".equals(property)) {
			if (entityType != IDeviceDB.EntityType.FAMILY) {
				throw new DeviceDBException("You can only set an alias on a family.");
			}
			updateAlias(entityType, entityName, property, propertyValue);
		}else if ("compatible_part".equals(property)) {
			// entityType is not checked here; entityName is always treated as a part name.
			addCompatiblePart(entityName,propertyValue);
		}else{
			tableName = SQLSchema.getTableNameForProperty(property, entityType);
			// An unknown property maps to a name ending in _is_not_a_valid_property, which never
			// equals an entity type, so it is rejected here.
			if (!tableName.equals(entityType.toString())){
				throw new DeviceDBException("You can not set "+property+" for "+entityType+".  Instead, set "+property+" using "+tableName+".");
			}
			String update = "UPDATE ";
			String set = " set ";
			String where= " WHERE ";
			String period=".";
			String equals = "=";
			String quote = "'";
			String sql = update+tableName+set+property+equals+quote+escapeSql(propertyValue) + quote+where+entityType.toString()+period+"name"+equals+quote+escapeSql(entityName)+quote;
			sqlQueryRunner.runSQL(sql);
		}
	}

	/**
	 * Creates a uniquely named temp file, marks it for deletion at JVM exit, then copies the empty
	 * database over it; an IOException from either step is wrapped.
	 */
	private File createTestDatabase() throws DeviceDBEnvironmentException {
		File testFile;
		try {
			testFile = File.createTempFile("test_device_db",".sqlite");
			testFile.deleteOnExit();
			AltFile.copyFile(getTestDatabaseFilePath(), testFile.getAbsolutePath());
		} catch (IOException e) {
			throw new DeviceDBEnvironmentException("Can't create test database", e);
		}
		return testFile;
	}

	private String getTestDatabaseFilePath() throws DeviceDBEnvironmentException {
		return getDatabaseFilePath(EMPTY_DATABASE_FILE);
	}
	
    /**
     * The compatible part's id is looked up first, so an unknown name throws; with duplicate names
     * the first id returned is used. That id is inlined into an INSERT…SELECT that adds one link
     * row for each part named partName, so an unknown partName inserts nothing and raises no
     * error.
     */
    private void addCompatiblePart(String partName, String compatiblePartName) throws DeviceDBException {
        String query = "SELECT id FROM part WHERE name='" + escapeSql(compatiblePartName) + "'";
    	List<String> queryResults = sqlQueryRunner.getQueryResults(query, "id");
    	if(queryResults.size() == 0) {
    		throw new DeviceDBException("Compatible part name is not a valid part.");
    	}
    	StringBuilder insertCompatiblePart = new StringBuilder();
    	insertCompatiblePart.append("INSERT INTO part_compatibility (part_id,compatible_part_id) ");
    	insertCompatiblePart.append("SELECT part.id, " + queryResults.get(0) + " ");
    	insertCompatiblePart.append("FROM part WHERE part.name = '" + escapeSql(partName) + "'");
    	sqlQueryRunner.runSQL(insertCompatiblePart.toString());
    }
	/**
	 * The link step only needs a trait row with that name to exist, whichever call created it, so
	 * a failed trait insert does not stop the link from being made.
	 */
	private void updateTrait(IDeviceDB.EntityType entityType, String entityName, String property, String propertyValue) throws DeviceDBException {
		try {
			StringBuilder addTraitQuery = new StringBuilder();
			addTraitQuery.append("INSERT INTO trait(name) values ('" + escapeSql(propertyValue) + "')");
			sqlQueryRunner.runSQL(addTraitQuery.toString());
		} catch (Exception ignored) {
			// a failed trait insert is ignored; the link below is attempted regardless
		}

		StringBuilder insertIntoEntityTrait = new StringBuilder();
		// Joins the entity row and the trait row by name and inserts their ids into the
		// <entity>_trait table; if either row is missing, nothing is inserted.
		insertIntoEntityTrait.append("INSERT INTO " + entityType.toString() + "_trait (" + entityType.toString() + "_id, trait_id) ");
		insertIntoEntityTrait.append("SELECT EntityType.id, trait.id ");
		insertIntoEntityTrait.append("FROM " + entityType.toString() + " EntityType ");
		insertIntoEntityTrait.append("JOIN trait ");
		insertIntoEntityTrait.append("ON trait.name = '" + escapeSql(propertyValue) + "' ");
		insertIntoEntityTrait.append("WHERE EntityType.name = '" + escapeSql(entityName) + "' ");
		sqlQueryRunner.runSQL(insertIntoEntityTrait.toString());
	}

	/**
	 * Inserts one alias row for each entity row with that name, e.g. alias 'x' for family 'f1'
	 * adds ('x', id of f1) to family_alias; if no entity matches, nothing is inserted.
	 */
	private void updateAlias(IDeviceDB.EntityType entityType, String entityName, String property, String alias) throws DeviceDBException {
		StringBuilder insertIntoEntityAlias = new StringBuilder();
		String typeName = entityType.toString();
		insertIntoEntityAlias.append("INSERT INTO " + typeName + "_alias ( alias, " + typeName + "_id) ");
		insertIntoEntityAlias.append("SELECT '" + escapeSql(alias) + "', " + typeName + ".id ");
		insertIntoEntityAlias.append("FROM " + typeName + " ");
		insertIntoEntityAlias.append("WHERE name='" + escapeSql(entityName) + "' ");
		sqlQueryRunner.runSQL(insertIntoEntityAlias.toString());		
	}
	/**
	 * Duplicates are kept; isInstalledFamily checks only whether the name is present.
	 */
	void setInstalled(String underInstallation) {
		installedFamilies.add(underInstallation);
	}
	@Override
	public boolean isInstalledFamily(String familyName) {
		return installedFamilies.contains(familyName);
	}
	/**
	 * Returns the child table of the family–die or die–part pair, in either argument order; any
	 * other pair returns no_fk_between_<table1>_and_<table2>.
	 */
	String tableWithForeignKeyToOther(String table1, String table2){
		String schemaErrorTable="no_fk_between_"+table1+"_and_"+table2;
		// && binds tighter than ||, so each side of the || is a complete pair test.
		if ("family".equals(table1) && "die".equals(table2)|| 
				"family".equals(table2) && "die".equals(table1)){
			return "die";
		}
		if ("die".equals(table1) && "part".equals(table2) || "die".equals(table2) && "part".equals(table1)){
			return "part";
		}
		return schemaErrorTable;
	}

	// doubles single quotes so a value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// e.g. O'Neil becomes O''Neil; null stays null, and once concatenated between quotes it
		// becomes the literal text null.
		return value == null ? null : value.replace("'", "''");
	}
}
