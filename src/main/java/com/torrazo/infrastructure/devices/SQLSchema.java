/*
 * Maps device-database property and entity names to the SQLite tables and columns that hold them,
 * using stateless static lookups. WriteableDeviceDB uses getTableNameForProperty to reject a
 * property set on the wrong entity, and getColumnNameForEntity to find the name column when
 * inserting entities.
 */
package com.torrazo.infrastructure.devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SQLSchema {
	/**
	 * A new list is built on each call, so a caller may change it without affecting others.
	 */
	static List<String> getDataColumns(){
		List<String> dataColumns = new ArrayList<String>();
		dataColumns.add("alias");
		dataColumns.add("trait");
		dataColumns.add("dsp_count");
		dataColumns.add("user_io_count");
		dataColumns.add("pin_count");
		dataColumns.add("package_type");
		dataColumns.add("temperature");
		dataColumns.add("speed_grade");
		dataColumns.add("compatible_part");
		dataColumns.add("install_dir");
		dataColumns.add("display_name");
		dataColumns.add("is_default");
		return dataColumns;
	}
	
	/**
	 * Unknown properties, and display_name with an entity type other than family, die or null,
	 * return a marker rather than throwing; e.g. "foo" gives "foo_is_not_a_valid_property". For
	 * "name", entityType must be non-null, because its toString is the table name.
	 */
	static String getTableNameForProperty(String property, IDeviceDB.EntityType entityType) {
		if ("trait".equals(property)){
			return "trait";
		}else if ("alias".equals(property)) {
			return "family_alias";
		}else if ("dsp_count".equals(property)) {
			return "die";
		}else if (Arrays.asList("user_io_count","pin_count","package_type","temperature","real_speed_grade","speed_grade","compatible_part").contains(property)){
			return "part";
		}else if ("install_dir".equals(property)) {
			return "family";
		}else if ("name".equals(property)) {
			return getTableNameForEntity(entityType);
		}else if ("display_name".equals(property)) {
			List<IDeviceDB.EntityType> entities = Arrays.asList(IDeviceDB.EntityType.FAMILY,IDeviceDB.EntityType.DIE);
			if (entities.contains(entityType)){
				return getTableNameForEntity(entityType);
			}else if (entityType==null){
				return "family";
			}
		}else if ("is_default".equals(property)) {
			return "family";
		}
		
		return property+"_is_not_a_valid_property";
	}
	
	static String getTableNameForEntity(IDeviceDB.EntityType entityType){
		return entityType.toString();
	}

	static String getColumnNameForEntity(){
		return "name";
	}
	
	/**
	 * trait and compatible_part values live in a name column of another table (trait or part, per
	 * getTableNameForProperty); every other property is a column with the same name.
	 */
	static String getColumnNameForProperty(String property){
		List<String> tableLikeColumns = Arrays.asList("trait","compatible_part");
		if (tableLikeColumns.contains(property)){
			return "name";
		}
		return property;
	}

	/**
	 * Matching is exact and case-sensitive against the three lower-case table names.
	 */
	static boolean isEntity(String table_name) {
		return Arrays.asList("family","die","part").contains(table_name);
	}
}
