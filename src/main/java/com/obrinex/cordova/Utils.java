/*
 * Reads a value from the SysMobileSettings table by its code.
 */
package com.obrinex.cordova;

import android.content.Context;

import com.obrinex.core.db.DBEngine;
import com.obrinex.core.db.DBSelectResult;

public final class Utils {

	public static String getSysSettingValue(Context context, String code, String defaultValue)
			throws Exception {
		// Uses a fresh DatabaseHelper, which reaches the same engine through DBEngineManager.
		return getSysSettingValue(new DatabaseHelper(), code, defaultValue);
	}

	public static String getSysSettingValue(DatabaseHelper dbHelper, String code, String defaultValue)
			throws Exception {
		// A missing table yields null rather than defaultValue; defaultValue covers only a missing
		// row.
		if (!dbHelper.checkTableExists("SysMobileSettings")) {
			return null;
		}
		// Quotes are doubled so the code stays inside the SQL string literal
		String query = "SELECT Value FROM SysMobileSettings WHERE Code = '"
				+ String.valueOf(code).replace("'", "''") + "'";
		DBEngine engine = dbHelper.getDBEngine();
		DBSelectResult result = engine.executeSelect(query);
		try {
			// Takes the first row's Value; the finally block closes the result on both paths.
			return result.hasNext() ? result.getString(0) : defaultValue;
		} finally {
	    	result.close();
		}
	}

}
