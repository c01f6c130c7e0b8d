package com.obrinex.core.data.query;

/**
 * Update query to update the values of column in the rows that are defined in the FilterGroup filters
 */
public class UpdateQuery extends FilterableQuery<UpdateQuery> {

	/**
	 * @return a collection of the values of the columns for the update
	 */
	public QueryColumnValues getColumnValues() {
		return columnValues;
	}

	/**
	 * Set a collection of the values of the columns for the update
	 *
	 * @param columnValues Collection of the values of the columns for the update
	 */
	public void setColumnValues(QueryColumnValues columnValues) {
		// Returns void, unlike the chaining setters elsewhere, so it cannot be chained.
		this.columnValues = columnValues;
	}

	/**
	 * Starts empty, so getColumnValues returns non-null unless null was set.
	 */
	private QueryColumnValues columnValues = new QueryColumnValues();

	/**
	 * Initializing a new instance of UpdateQuery for the specified object schema
	 *
	 * @param rootSchemaName name of a root object schema
	 */
	public UpdateQuery(String rootSchemaName) {
		super(rootSchemaName);
	}
}
