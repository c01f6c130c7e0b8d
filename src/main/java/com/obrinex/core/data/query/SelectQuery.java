package com.obrinex.core.data.query;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The query that retrieves data
 */
public class SelectQuery extends FilterableQuery<SelectQuery> {
	/**
	 * Marker for "no limit". hasRowsLimit and isPageable compare against exactly -1, so any other
	 * negative rowCount counts as a limit.
	 */
	public static final int ALL_ROWS = -1;

	/**
	 * @return a copy of the collection of schema columns to retrieve
	 */
	public QueryColumns getColumns() {
		// columns is null only after setColumns(null); in that case an empty collection is
		// returned.
		if (columns == null) {
			return new QueryColumns();
		}
		// The returned collection is new, so adding to it does not change this query. It holds the
		// same QueryColumn objects, though.
		QueryColumns cols = new QueryColumns();
		for (Map.Entry<String, QueryColumn> entry : columns.entrySet()) {
			cols.put(entry.getKey(), entry.getValue());
		}
		return cols;
	}

	/**
	 * Set a collection of schema columns to retrieve
	 *
	 * @param queryColumns a collection of schema columns to retrieve
	 * @return a reference to this query
	 */
	public SelectQuery setColumns(QueryColumns queryColumns) {
		// Keeps the given collection itself, unlike the copying getter. After null is passed here,
		// addColumn throws NullPointerException until columns are set again.
		columns = queryColumns;
		return this;
	}

	/**
	 * @return whether the request contains all columns of the table
	 */
	public boolean isAllColumns() {
		return allColumns;
	}

	/**
	 * @param allColumns whether the request contains all columns of the table
	 * @return a reference to this query
	 */
	public SelectQuery setAllColumns(boolean allColumns) {
		this.allColumns = allColumns;
		return this;
	}

	private boolean allColumns = false;
	private boolean isDistinct = false;
	private int rowCount = ALL_ROWS;
	/**
	 * -1 means no offset. Paging needs an offset of 0 or more together with a row limit.
	 */
	private int rowsOffset = -1;
	private String defaultPrimaryColumnName = "Id";
	private QueryColumns columns = new QueryColumns();
	private boolean isHierarchical = false;
	private int hierarchicalMaxDepth = 0;
	private String hierarchicalColumnName = "";
	private String hierarchicalColumnValue = "";
	private boolean useLocalization = true;
	private boolean useRecordDeactivation = false;

	/**
	 * @return whether the request retrieves only distinct rows
	 */
	public boolean isDistinct() {
		return isDistinct;
	}

	/**
	 * @param isDistinct whether the request retrieves only distinct rows
	 * @return a reference to this query
	 */
	public SelectQuery setDistinct(boolean isDistinct) {
		this.isDistinct = isDistinct;
		return this;
	}

	/**
	 * @return the maximum number of the rows in the query result
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * @return whether the number of rows in the query result is limited
	 */
	public boolean hasRowsLimit() {
		return rowCount != ALL_ROWS;
	}

	/**
	 * Set the maximum number of the rows in the query result
	 *
	 * @param rowCount Default = -1 - all rows
	 * @return a reference to this query
	 */
	public SelectQuery setRowCount(int rowCount) {
		this.rowCount = rowCount;
		return this;
	}

	/**
	 * Get the number of rows that will be omitted in the beginning of the query result (OFFSET FETCH)
	 *
	 * @return the number of rows that are omitted in the beginning of the query result
	 */
	public int getRowsOffset() {
		return rowsOffset;
	}

	/**
	 * Set the number of rows that will be omitted in the beginning of the query result (OFFSET FETCH).
	 *
	 * @param rowsOffset a value of the number of rows that are omitted in the beginning of the query result
	 * @return a reference to this query
	 */

	public SelectQuery setRowsOffset(int rowsOffset) {
		this.rowsOffset = rowsOffset;
		return this;
	}

	/**
	 * @return the name of the primary column
	 */

	public String getDefaultPrimaryColumnName() {
		return defaultPrimaryColumnName;
	}

	/**
	 * @param defaultPrimaryColumnName - the name of the primary column
	 * @return a reference to this query
	 */
	public SelectQuery setDefaultPrimaryColumnName(String defaultPrimaryColumnName) {
		this.defaultPrimaryColumnName = defaultPrimaryColumnName;
		return this;
	}

	/**
	 * @return whether the query uses paging: a row limit is set and the offset is not negative
	 */
	public boolean isPageable() {
		// Examples: rowCount 20 with offset 0 is pageable; 20 with offset -1 is not; ALL_ROWS with
		// offset 40 is not.
		if (rowCount == ALL_ROWS) {
			return false;
		} else {
			return rowsOffset >= 0;
		}
	}

	/**
	 * @return whether the request is hierarchical
	 */
	public boolean isHierarchical() {
		return isHierarchical;
	}

