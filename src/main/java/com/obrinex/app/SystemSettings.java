/*
 * Reads and writes code/value system settings through SystemSettingsEntity and works out the
 * online mode from the MobileApplicationMode setting.
 */
package com.obrinex.app;

import com.obrinex.app.entity.SystemSettingsEntity;
import com.obrinex.core.data.DataQueryException;

public class SystemSettings {
	
	private static final String APPLICATION_MODE_ONLINE = "623dc2db-31b8-4d3a-bc9a-8b9e8fb66e82";
	
	private SystemSettings() {}
	
	public static String getValue(String code) throws DataQueryException { 
		return new SystemSettingsEntity().getValueByKey(code);
	}
	
	public static void setValue(String code, String value) throws DataQueryException { 
		new SystemSettingsEntity().saveKeyValue(code, value);
	}
	
	public static boolean isOnlineMode() throws DataQueryException {
		// Online only when the stored value equals the constant exactly; a null or different value
		// means offline.
		return APPLICATION_MODE_ONLINE.equals(getValue("MobileApplicationMode"));
	}
}
