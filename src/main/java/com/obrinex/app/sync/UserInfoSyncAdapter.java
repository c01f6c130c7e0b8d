/*
 * Fetches the current user's profile from MobileDataService and copies its contact, account,
 * culture, offset, user and date or time format fields into the application settings singleton. It
 * then saves the settings unless a stop was requested. Any missing or mistyped JSON field throws
 * before save, so the whole update is dropped.
 */
package com.obrinex.app.sync;

import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.core.service.MobileDataService;

import org.json.JSONObject;

public class UserInfoSyncAdapter extends SyncAdapter<SyncHandler> {

	@Override
	protected void startSync() throws SynchronizationException {
		try {
			MobileDataService mobileDataService = new MobileDataService();
			JSONObject jsonUserInfo = mobileDataService.getUserInfo();
			ApplicationSettingsEntity settings = ApplicationSettingsEntity.getInstance();
			// keep the workplace code if it is already set
			if (ApplicationSettingsEntity.getWorkplaceCode() == null) {
				// Keeps a local workplace choice, and takes the server value only when none is set
				// yet.
				settings.set("WorkplaceCode", jsonUserInfo.getString("workplaceCode"));
			}
			settings.set("ContactId", jsonUserInfo.getString("contactId"));
			settings.set("ContactName", jsonUserInfo.getString("contactName"));
			settings.set("CultureName", jsonUserInfo.getString("cultureName"));
			settings.set("AccountId", jsonUserInfo.getString("accountId"));
			settings.set("AccountName", jsonUserInfo.getString("accountName"));
			// UtcOffset is the only value read as an int, and getInt fails if it cannot be read as
			// a number.
			settings.set("UtcOffset", jsonUserInfo.getInt("utcOffset"));
			settings.set("UserId", jsonUserInfo.getString("userId"));
			settings.set("DateTimeFormat", jsonUserInfo.getString("dateTimeFormat"));
			settings.set("DateFormat", jsonUserInfo.getString("dateFormat"));
			settings.set("TimeFormat", jsonUserInfo.getString("timeFormat"));
			settings.set("ShortMonthDayFormat", jsonUserInfo.getString("shortMonthDayFormat"));
			settings.set("ShortYearMonthFormat", jsonUserInfo.getString("shortYearMonthFormat"));
			// Stopping here discards all fields set above, because nothing is written until save.
			if (this.isStopped()) {
				return;
			}
			settings.save();
		} catch (Exception ex) {
			throw new SynchronizationException(ex);
		}
	}
}
