/*
 * Supplies entity schemas built from application metadata and caches each one in a per-instance
 * concurrent map after first use. A static map shared by all instances holds two predefined
 * push-notification schemas, which win over metadata for their names. get fills the cache lazily,
 * and has answers without filling it. getAll bulk-loads entities and then returns a snapshot of
 * the cache.
 */
package com.obrinex.app.entity;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.entity.MetadataEntitySchema;
import com.obrinex.core.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MetadataEntitySchemaManager extends EntitySchemaManager {

	/**
	 * Filled once by the static block and only read after that.
	 */
	private static Map<String, EntitySchema> predefinedEntitySchemas = new HashMap<String, EntitySchema>();
	private Map<String, EntitySchema> entities = new ConcurrentHashMap<String, EntitySchema>();
	private ApplicationMetadata applicationMetadata;
	
	static {
		putDefaultEntitySchema(new MetadataPushNotificationTokenEntitySchema());
		putDefaultEntitySchema(new MetadataPushNotificationServiceEntitySchema());
	}

	private static void putDefaultEntitySchema(EntitySchema entitySchema) {
		predefinedEntitySchemas.put(entitySchema.getName(), entitySchema);
	}

	public MetadataEntitySchemaManager(ApplicationMetadata applicationMetadata) {
		this.applicationMetadata = applicationMetadata;
	}

	private void putEntitySchema(String entityName, JSONObject entity) throws InvalidMetadataException {
		EntitySchema entitySchema = new MetadataEntitySchema(entity);
		entities.put(entityName, entitySchema);
	}

	@Override
	public EntitySchema get(String name) throws NoSuchElementException {
		// On a cache miss the predefined schema is used if one exists. Otherwise the entity JSON
		// is read and parsed, and an InvalidMetadataException becomes a NoSuchElementException
		// with the same message.
		if (!entities.containsKey(name)) {
			if (predefinedEntitySchemas.containsKey(name)) {
				entities.put(name, predefinedEntitySchemas.get(name));
			} else {
				try {
					putEntitySchema(name, applicationMetadata.readEntity(name));
				} catch (InvalidMetadataException e) {
					throw new NoSuchElementException(e.getMessage());
				}
			}
		}
		return entities.get(name);
	}

	@Override
	public boolean has(String name) {
		if (!entities.containsKey(name)) {
			return predefinedEntitySchemas.containsKey(name) || applicationMetadata.hasEntity(name);
		}
		return true;
	}
	
	public Map<String, EntitySchema> getAll() {
		try {
			// Passes the names already cached to the metadata reader. Schemas parsed before any
			// failure stay cached, and the exception is only logged.
			Map<String, JSONObject> result = applicationMetadata.readAllEntities(entities.keySet());
			for (Map.Entry<String, JSONObject> entity : result.entrySet()) {
				String name = entity.getKey();
				JSONObject metadata = entity.getValue();
				putEntitySchema(name, metadata);
			}
		} catch(Exception e) {
			Logger.getInstance().error(e);
		}
		// Returns a copy, so callers can change the map without affecting the cache.
		return new HashMap<String, EntitySchema>(entities);
	}
}
