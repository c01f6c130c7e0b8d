/*
 * Drives the SSO logout web view. A navigation to a URL containing authorizedUrl is replaced by an
 * empty-JSON POST to logoutUrl. Any page that finishes outside authorizedUrl starts a 500 ms
 * timer, which then calls TSExternalLoginPage.onUnauthorized() in the main web view on the UI
 * thread. Each navigation or newly finished page cancels the pending timer, so the call fires only
 * if the view stays on one page for the whole delay.
 */
package com.obrinex.cordova.plugin.tsexternalloginpage;

import android.app.Activity;
import android.webkit.WebView;

import com.obrinex.cordova.ExternalWebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class SSOLogoutWebViewClient extends ExternalWebViewClient {

  private WebView mainWebView;
  private String authorizedUrl, logoutUrl;
  /**
   * Holds at most one pending timer. cancelTimer stops it and clears the field.
   */
  private Timer timer;
  private final Integer redirectTimeout = 500; //in ms

  public SSOLogoutWebViewClient(String authorizedUrl, String logoutUrl, WebView mainWebView) {
    this.authorizedUrl = authorizedUrl;
    this.logoutUrl = logoutUrl;
    this.mainWebView = mainWebView;
  }

  private void cancelTimer() {
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    cancelTimer();
    if (url.contains(authorizedUrl)) {
      // Returning true stops the original load, and the view posts "{}" to the logout URL instead.
      view.postUrl(logoutUrl, "{}".getBytes());
      return true;
    }
    return false;
  }

  @Override
  public void onPageFinished(final WebView view, String url) {
    if (!url.contains(authorizedUrl)) {
      cancelTimer();

      // pageTimer keeps a reference to this exact timer, so the task cancels its own timer even if
      // the field has since been replaced or cleared.
      final Timer pageTimer = timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs once, so its thread ends here.
          pageTimer.cancel();
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              mainWebView.loadUrl("javascript:TSExternalLoginPage.onUnauthorized();");
            }
          };
          // The timer thread must not touch the WebView, so the view's context is cast to Activity
          // to reach runOnUiThread.
          Activity activity = (Activity) view.getContext();
          activity.runOnUiThread(runnable);
        }
      }, redirectTimeout);
    }
    super.onPageFinished(view, url);
  }

}
