package com.obrinex.core.data;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

import java.util.HashMap;

/**
 * Типы данных. Соответствуют типам хранимых в БД данных.
 */
public enum DataValueType {
	/**
	 * Globally unique identifier.
	 */
	GUID(0),

	/**
	 * Текст.
	 */
	TEXT(1),

	/**
	 * Целое число.
	 */
	INTEGER(4),

	/**
	 * Число с плавающей запятой.
	 */
	FLOAT(5),

	/**
	 * Тип для валют и денежных значений.
	 */
	MONEY(6),

	/**
	 * Дата и время.
	 */
	DATE_TIME(7),

	/**
	 * Дата.
	 */
	DATE(8),

	/**
	 * Время.
	 */
	TIME(9),

	/**
	 * Ссылка на справочник.
	 */
	LOOKUP(10),

	ENUM(11),

	/**
	 * Логический тип.
	 */
	BOOLEAN(12),

	/**
	 * Бинарные данные.
	 */
	BLOB(13),

	/**
	 * Изображение.
	 */
	IMAGE(14),

	CUSTOM_OBJECT(15),

	IMAGELOOKUP(16),

	COLLECTION(17),

	COLOR(18),

	LOCALIZABLE_STRING(19),

	ENTITY(20),

	ENTITY_COLLECTION(21),

	ENTITY_COLUMN_MAPPING_COLLECTION(22),

	HASH_TEXT(23),

	SECURE_TEXT(24),

	/**
	 * Файл.
	 */
	FILE(25),

	MAPPING(26),

	SHORT_TEXT(27),

	MEDIUM_TEXT(28),

	MAXSIZE_TEXT(29),

	LONG_TEXT(30),

	FLOAT1(31),

	FLOAT2(32),

	FLOAT3(33),

	FLOAT4(34),

	LOCALIZABLE_PARAMETER_VALUES_LIST(35),

	METADATA_TEXT(36),

	STAGE_INDICATOR(37),

	OBJECT_LIST(38),

	COMPOSITE_OBJECT_LIST(39);

	/**
	 * Reverse lookup from numeric code. It is filled once in the static block, after all constants
	 * exist.
	 */
	private static HashMap<Integer, DataValueType> map = new HashMap<Integer, DataValueType>();
	private final int value;

	static {
		for (DataValueType type : DataValueType.values()) {
			map.put(type.value, type);
		}
	}

	/**
	 * Инициализация объекта типа данных.
	 * @param code Числовой код типа данных.
	 */
	DataValueType(int code) {
		this.value = code;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for a code no constant uses, e.g. 2, 3 or 40.
	 */
	public static DataValueType valueOf(int value) {
		return map.get(value);
	}

	/**
	 * Возвращает соответствующий схеме данных тип значения.
	 * @param entitySchema схема данных.
	 * @param columnName название колонки.
	 * @return тип значения.
	 */
	public static DataValueType getByEntitySchemaColumn(EntitySchema entitySchema, String columnName) {
		// The schema must report a non-null type for the column, since switching on null throws
		// NullPointerException.
		EntitySchemaColumnType type = entitySchema.getColumnType(columnName);
		switch (type) {
			case GUID:
				return GUID;
			case STRING:
				return TEXT;
			case DATETIME:
				return DATE_TIME;
			case DATE:
				return DATE;
			case TIME:
				return TIME;
			case INTEGER:
				return INTEGER;
			// Decimal columns map to FLOAT, never to MONEY or the FLOAT1 to FLOAT4 codes.
			case DECIMAL:
				return FLOAT;
			case BOOLEAN:
				return BOOLEAN;
			case LOOKUP:
				return LOOKUP;
			case BINARY:
				return BLOB;
			case IMAGE:
				return IMAGE;
			// Column types not listed fall back to TEXT.
			default:
				return TEXT;
		}
	}
}
