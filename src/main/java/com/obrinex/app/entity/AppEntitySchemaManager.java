/*
 * Resolves entity schemas by name from two sources: the fixed system schemas and the schema
 * manager held by the application metadata. Each lookup first asks the system manager whether it
 * knows the name. A system schema therefore shadows any metadata schema with the same name.
 */
package com.obrinex.app.entity;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.NoSuchElementException;

public class AppEntitySchemaManager extends EntitySchemaManager {

	private SystemEntitySchemaManager systemEntitySchemaManager;
	private ApplicationMetadata applicationMetadata;

	private AppEntitySchemaManager(ApplicationMetadata applicationMetadata) {
		systemEntitySchemaManager = new SystemEntitySchemaManager();
		this.applicationMetadata = applicationMetadata;
	}
	
	public static EntitySchemaManager getInstance(ApplicationMetadata applicationMetadata) {
		return new AppEntitySchemaManager(applicationMetadata);
	}
	
	/**
	 * Any name the system manager lacks goes to the metadata manager, including names neither
	 * source knows.
	 */
	private EntitySchemaManager getEntitySchemaManager(String name) {
		if (systemEntitySchemaManager.has(name)) {
			return systemEntitySchemaManager;
		}
		return applicationMetadata.getEntitySchemaManager();
	}
	
	@Override
	public EntitySchema get(String name) throws NoSuchElementException {
		return getEntitySchemaManager(name).get(name);
	}

	@Override
	public boolean has(String name) {
		return getEntitySchemaManager(name).has(name);
	}

}
