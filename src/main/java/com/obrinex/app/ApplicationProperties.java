/*
 * Declares typed read access to named application properties, plus a JSON view of all of them. The
 * concrete instance is looked up from the application context under APPLICATION_PROPERTIES on the
 * first call and then kept in a static field.
 */
package com.obrinex.app;

import com.obrinex.core.ApplicationContext;

import org.json.JSONObject;

public abstract class ApplicationProperties {

	private static ApplicationProperties instance;
	
	public static ApplicationProperties getInstance() {
		if (instance == null) {
			instance = (ApplicationProperties) ApplicationContext.getInstance("APPLICATION_PROPERTIES");
		}
		return instance;
	}
	
	public abstract String getString(String name);
	public abstract Integer getInt(String name);
	public abstract Long getLong(String name);
	public abstract Boolean getBoolean(String name);
	public abstract Double getDouble(String name);
	public abstract Object get(String name);
	
	public abstract JSONObject getAllAsJSON();
	
}
