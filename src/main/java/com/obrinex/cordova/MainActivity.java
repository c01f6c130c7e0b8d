/*
 * Cordova entry activity that bootstraps the app, loads the configured start page, and tracks
 * whether it is in the foreground. Startup errors are logged rather than thrown.
 */
package com.obrinex.cordova;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.obrinex.app.android.AppBootstrapImpl;
import com.obrinex.cordova.common.CordovaAppPackageDependencies;
import com.obrinex.core.util.Logger;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity  {

	private boolean appIsActive;

	private void initializeWebView() {
		runOnUiThread(() -> {
			try {
				WebView webView = (WebView)appView.getView();
				// A fixed 100 percent zoom keeps the system font-size setting from rescaling page
				// text.
				webView.getSettings().setTextZoom(100);
			} catch (Exception e) {
				Logger.getInstance().error(e);
			}
		});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);
        	AppBootstrapImpl initializer = new AppBootstrapImpl();
    	   	// App initialization completes before the start URL loads, so the page starts with the
    	   	// app already set up.
    	   	initializer.initialize(getApplicationContext(),  new CordovaAppPackageDependencies());
    	   	super.loadUrl(Config.getStartUrl());

            // A translucent status bar needs API 19 (KITKAT) or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Window window = getWindow();
                runOnUiThread(() -> window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS));
            }
            
            initializeWebView();
        } catch (Exception e) {
			Logger.getInstance().error(e);
		}
    }
 
    public boolean getAppIsActive() {
    	return appIsActive;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // appIsActive is true between onResume and onPause, and getAppIsActive reports it.
        appIsActive = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        appIsActive = false;
    }
    
}
