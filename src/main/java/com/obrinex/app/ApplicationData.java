/*
 * Resets cached application state by deleting stored features, then clearing the feature cache,
 * the per-revision metadata cache and the cached settings values.
 */
package com.obrinex.app;

import com.obrinex.core.ApplicationSettings;
import com.obrinex.core.data.Features;

public class ApplicationData {
	
	public static void clear() throws Exception {
		Features.getInstance().removeAll();
		Features.clearCache();
		ApplicationMetadata.clearCache();
		ApplicationSettings.getInstance().clear();
	}
	
}
