/*
 * Numeric codes for macro kinds, with a HashMap filled once at class load to map codes back to
 * constants. Lookup goes by the declared number, not by ordinal, because the numbering has a gap.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

/**
 * Predefined types of macros
 */
public enum QueryMacrosType {
	NONE(0),
	CURRENT_USER(1),
	CURRENT_USER_CONTACT(2),
	YESTERDAY(3),
	TODAY(4),
	TOMORROW(5),
	PREVIOUS_WEEK(6),
	CURRENT_WEEK(7),
	NEXT_WEEK(8),
	PREVIOUS_MONTH(9),
	CURRENT_MONTH(10),
	NEXT_MONTH(11),
	PREVIOUS_QUARTER(12),
	CURRENT_QUARTER(13),
	NEXT_QUARTER(14),
	PREVIOUS_HALF_YEAR(15),
	CURRENT_HALF_YEAR(16),
	NEXT_HALF_YEAR(17),
	PREVIOUS_YEAR(18),
	CURRENT_YEAR(19),
	PREVIOUS_HOUR(20),
	CURRENT_HOUR(21),
	NEXT_HOUR(22),
	NEXT_YEAR(23),
	NEXT_N_DAYS(24),
	PREVIOUS_N_DAYS(25),
	NEXT_N_HOURS(26),
	PREVIOUS_N_HOURS(27),
	/**
	 * Codes jump from 27 to 34 here, so 28 through 33 have no constant.
	 */
	PRIMARY_COLUMN(34),
	PRIMARY_DISPLAY_COLUMN(35),
	PRIMARY_IMAGE_COLUMN(36),
	DAY_OF_YEAR_TODAY(37),
	DAY_OF_YEAR_TODAY_PLUS_DAYS_OFFSET(38),
	NEXT_N_DAYS_OF_YEAR(39),
	PREVIOUS_N_DAYS_OF_YEAR(40);

	private static HashMap<Integer, QueryMacrosType> map = new HashMap<Integer, QueryMacrosType>();
	private final int value;
	private QueryMacrosType(int value){this.value=value;}
	public int getValue() { return value;}
	static {
		for (QueryMacrosType macrosType : QueryMacrosType.values()) {
			map.put(macrosType.value, macrosType);
		}
	}
	/**
	 * Returns null for an unmapped code, including any value in the 28 to 33 gap.
	 */
	public static QueryMacrosType valueOf(int i) {
		return map.get(i);
	}
}
