/*
 * Wraps a list of entities as a ResultSet, storing the list as its value.
 */
package com.obrinex.core.data;

import com.obrinex.core.entity.Entity;

import java.util.List;

/**
 * Результат выполнения данных запроса.
 */
public class EntityResultSet extends ResultSet<List<Entity>>{

	public EntityResultSet(List<Entity> value) {
		this.setValue(value);
	}
}
