/*
 * Picks the authentication provider from the auth scheme JSON stored in application settings.
 * Internal auth is used for the Internal type or whenever no type can be determined, and the core
 * default is used otherwise.
 */
package com.obrinex.app;

import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.core.auth.AuthProvider;
import com.obrinex.core.auth.AuthProviderManager;
import com.obrinex.core.util.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AuthSchemeProviderManager extends AuthProviderManager {

	private static final String AUTH_TYPE_INTERNAL = "Internal";

	/**
	 * A missing scheme counts as Internal. A read or parse failure, including a missing "type"
	 * key, is logged and returns null, which getAuthProvider also treats as internal.
	 */
	private static String getAuthType() {
		try {
			String authSchemeString = ApplicationSettingsEntity.getAuthScheme();
			if (authSchemeString == null) {
				return AUTH_TYPE_INTERNAL;
			}
			JSONObject authScheme = new JSONObject(authSchemeString);
			return authScheme.getString("type");
		} catch (Exception e) {
			Logger.getInstance().error(e);
		}
		return null;
	}
	
	@Override
	public AuthProvider getAuthProvider() {
		String authType = getAuthType();
		if (StringUtils.isEmpty(authType) || AUTH_TYPE_INTERNAL.equals(authType)) {
			return new AppInternalAuthProvider();
		}
		return super.getAuthProvider();
	}
}
