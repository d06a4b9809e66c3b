/*
 * Read interface that DeviceDB implements over the SQLite device database: entities are chosen by
 * EntityType, filtered by Comparator conditions on properties, and returned as string lists.
 */
package com.torrazo.infrastructure.devices;

import java.util.Collection;
import java.util.List;

public interface IDeviceDB {
	// The order that they are listed is the order in the database hierarchy
	public enum EntityType {
		FAMILY ("family"),
		DIE ("die"),
		PART ("part");

		private final String name;

		private EntityType(String s) {
			name = s;
		}
		/**
		 * Yields the lower-case name, matching the part, die and family tables that
		 * SQLQueryBuilder joins across.
		 */
		public String toString() {return this.name;}
	}
	
	/**
	 * SQLQueryBuilder writes EQUAL_TO as LIKE and NOT_EQUAL_TO as <>; for LESS_THAN and
	 * GREATER_THAN a numeric value stays unquoted.
	 */
	public enum Comparator {
		LESS_THAN,
		EQUAL_TO,
		GREATER_THAN,
		NOT_EQUAL_TO
	}

	public List<String> getEntities(EntityType type) throws DeviceDBException;
	public List<String> getRelatedEntities(EntityType wanted_type, EntityType container_type, String container_name) throws DeviceDBException;
	public List<String> getPropertyNames();
	public List<String> getPropertyValues(String property) throws DeviceDBException;
	public List<String> getPropertyValueForEntity(EntityType type, String entity_name, String property)
			throws DeviceDBException;
	public List<String> getPropertyValuesForEntities(EntityType type, Collection<String> list_of_entities,
			String property) throws DeviceDBException;
	public List<String> getEntitiesWhere(EntityType type, String property, Comparator comparison, String value)
			throws DeviceDBException;
	public List<String> getSubsetMatchingFilter(Collection<String> list_of_entities, EntityType type, String property,
			Comparator comparison, String value) throws DeviceDBException;
	/**
	 * Returns the entries of list_of_entities that getSubsetMatchingFilter does not return.
	 */
	public List<String> filterEntities(Collection<String> list_of_entities, EntityType type, String property,
			Comparator comparison, String value) throws DeviceDBException;
	/**
	 * Answers from the family list DeviceDB gathers once in its constructor.
	 */
	public boolean isInstalledFamily(String family);

	// For some unlucky times when editing each and every column value is not enough.
	public List<List<String>> customQuery(String query) throws DeviceDBException;
}
