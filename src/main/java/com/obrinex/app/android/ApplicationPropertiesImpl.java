/*
 * Serves typed application properties from a JSON raw resource, parsed lazily on first access and
 * kept for later calls. Every getter goes through getItems and uses the JSON opt methods. A
 * missing key therefore yields a default (null, empty string, false, zero or NaN) rather than an
 * exception.
 */
package com.obrinex.app.android;

import android.content.Context;
import android.content.res.Resources;

import com.bpmonline.mobile70.R;
import com.obrinex.app.ApplicationProperties;
import com.obrinex.core.Bootstrap;
import com.obrinex.core.util.Logger;
import com.obrinex.core.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONObject;

public class ApplicationPropertiesImpl extends ApplicationProperties {

	private JSONObject items = null;

	/**
	 * Bootstrap.getContext() must return an Android Context by the first call. If reading or
	 * parsing fails, an empty object is cached and the error logged, so the resource is not read
	 * again and every key reads as missing.
	 */
	private JSONObject getItems() {
		if(items == null) {
			Resources resources = ((Context) Bootstrap.getContext()).getResources();

			try {
				InputStream stream = resources.openRawResource(R.raw.appconfig);

				try {
					items = new JSONObject(StreamUtils.toString(stream));
				} finally {
					if (null != stream) {
						stream.close();
					}
				}

			} catch (Exception e) {
				items = new JSONObject();

				Logger.getInstance().error(e);
			}
		}

		return items;
	}

	@Override
	public Object get(String name) { return getItems().opt(name); }

	@Override
	public String getString(String name) {
		return getItems().optString(name);
	}

	@Override
	public Boolean getBoolean(String name) {
		return getItems().optBoolean(name);
	}

	@Override
	public Integer getInt(String name) {
		return getItems().optInt(name);
	}

	@Override
	public Long getLong(String name) {
		return getItems().optLong(name);
	}

	@Override
	public Double getDouble(String name) { return getItems().optDouble(name); }

	@Override
	public JSONObject getAllAsJSON() { return getItems(); }

}
