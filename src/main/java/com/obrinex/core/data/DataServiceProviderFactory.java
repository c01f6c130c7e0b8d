/*
 * Supplies query providers that run every query kind against the remote DataService. Each factory
 * method wraps the given query, together with the inherited entitySchemaManager, in the matching
 * DataService provider class. getDataSourceType reports REMOTE so callers can tell this factory
 * from a local one.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;

/**
 * Фабрика провайдеров запросов, работающих с удалённым DataService.
 */
public class DataServiceProviderFactory extends DataQueryProviderFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectQueryProvider createSelectProvider(SelectQuery query) {
		return new DataServiceSelectQueryProvider(query, entitySchemaManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChangeQueryProvider createInsertProvider(InsertQuery query) {
		return new DataServiceInsertQueryProvider(query, entitySchemaManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChangeQueryProvider createUpdateProvider(UpdateQuery query) {
		return new DataServiceUpdateQueryProvider(query, entitySchemaManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChangeQueryProvider createDeleteProvider(DeleteQuery query) {
		return new DataServiceDeleteQueryProvider(query, entitySchemaManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BatchChangeQueryProvider createBatchChangeProvider(BatchQuery query) {
		// Batch change and batch select use separate providers, since getBatchRequestContent
		// rejects a batch that mixes select and change queries.
		return new DataServiceBatchChangeQueryProvider(query, entitySchemaManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BatchSelectQueryProvider createBatchSelectProvider(BatchQuery query) {
		return new DataServiceBatchSelectQueryProvider(query, entitySchemaManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataSourceType getDataSourceType() {
		return DataSourceType.REMOTE;
	}
}
