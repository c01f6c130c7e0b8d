/*
 * Watches navigation in the external SSO login web view. When a navigation targets a URL
 * containing authorizedUrl, it tells the main web view by calling
 * TSExternalLoginPage.onAuthorized() in its JavaScript. Both shouldOverrideUrlLoading variants
 * only set a flag and never block loading. The next onPageStarted consumes the flag, so the call
 * fires once per such navigation. Load errors are logged.
 */
package com.obrinex.cordova.plugin.tsexternalloginpage;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.obrinex.cordova.ExternalWebViewClient;
import com.obrinex.cordova.FileLogger;

public class SSOLoginWebViewClient extends ExternalWebViewClient {

  /**
   * Set by the URL check and cleared as soon as the main web view has been notified.
   */
  private boolean isAuthorized = false;
  private WebView mainWebView;
  private String authorizedUrl;

  public SSOLoginWebViewClient(String authorizedUrl, WebView mainWebView) {
    this.authorizedUrl = authorizedUrl;
    this.mainWebView = mainWebView;
  }

  private boolean checkShouldOverrideUrlLoading(String url) {
    // This is a substring test, so any URL containing authorizedUrl anywhere, including inside a
    // query string, counts as authorized.
    if (url.contains(authorizedUrl)) {
      isAuthorized = true;
    }
    // Always false, so the login web view keeps loading every URL itself.
    return false;
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);
    FileLogger.getInstance().error(
        "SSOLoginWebViewClient received error: " + error.getDescription().toString()
            + " (Code: " + error.getErrorCode() + ")");
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    return checkShouldOverrideUrlLoading(url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return checkShouldOverrideUrlLoading(request.getUrl().toString());
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    if (isAuthorized) {
      this.mainWebView.loadUrl("javascript:TSExternalLoginPage.onAuthorized();");
      // Clearing the flag keeps later page starts from repeating the notification.
      isAuthorized = false;
    }
  }

}
