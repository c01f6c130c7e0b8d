/*
 * Shows a loading mask over the Cordova WebView, with a message, a progress bar and an optional
 * cancel button, driven by the show, hide, setMessage and setCancelButton actions. Its fields are
 * shared between the plugin thread, the UI thread and a Timer thread. isMaskShowed and maskMessage
 * track the current request, maskCount holds the count the caller passes, and maskView is built
 * lazily once and then reused. show attaches the view at once but fills in its content only after
 * the timeout, and only if maskCount is still non-zero then; hide detaches the view. Cancel taps
 * reach JavaScript as TSMask.onCancel().
 */
package com.obrinex.cordova.plugin.tsmask;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TSMask extends CordovaPlugin {

  /**
   * Created on the UI thread at the first show, and kept after hide so later shows reuse it.
   */
  private TSMaskView maskView = null;
  private boolean isMaskShowed = false;
  /**
   * Declared volatile because the Timer thread reads it after execute's thread writes it.
   */
  private volatile int maskCount = 0;
  private String maskMessage;

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

    if (action.equals("show")) {
      showAction(args, callbackContext);
    } else if(action.equals("hide")) {
      hideAction(args, callbackContext);
    } else if(action.equals("setMessage")) {
      setMaskMessage(args.getString(0), callbackContext);
    } else if(action.equals("setCancelButton")) {
      setCancelButtonAction(args, callbackContext);
    } else {
      // An unknown action returns false and leaves callbackContext untouched.
      return false;
    }

    return true;
  }

  private void showAction(JSONArray args, CallbackContext callbackContext) throws JSONException {

    final Activity activity = this.cordova.getActivity();
    final WebView view = (WebView)this.webView.getView();

    // A show while a mask is already in effect only updates the message, or succeeds at once if
    // the message is unchanged. Its timeout, count and cancel-button arguments are ignored.
    if(this.isMaskShowed) {
      String currentMessage = args.getString(0);
      if(!currentMessage.equals(this.maskMessage)) {
        setMaskMessage(currentMessage, callbackContext);
      } else {
        callbackContext.success();
      }
    } else {

      this.maskMessage = args.getString(0);
      Integer timeout = args.getInt(1);
      this.maskCount = args.getInt(2);
      // The fourth argument can arrive as the string "null", which is treated as a hidden cancel
      // button.
      boolean isCancelButtonVisible = "null".equals(args.getString(3)) ? false : args.getBoolean(3);
      final String cancelButtonCaption = args.getString(4);

      this.isMaskShowed = true;

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.setScrollY(0);
          }

          if(maskView == null) {
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Context context = cordova.getActivity().getApplicationContext();
            // The layout is looked up by the name "mask" at runtime, and its root must be a
            // TSMaskView or this cast fails.
            int mainLayoutResourceId = context.getResources().getIdentifier("mask", "layout", context.getPackageName());
            maskView = (TSMaskView) inflater.inflate(mainLayoutResourceId, null);
            maskView.getCancelButton().setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Disabled on the first tap so repeated taps send one cancel, until
                // setCancelButtonVisible enables the button again.
                maskView.getCancelButton().setEnabled(false);
                callCancelCallback();
              }
            });
          }

          // Keeps the view from being added twice: it has a parent after the first addView, and
          // hide's removeView clears it.
          if(maskView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            view.addView(maskView, params);
          }
        }
      });

      // Delays the content. With a timeout of 500, the view is attached at once, but the message,
      // progress bar, cancel button and success callback come half a second later.
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs once, so its thread ends here.
          timer.cancel();
          // A show with a count of 0, or a hide with 0 during the delay, leaves the content
          // unshown and sends no success.
          if(maskCount == 0) {
            return;
          }
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if(TSMask.this.maskView != null) {
                maskView.show(TSMask.this.maskMessage);
                setCancelButton(cancelButtonCaption, isCancelButtonVisible);
                callbackContext.success();
              }
            }
          });
        }
      }, timeout);
    }
  }

  private void hideAction(JSONArray args, CallbackContext callbackContext) throws JSONException {

    final Activity activity = this.cordova.getActivity();
    final WebView view = (WebView)this.webView.getView();

    // The count in args[0] replaces the stored one, so the caller's counter decides when the mask
    // really goes away.
    this.maskCount = args.getInt(0);

    // A hide with a non-zero count keeps the mask and only acknowledges. A show whose mask view the
    // UI thread has yet to build is hidden too, as its queued work runs first.
    if((this.maskView != null || this.isMaskShowed) && this.maskCount == 0) {
      this.isMaskShowed = false;
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // Hides and disables the cancel button, along with hiding the message and progress bar,
          // before the view is detached.
          maskView.setCancelButtonVisible(false);
          maskView.hide();
          view.removeView(maskView);
          callbackContext.success();
        }
      });
    } else {
      callbackContext.success();
    }
  }

  /**
   * Before the first show has built the view, returns without storing the message or answering the
   * callback.
   */
  private void setMaskMessage(String message, final CallbackContext callbackContext) {

    if(this.maskView == null) {
      return;
    }
    this.maskMessage = message;
    final Activity activity = this.cordova.getActivity();
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
          maskView.setMessage(maskMessage);
          callbackContext.success();
      }
    });
  }

  private void setCancelButtonAction(JSONArray args, final CallbackContext callbackContext) throws JSONException {

    if(this.maskView == null) {
      return;
    }
    final Activity activity = this.cordova.getActivity();
    final String cancelButtonCaption = args.getString(0);
    final boolean isCancelButtonVisible = args.getBoolean(1);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setCancelButton(cancelButtonCaption, isCancelButtonVisible);
        callbackContext.success();
      }
    });
  }

  private void setCancelButton(String cancelButtonCaption, boolean isCancelButtonVisible) {

    // An empty caption keeps the current button text, while the visibility is applied in every
    // case.
    if(!cancelButtonCaption.isEmpty()) {
      this.maskView.setCancelButtonCaption(cancelButtonCaption);
    }
    this.maskView.setCancelButtonVisible(isCancelButtonVisible);
  }

  private void callCancelCallback() {

    Runnable r = new Runnable() {
      @Override
      public void run() {
        // Calls TSMask.onCancel in the page, so that function must be reachable globally from
        // JavaScript.
        TSMask.this.webView.loadUrl("javascript:TSMask.onCancel();");
      }
    };

    Activity activity = (Activity) this.webView.getContext();
    activity.runOnUiThread(r);
  }
}
