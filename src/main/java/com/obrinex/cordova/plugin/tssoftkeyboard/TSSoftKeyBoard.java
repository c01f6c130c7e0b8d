/*
 * Shows, hides and queries the soft keyboard for the Cordova web view. With "init", it also
 * registers a layout listener that streams keyboard events to a kept callback: "S" plus the height
 * when the keyboard appears or changes size, and "H" when it goes away. show, hide and isShowing
 * run on the calling thread. init posts its work to the UI thread, and the layoutListener field
 * holds the single active listener so that the next init can swap it out.
 */
package com.obrinex.cordova.plugin.tssoftkeyboard;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class TSSoftKeyBoard extends CordovaPlugin {
    /**
     * Null until the first init; afterwards it is the listener currently attached to the root
     * view's observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Shows the soft keyboard
     */
    public void showKeyBoard(){
        InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.webView.getView(), InputMethodManager.SHOW_IMPLICIT);
        imm.showSoftInput(this.webView.getView(), 0);
    }
    
    /**
     * Hides the soft keyboard
     */
    public void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.webView.getView().getWindowToken(), 0);
    }
    
    /**
     * @return true if the root view is more than 100px taller than the web view
     */
    public boolean isKeyBoardShowing(){  
        // Compares raw pixels, unlike the dp-based listener. For example, a root of 2000 and a web
        // view of 1200 gives 800, which is above 100, so this returns true.
        return this.webView.getView().getRootView().getHeight() - this.webView.getView().getHeight() > 100;
    }
    
    /**
     * @return true if the action is valid, or false if the action is invalid.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
        if (action.equals("show")) {
            this.showKeyBoard();
            // show replies with "done", while hide replies with no message.
            callbackContext.success("done");
            return true;
        }else if (action.equals("hide")){
            this.hideKeyBoard();
            callbackContext.success();
            return true;
        }else if (action.equals("isShowing")){
            // The state is sent as the string "true" or "false", not as a boolean.
            callbackContext.success(Boolean.toString(this.isKeyBoardShowing()));
            return true;
        }else if (action.equals("init")){
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    DisplayMetrics dm = new DisplayMetrics();
                    cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The density converts the pixel difference to dp, so the 100 threshold below
                    // is measured in dp.
                    final float density = dm.density;
                    final View rootView = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Per-listener state starting at 0, so a listener installed by a later
                        // init begins fresh.
                        int previousHeightDiff = 0;
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            rootView.getWindowVisibleDisplayFrame(r);
                            // The gap between the full root height and the bottom of the visible
                            // frame, in dp. For example, (2400 - 1600) / 2.75 gives 290.
                            int heightDiff = (int) ((rootView.getRootView().getHeight() - r.bottom) / density);
                            // A change while above 100 sends another event, such as S290, so
                            // resizing an open keyboard is reported too.
                            if (heightDiff > 100 && heightDiff != previousHeightDiff) {
                                String showEvt  =  "S" + Integer.toString(heightDiff);
                                PluginResult result = new PluginResult(PluginResult.Status.OK, showEvt );
                                // Keeping the callback lets the same JavaScript callback receive
                                // every later event.
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            } else if (heightDiff != previousHeightDiff) {
                                // "H" is sent when the height drops from above 100 dp to 100 or
                                // less: 150 to 40 and 150 to 60 both give H.
                                if(previousHeightDiff>100){
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, "H");
                                    result.setKeepCallback(true);
                                    callbackContext.sendPluginResult(result);
                                }
                            }
                            // Updated on every layout pass, so an unchanged height sends nothing.
                            previousHeightDiff = heightDiff;
                        }
                    };
                    // A later init replaces the listener, so events go to the latest callback only.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    layoutListener = listener;
                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                    // The first reply carries no payload and is kept open so that the S and H
                    // events can follow on the same callback.
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            });
            // Returns before the listener exists, because registration happens later on the UI
            // thread.
            return true;
        }
        return false;
    }
}