	/**
	 * Set whether the request is hierarchical
	 * @param isHierarchical a flag that indicates whether the request is hierarchical
	 * @return a reference to this query
	 */
	public SelectQuery setHierarchical(boolean isHierarchical) {
		this.isHierarchical = isHierarchical;
		return this;
	}

	/**
	 * @return the maximum number of the levels in the hierarchical request
	 */

	public int getHierarchicalMaxDepth() {
		return hierarchicalMaxDepth;
	}

	/**
	 * Set the maximum number of the levels in the hierarchical request
	 *
	 * @param hierarchicalMaxDepth Maximum depth of nesting
	 * @return a reference to this query
	 */
	public SelectQuery setHierarchicalMaxDepth(int hierarchicalMaxDepth) {
		this.hierarchicalMaxDepth = hierarchicalMaxDepth;
		return this;
	}

	/**
	 * @return the name of the column that is used in a hierarchical query to build the hierarchy
	 */
	public String getHierarchicalColumnName() {
		return hierarchicalColumnName;
	}

	/**
	 * Set the name of the column that is used in a hierarchical query to build the hierarchy
	 *  @param hierarchicalColumnName the name of the column that is used in a hierarchical query to build the hierarchy
	 * @return a reference to this query
	 */
	public SelectQuery setHierarchicalColumnName(String hierarchicalColumnName) {
		this.hierarchicalColumnName = hierarchicalColumnName;
		return this;
	}

	/**
	 * @return the root column value of a hierarchical query
	 */
	public String getHierarchicalColumnValue() {
		return hierarchicalColumnValue;
	}

	/**
	 * Set the initial value of the column that is used in a hierarchical query to build the hierarchy
	 * @param hierarchicalColumnValue the root column value of a hierarchical query
	 * @return a reference to this query
	 */
	public SelectQuery setHierarchicalColumnValue(String hierarchicalColumnValue) {
		this.hierarchicalColumnValue = hierarchicalColumnValue;
		return this;
	}

	/**
	 * @return an indication of the possibility of localization
	 */
	public boolean isUseLocalization() {
		return useLocalization;
	}

	/**
	 * Set an indication of the possibility of localization of the values
	 * Default value = true
	 *
	 * @param useLocalization the flag that specifies the possibility of substitution of localization values
	 * @return a reference to this query
	 */
	public SelectQuery setUseLocalization(boolean useLocalization) {
		this.useLocalization = useLocalization;
		return this;
	}

	/**
	 * @return a flag that indicates whether the query returns the results from the deactivated entries
	 */
	public boolean isUseRecordDeactivation() {
		return useRecordDeactivation;
	}

	/**
	 * @param useRecordDeactivation a flag that indicates whether the query returns the results from the deactivated entries
	 * @return a reference to this query
	 */
	public SelectQuery setUseRecordDeactivation(boolean useRecordDeactivation) {
		this.useRecordDeactivation = useRecordDeactivation;
		return this;
	}

	/**
	 * Initializing a new instance of the select query class
	 *
	 * @param rootSchemaName the name of the root schema
	 */
	public SelectQuery(String rootSchemaName) {
		super(rootSchemaName);
	}

	/**
	 * Add a column to a selection, keyed by its alias or, if the alias is empty, by its column path
	 *
	 * @param queryColumn an object of column within the selection
	 * @return a reference to this query
	 */
	public SelectQuery addColumn(QueryColumn queryColumn) {
		// Stays null when the expression is not a column expression.
		String columnPath = null;
		String alias = queryColumn.getAlias();
		QueryExpression expression = queryColumn.getExpression();
		if (expression instanceof QueryColumnExpression) {
			QueryColumnExpression queryColumnExpression = (QueryColumnExpression) expression;
			columnPath = queryColumnExpression.getColumnPath();
		}
		// StringUtils.isEmpty treats null and "" alike, so an empty alias falls back to the path.
		// A non-column expression without an alias gets a null key. A column with an existing key
		// replaces the earlier one.
		String columnKey = StringUtils.isEmpty(alias) ? columnPath : alias;
		columns.put(columnKey, queryColumn);
		return this;
	}

	/**
	 * Add a column to a selection
	 *
	 * @param columnName column name
	 * @return a reference to this query
	 */
	public SelectQuery addColumn(String columnName) {
		columns.putColumn(columnName);
		return this;
	}

	/**
	 * Add an aliased column by its name
	 *
	 * @param path  the name of the column
	 * @param alias alias of the column
	 * @return a reference to this query
	 */
	public SelectQuery addColumn(String path, String alias) {
		columns.putColumn(path, alias);
		return this;
	}

	/**
	 * Set the columns with using their names
	 *
	 * @param columnList List of the column names
	 * @return a reference to this query
	 */
	public SelectQuery setColumns(List<String> columnList) {
		// Replaces the whole column set rather than adding to it. An empty list clears the
		// columns, and a null list throws NullPointerException.
		QueryColumns queryColumns = new QueryColumns();
		for (String column : columnList) {
			queryColumns.putColumn(column);
		}
		this.columns = queryColumns;
		return this;
	}
}
