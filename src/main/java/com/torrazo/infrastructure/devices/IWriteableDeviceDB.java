/*
 * Write counterpart to IDeviceDB: adds named entities, sets one property on a named entity, and
 * links an entity to a container entity.
 */
package com.torrazo.infrastructure.devices;

public interface IWriteableDeviceDB {
	public void addEntity(IDeviceDB.EntityType type, String new_entity_name) throws DeviceDBException;
	public void setPropertyValueForEntity(IDeviceDB.EntityType type, String entity_name,
			String property, String new_value) throws DeviceDBException;
	public void setRelatedEntity(IDeviceDB.EntityType wanted_type, String wanted_name,
			IDeviceDB.EntityType container_type, String container_name) throws DeviceDBException;
}
