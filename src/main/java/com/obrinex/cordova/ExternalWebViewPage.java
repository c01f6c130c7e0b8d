/*
 * Vertical layout that hosts an ExternalWebView and can show itself as a full-screen dialog.
 * createWebView must run first, or closeDialog has no view and does nothing. showInDialog replaces
 * any earlier dialog, and closeDialog dismisses it once a blank page has loaded.
 */
package com.obrinex.cordova;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class ExternalWebViewPage extends LinearLayout {
	
	private Dialog dialog;
	private ExternalWebView webView;
	
	public ExternalWebViewPage(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize() {
		this.setOrientation(LinearLayout.VERTICAL);
	}
	
	public ExternalWebView getWebView() {
		return webView;
	}
	
	public ExternalWebView createWebView(ExternalWebViewClient webViewClient) {
		// Each call makes a new view and adds it to this layout; getWebView returns the newest
		// one.
		webView = new ExternalWebView(getContext());
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient());
		addView(webView);
		return webView;
	}
	
	public ExternalWebView createWebView() {
		return createWebView(new ExternalWebViewClient());
	}
	
	public void showInDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// The page stays in the content of an earlier dialog until it is taken out.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		dialog = new Dialog(getContext(), android.R.style.Theme_NoTitleBar) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				// Runs after the dialog's own back handling, which cancels the dialog because it
				// is cancelable.
				ExternalWebViewPage.this.onBackButtonPressed();
			}
		};
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.setContentView(this);
        dialog.show();
        // The size is applied after show(), with attributes copied from the live window, so only
        // width and height change to fill the screen.
        dialog.getWindow().setAttributes(layoutParams);
	}
	
	public void closeDialog() {
		if (webView == null) {
			return;
		}
		// Replacing the client makes dismissal wait until about:blank finishes loading, so the old
		// page is gone before the dialog closes.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
		webView.loadUrl("about:blank");
	}

	public void onBackButtonPressed() {
		
	}
	
}
