/*
 * Shows an external web page for SSO login or logout over the app. execute handles open, close and
 * logout. Open builds a dialog page with SSOLoginWebViewClient, logout builds a page with
 * SSOLogoutWebViewClient, and both first close any existing page. The single static page is
 * created, replaced and closed only by runnables posted to the UI thread, so those changes apply
 * in posting order. Outcomes return to the main web view as JavaScript calls, while the Cordova
 * callback is answered at once.
 */
package com.obrinex.cordova.plugin.tsexternalloginpage;

import android.app.Activity;
import android.webkit.WebView;

import com.bpmonline.mobile70.R;
import com.obrinex.cordova.ExternalWebView;
import com.obrinex.cordova.ExternalWebViewPage;
import com.obrinex.core.android.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSExternalLoginPage extends CordovaPlugin {

  /**
   * Static, so it is shared by all instances of this plugin. It is null when no page is open.
   */
  static ExternalWebViewPage page;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

      try {
        Activity activity = cordova.getActivity();
          if (action.equals("open")) {
            // optJSONObject returns null for a missing or non-object argument, and the getString
            // that follows then throws into the catch below.
            JSONObject jsonObject = args.optJSONObject(0);
            ssoLogin(jsonObject.getString("url"), jsonObject.getString("authorizedUrl"));
            // Success only means the page was scheduled; the login result arrives later through
            // onAuthorized or onAuthorizationFailed.
            callbackContext.success();
          } else if (action.equals("close")) {
            closeExternalPage();
            callbackContext.success();
          } else if (action.equals("logout")) {
            JSONObject jsonObject = args.optJSONObject(0);
            ssoLogout(jsonObject.getString("logoutUrl"), jsonObject.getString("loginUrl"),
              jsonObject.getString("authorizedUrl"), jsonObject.getBoolean("isAuthorized"));
            callbackContext.success();
          } else {
            callbackContext.error(activity.getString(R.string.invalid_method_name));
          }
      } catch (Exception e) {
          callbackContext.error(Utils.writeErrorStackTrace(e, "ExternalLoginPage"));
      }

      // Always true, so Cordova never reports an invalid action; every failure goes through the
      // callback instead.
      return true;
  }

  private void ssoLogin(String url, String authorizedUrl) {
    // The close runnable is posted before the new page's runnable, so on the UI thread the old
    // dialog is closed before the new page is assigned.
    closeExternalPage();
    final WebView mainWebView = (WebView) webView.getView();
    Runnable action = new Runnable() {
      @Override
      public void run() {
        page = new ExternalWebViewPage(cordova.getActivity()) {
          @Override
          public void onBackButtonPressed() {
            // The back button reports a cancelled login to the main web view.
            mainWebView.loadUrl("javascript:TSExternalLoginPage.onAuthorizationFailed(\"User canceled\");");
          }
        };
        SSOLoginWebViewClient client = new SSOLoginWebViewClient(authorizedUrl, mainWebView);
        ExternalWebView externalWebView = page.createWebView(client);
        externalWebView.loadUrl(url);
        page.showInDialog();
      }
    };

    cordova.getActivity().runOnUiThread(action);
  }

  private void ssoLogout(String logoutUrl, String loginUrl, String authorizedUrl, boolean isAuthorized) {
    closeExternalPage();
    final WebView mainWebView = (WebView) webView.getView();
    Runnable action = new Runnable() {
      @Override
      public void run() {
        page = new ExternalWebViewPage(cordova.getActivity());
        SSOLogoutWebViewClient client = new SSOLogoutWebViewClient(authorizedUrl, logoutUrl, mainWebView);
        ExternalWebView externalWebView = page.createWebView(client);
        // When not authorized, the login URL is loaded, and the client turns its redirect to
        // authorizedUrl into the logout POST. When already authorized, the logout is posted
        // directly. This page is not passed to showInDialog.
        if (!isAuthorized)
          externalWebView.loadUrl(loginUrl);
        else
          externalWebView.postUrl(logoutUrl, "{}".getBytes());
      }
    };

    cordova.getActivity().runOnUiThread(action);
  }

  private void closeExternalPage() {
    // This check runs off the UI thread as a fast path, and the runnable checks again before
    // closing.
    if (page == null) //If page is already closed
      return;
    Runnable action = new Runnable() {
      @Override
      public void run() {
        if (page != null) //An earlier queued close may have closed it
          page.closeDialog();
        page = null;
      }
    };
    cordova.getActivity().runOnUiThread(action);
  }

  @Override
  public void onDestroy() {
    // Closes any open page when the plugin is destroyed, so its dialog does not outlive the
    // plugin.
    closeExternalPage();
  }

}
