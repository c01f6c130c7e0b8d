/*
 * Base class for entities in local system tables. The subclass supplies the schema, each new
 * instance gets a random UUID as its primary value, and every getQueryExecutor call builds a new
 * executor over the local source and the system schemas.
 */
package com.obrinex.app.entity;

import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;

import java.util.UUID;

public abstract class SystemEntity extends Entity {

	public SystemEntity() {
		this.schema = createSchema();
		setPrimaryValue(UUID.randomUUID().toString());
	}
	
	protected abstract EntitySchema createSchema();

	protected QueryExecutor getQueryExecutor() {
		return new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
	}
}
