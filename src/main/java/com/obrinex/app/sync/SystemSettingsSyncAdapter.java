/*
 * Reads the list of system setting codes from the current revision's metadata manifest and queries
 * their server values in one call. It then writes each code into SystemSettings. Missing metadata
 * is an error, and an empty code list ends the run as a normal finish.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.SystemSettings;
import com.obrinex.core.service.DataService;

import java.util.List;

import org.json.JSONObject;

public class SystemSettingsSyncAdapter extends SyncAdapter<SyncHandler> {

	@Override
	protected void startSync() throws SynchronizationException {
		try {
			ApplicationMetadata metadata = ApplicationMetadata.getInstanceForCurrentRevision();
			if (metadata == null) {
				// Thrown inside the try block, so it reaches callers wrapped in
				// SynchronizationException.
				throw new IllegalStateException("Couldn't sync system settings without metadata");
			}
			List<String> sysSettingsCodes = metadata.getManifest().getSyncOptions().getSysSettingsImportConfig();
			// Do not sync if no system settings to import
			if (sysSettingsCodes.isEmpty()) {
				return;
			}
			DataService dataService = new DataService();
			JSONObject serverValues = dataService.querySysSettings(sysSettingsCodes, true);
			// The stop check comes after the network call, so a stop during the query prevents any
			// setting from being written.
			if (this.isStopped()) {
				return;
			}
			// Every requested code is written, and it gets null when the server omits the code or
			// its "value" field. Example: codes [A, B] with response {A: {value: "x"}} set A to
			// "x" and B to null.
			for (String sysSettingCode : sysSettingsCodes) {
				String sysSettingValue = null;
				if (serverValues.has(sysSettingCode)) {
					JSONObject sysSettingsValue = serverValues.getJSONObject(sysSettingCode);
					if (sysSettingsValue.has("value")) {
						sysSettingValue = sysSettingsValue.getString("value");
					}
				}
				SystemSettings.setValue(sysSettingCode, sysSettingValue);
			}
		} catch (Exception ex) {
			throw new SynchronizationException(ex);
		}
	}
}
