package com.obrinex.core.data.query;

import com.obrinex.core.data.DataValueType;

/**
 * The query parameter
 */
public final class QueryParameter {
	/**
	 * TEXT applies whenever the one-argument constructor is used. Nothing here checks that the
	 * value matches the type.
	 */
	private DataValueType dataValueType = DataValueType.TEXT;

	public DataValueType getDataValueType() {
		return dataValueType;
	}

	public void setDataValueType(DataValueType dataValueType) {
		this.dataValueType = dataValueType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	private Object value;

	/**
	 * Initializing a query parameter with a parameter value
	 * The data type defaults to TEXT
	 *
	 * @param value the initialized parameter
	 */
	public QueryParameter(Object value) {
		// Leaves dataValueType at its TEXT default, whatever the class of value.
		this.value = value;
	}

	/**
	 * Initializing a query parameter with the data type and a value
	 *
	 * @param value         an initialized parameter
	 * @param dataValueType a type of the parameter (DataValueType enum)
	 */
	public QueryParameter(Object value, DataValueType dataValueType) {
		this.dataValueType = dataValueType;
		this.value = value;
	}
}
