/*
 * Plugs the app-level implementations of user info, settings, features, authentication and entity
 * schemas into the core dependency set. Each getter builds a new object on every call, except the
 * entity schema manager, which is tied to the metadata of the current working revision.
 */
package com.obrinex.app;

import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.sync.MetadataUpdater;
import com.obrinex.core.ApplicationSettings;
import com.obrinex.core.CorePackageDependencies;
import com.obrinex.core.UserInfo;
import com.obrinex.core.auth.AuthProviderManager;
import com.obrinex.core.data.Features;
import com.obrinex.core.entity.EntitySchemaManager;

public class AppPackageDependencies extends CorePackageDependencies {

	@Override
	public UserInfo getUserInfo() {
		return new UserInfoImpl();
	}

	@Override
	public ApplicationSettings getApplicationSettings() {
		return new ApplicationSettingsImpl();
	}

	@Override
	public Features getFeatures() {
		return new FeaturesImpl();
	}

	@Override
	public AuthProviderManager getAuthProviderManager() {
		return new AuthSchemeProviderManager();
	}

	@Override
	public EntitySchemaManager getEntitySchemaManager() {
		ApplicationMetadata metadata = ApplicationMetadata.getInstanceForCurrentRevision();
		// When the settings hold no revision, there is no metadata to describe entities, so null
		// is returned instead of a schema manager.
		return (metadata == null) ? null : AppEntitySchemaManager.getInstance(metadata);
	}

	/**
	 * Overrides to provide a MetadataUpdater extension.
	 * @return the instance of MetadataUpdater extension or null if not supported.
	 */
	public MetadataUpdater getMetadataUpdaterExtension() {
		return null;
	}
}
