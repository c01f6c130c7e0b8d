/*
 * WebView client for external pages that sets auth cookies when constructed and lets debuggable
 * builds load pages despite certificate errors.
 */
package com.obrinex.cordova;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrinex.cordova.common.ExternalWebViewUtils;

public class ExternalWebViewClient extends WebViewClient {
	
	public ExternalWebViewClient() {
		ExternalWebViewUtils.setAuthCookies();
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Flags are read from this app's own ApplicationInfo, found through the WebView's context.
		String packageName = view.getContext().getPackageName();
		PackageManager pm = view.getContext().getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// Certificate errors are ignored only in debuggable builds
			if((appInfo.flags &ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				handler.proceed();
			} else {
				super.onReceivedSslError(view, handler, error);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the default handling applies, as it does in release
			// builds.
			super.onReceivedSslError(view, handler, error);
		}
	}
	
}
