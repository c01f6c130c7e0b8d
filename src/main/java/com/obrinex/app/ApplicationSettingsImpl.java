/*
 * Reads the server URL, workspace number and workplace code from the stored application settings,
 * logging any read failure and returning null instead. The workspace number is cached in a static
 * field until clear resets it.
 */
package com.obrinex.app;

import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.core.ApplicationSettings;
import com.obrinex.core.util.Logger;

import org.apache.commons.lang.StringUtils;

public class ApplicationSettingsImpl extends ApplicationSettings {

	private static String workspaceNumber;

	@Override
	public String getServerUrl() {
		try {
			return ApplicationSettingsEntity.getServerUrl();
		} catch (Exception e) {
			Logger.getInstance().error(e);
		}
		return null;
	}

	@Override
	public String getWorkspaceNumber() {
		synchronized (ApplicationSettingsImpl.class) {
			if (workspaceNumber == null) {
				try {
					String workspaceId = ApplicationSettingsEntity.getWorkspaceId();
					if (!StringUtils.isEmpty(workspaceId)) {
						// Keeps only the text before the first semicolon, so "12;abc" gives "12".
						// If the id is empty or a read fails, the field stays null and the
						// settings are read again on the next call.
						workspaceNumber = workspaceId.split(";")[0];
					}
				} catch (Exception e) {
					Logger.getInstance().error(e);
				}
			}
			return workspaceNumber;
		}
	}

	@Override
	public String getWorkplaceCode() {
		try {
			return ApplicationSettingsEntity.getWorkplaceCode();
		} catch (Exception e) {
			Logger.getInstance().error(e);
		}
		return null;
	}

	@Override
	public void clear() {
		synchronized (ApplicationSettingsImpl.class) {
			workspaceNumber = null;
		}
	}
}
