/*
 * Serves a fixed set of system schemas from one static map, registered by name when the class
 * loads. All instances share that map and therefore return the same schema objects. get throws
 * NoSuchElementException for an unknown name, while has only reports whether the name is present.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class SystemEntitySchemaManager extends EntitySchemaManager {

	private static Map<String, EntitySchema> sysEntitySchemas = 
			new HashMap<String, EntitySchema>();
	
	static {
		// Each key is the schema's own name; if two schemas shared a name, the later one would
		// replace the earlier.
		putSysEntitySchema(new SettingsEntitySchema());
		putSysEntitySchema(new RecentsEntitySchema());
		putSysEntitySchema(new ApplicationSettingsEntitySchema());
		putSysEntitySchema(new FileCacheEntitySchema());
		putSysEntitySchema(new SyncDateEntitySchema());
		putSysEntitySchema(new ExportLogEntitySchema());
		putSysEntitySchema(new SyncErrorLogEntitySchema());
		putSysEntitySchema(new WorkplaceEntitySchema());
		putSysEntitySchema(new WebAppSettingEntitySchema());
		putSysEntitySchema(new ServerEntitySchema());
		putSysEntitySchema(new WebAppProfileDataEntitySchema());
		putSysEntitySchema(new ProfileDataEntitySchema());
		putSysEntitySchema(new SystemLookupEntitySchema());
		putSysEntitySchema(new SystemDataEntitySchema());
		putSysEntitySchema(new SystemLogEntitySchema());
		putSysEntitySchema(new DemoSiteEntitySchema());
		putSysEntitySchema(new FeatureEntitySchema());
	}
	
	private static void putSysEntitySchema(EntitySchema entitySchema) {
		sysEntitySchemas.put(entitySchema.getName(), entitySchema);
	}
	
	@Override
	public EntitySchema get(String name) throws NoSuchElementException {
		EntitySchema entitySchema = sysEntitySchemas.get(name);
		if (entitySchema == null) {
			// The message quotes the requested name, for example: System entity schema "Foo" is
			// not defined.
			throw new NoSuchElementException("System entity schema \"" + name + "\" is not defined");
		}
		return entitySchema;
	}

	@Override
	public boolean has(String name) {
		return sysEntitySchemas.containsKey(name);
	}

}
