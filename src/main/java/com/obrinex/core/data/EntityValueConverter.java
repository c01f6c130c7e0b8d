package com.obrinex.core.data;

import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.DateTimeUtils;
import com.obrinex.core.util.Logger;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Конвертер для значений из БД в значения {@link Entity}.
 */
public class EntityValueConverter {

	/**
	 * Конвертирует значение.
	 * @param type Тип данных значения колонки
	 * @param value Исходное значение
	 * @param nullForUnsupportedTypes признак, что для неподдерживаемых типов возвращается null.
	 * @return Приведенное значение.
	 */
	public static Object convert(EntitySchemaColumnType type, Object value, boolean nullForUnsupportedTypes) {
		// DATETIME, DATE and TIME share one converter. Unlisted types yield null when
		// nullForUnsupportedTypes is set and pass through unchanged otherwise.
		Object result;
		switch (type) {
			case STRING:
				result = convertString(value);
				break;
			case GUID:
				result = convertGuid(value);
				break;
			case INTEGER:
				result = convertInteger(value);
				break;
			case DECIMAL:
				result = convertDecimal(value);
				break;
			case BOOLEAN:
				result = convertBoolean(value);
				break;
			case DATETIME:
			case DATE:
			case TIME:
				result = convertDateTime(value);
				break;
			case LOOKUP:
				result = convertLookup(value);
				break;
			default:
				result = nullForUnsupportedTypes ? null : value;
				break;
		}
		return result;
	}

	/**
	 * Генерирует полный путь к колонке.
	 * @param lookupPath Путь к предыдущей колонке.
	 * @param relativeColumnPath Путь до текущей колонки.
	 * @return Полный путь к колонке.
	 */
	public static String getColumnPath(String lookupPath, String relativeColumnPath) {
		// A null or empty lookupPath returns relativeColumnPath unchanged.
		return !StringUtils.isEmpty(lookupPath)
				? ColumnUtils.joinLookupPathColumns(lookupPath, relativeColumnPath) : relativeColumnPath;
	}

	/**
	 * Создаёт сущность справочника и устанавливает её значением колонки.
	 * @param entity Обрабатываемая сущность.
	 * @param entitySchemaManager Менеджер схем данных.
	 * @param columnPath Путь до колонки.
	 * @return Созданная сущность справочника.
	 */
	static Entity setLookupValue(Entity entity, EntitySchemaManager entitySchemaManager, String columnPath) {
		// The column must be a lookup with a reference schema. Its value is replaced by a new
		// empty entity for the caller to fill.
		EntitySchemaColumn lookupColumn = entity.getEntitySchema().getColumn(columnPath);
		EntitySchema lookupSchema = entitySchemaManager.get(lookupColumn.getReferenceSchemaName());
		Entity lookupEntity = new Entity(lookupSchema);
		entity.setRaw(columnPath, lookupEntity);
		return lookupEntity;
	}

	private static Object convertString(Object value) {
		Object result;
		if (value instanceof String) {
			result = value;
		} else {
			// String.valueOf turns a null value into the text "null".
			result = String.valueOf(value);
		}
		return result;
	}

	private static Object convertGuid(Object value) {
		Object result;
		// Only the empty string maps to null; any other value is stringified.
		if (value.equals("")) {
			result = null;
		} else {
			result = String.valueOf(value);
		}
		return result;
	}

	private static Object convertInteger(Object value) {
		Object result;
		if (value instanceof Integer) {
			result = value;
		} else {
			// Non-Integer values must be numeric strings, e.g. "42" gives 42. A Long or other type
			// throws ClassCastException.
			result = Integer.valueOf((String)value);
		}
		return result;
	}

	private static Object convertDecimal(Object value) {
		Object result;
		if (value instanceof Double) {
			result = value;
		} else if (value instanceof Float) {
			result = ((Float)value).doubleValue();
		} else {
			// Other values go through toString. Empty text gives null, and "1.5" gives 1.5.
			String valStr = value.toString();
			if (StringUtils.isEmpty(valStr)) {
				result = null;
			} else {
				result = Double.valueOf(valStr);
			}
		}
		return result;
	}

	private static Object convertBoolean(Object value) {
		Object result;
		if (value instanceof Boolean) {
			result = value;
		} else {
			if (value instanceof Integer) {
				// Only 1 is true, so 0, 2 or -1 give false. A string is true only for "true" in
				// any case, so "1" gives false.
				result = (Integer)value == 1;
			} else {
				result = Boolean.valueOf((String)value);
			}
		}
		return result;
	}

	private static Object convertDateTime(Object value) {
		Object result;
		if (value instanceof Date) {
			result = value;
		} else if (value instanceof String) {
			// Strings are parsed as ISO dates. Other non-Date values are logged and become null.
			result = DateTimeUtils.fromISOString((String)value);
		} else {
			Logger.getInstance().warn("Invalid date column value \"" + value + "\"");
			result = null;
		}
		return result;
	}

	private static Object convertLookup(Object value) {
		Object result;
		if (value instanceof Entity) {
			result = value;
		} else {
			Logger.getInstance().warn("Invalid lookup column value \"" + value + "\"");
			result = null;
		}
		return result;
	}
}
