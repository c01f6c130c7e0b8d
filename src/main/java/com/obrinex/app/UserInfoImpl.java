/*
 * Supplies the current user's contact, user and account identifiers and culture name, each read
 * straight from the stored application settings on every call with nothing cached.
 */
package com.obrinex.app;

import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.core.UserInfo;

public class UserInfoImpl extends UserInfo {

	@Override
	public String getContactId() {
		return ApplicationSettingsEntity.getContactId();
	}

	@Override
	public String getUserId() {
		return ApplicationSettingsEntity.getUserId();
	}

	@Override
	public String getAccountId() {
		return ApplicationSettingsEntity.getAccountId();
	}

	@Override
	public String getCultureName() {
		return ApplicationSettingsEntity.getCultureName();
	}
}
