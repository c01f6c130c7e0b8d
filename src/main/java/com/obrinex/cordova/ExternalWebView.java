package com.obrinex.cordova;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view for pages outside the app, such as an external login page. Their scripts and storage
 * are enabled.
 */
public class ExternalWebView extends WebView {

	public ExternalWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}

}
