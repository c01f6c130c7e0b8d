/*
 * Runs the screen, device and store plug-ins under Robolectric by sending them actions through a
 * Bridge and checking the answers: the PluginResult status, the message and the keep-callback
 * flag. The tests also check side effects on views, shadows, started intents and stored data. The
 * private helpers find resources by name, wait for started activities, make intents resolve to an
 * activity and locate the mask view. PlacesGeocoder replaces the Geocoder with answers from a
 * static map that place fills, so route tests get fixed coordinates.
 */
package com.obrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obrinex.cordova.plugin.tsfileintent.TSFileIntentReceiver;
import com.obrinex.cordova.plugin.tsmask.TSMaskView;
import com.obrinex.core.data.Features;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J16-J22: the screen, device and store plug-ins, called through the bridge as the front end calls them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * getStatus returns an int, so each expected status is kept as the ordinal of the matching
     * PluginResult.Status.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private static final int INVALID = PluginResult.Status.INVALID_ACTION.ordinal();

    /**
     * Every helper and test goes through this application: resources, shadows of started
     * activities, the package manager and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A resource of the app by name, as TSMask finds its layout. */
    private int res(String type, String name) {
        // getIdentifier returns 0 when the package has no resource of that type and name.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** The next activity the app started, waiting for plug-ins that start it from the thread pool. */
    private Intent started() throws InterruptedException {
        // Tries up to 500 times, sleeping 10 ms between tries, so it waits about five seconds.
        // Each round first drains pending main-looper work with Bridge.idle, and the method
        // returns null if nothing was started.
        for (int i = 0; i < 500; i++) {
            Bridge.idle();
            // getNextStartedActivity removes the intent it returns, so successive calls to started
            // return successive launches in order.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Registers a made-up activity for exactly this intent, so package manager lookups for it now
     * find a handler. The tests use this to flip the telephony feature and to let map routes
     * start.
     */
    private void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Looks only at direct children of the WebView; null means no mask is attached, which is how
     * removal is detected.
     */
    private static TSMaskView mask(Bridge b) {
        WebView view = (WebView) b.webView.getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TSMaskView) {
                return (TSMaskView) view.getChildAt(i);
            }
        }
        return null;
    }

    /** J16: show inflates the mask over the WebView; message, cancel button and its JS callback; hide by count. */
    @Test
    public void maskShowsMessageCancelButtonAndHides() throws Exception {
        Bridge b = new Bridge();
        // The mask covers the page at once; its spinner and text show only after the delay, the button only when asked.
        List<PluginResult> shown = b.send("TSMask", "show", "Waiting", 250, 1, false, "");
        TSMaskView mask = mask(b);
        TextView text = mask.findViewById(res("id", "maskText"));
        View progress = mask.findViewById(res("id", "maskProgress"));
        Button cancel = mask.getCancelButton();
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), Arrays.asList(progress.getVisibility(), text.getVisibility(), cancel.getVisibility()));
        // With a 250 ms delay the spinner and text stay GONE until this point, and the button
        // stays GONE because the show asked for false.
        Bridge.first(shown);
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE), Arrays.asList(progress.getVisibility(), text.getVisibility(), cancel.getVisibility()));
        // As the later pair of hides shows, the mask stays while hide gets a non-zero argument and
        // is removed at 0.
        assertEquals(OK, b.call("TSMask", "hide", 0).getStatus());

        assertEquals(OK, b.call("TSMask", "show", "Loading", 0, 1, true, "Stop").getStatus());
        // A second show reuses the attached mask instead of inflating another one, and a delay of
        // 0 makes the spinner visible at once.
        assertSame(mask, mask(b));
        assertEquals("Loading", text.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Stop", cancel.getText().toString());
        assertEquals(View.VISIBLE, cancel.getVisibility());

        assertEquals(OK, b.call("TSMask", "setMessage", "Saving").getStatus());
        assertEquals("Saving", text.getText().toString());
        // A show while the mask is up only replaces the text; this one raises the argument to 2.
        assertEquals(OK, b.call("TSMask", "show", "Syncing", 0, 2, false, "").getStatus());
        assertEquals("Syncing", text.getText().toString());

        // The click disables the button and loads a javascript: URL into the WebView, so the
        // page's TSMask.onCancel handler runs. The looper is drained before the check.
        cancel.performClick();
        Bridge.idle();
        assertFalse(cancel.isEnabled());
        assertEquals("javascript:TSMask.onCancel();", shadowOf((WebView) b.webView.getView()).getLastLoadedUrl());
        assertEquals(OK, b.call("TSMask", "setCancelButton", "Abort", true).getStatus());
        assertEquals("Abort", cancel.getText().toString());
        assertTrue(cancel.isEnabled());
        // An empty title with false hides the button but keeps its last text, "Abort".
        assertEquals(OK, b.call("TSMask", "setCancelButton", "", false).getStatus());
        assertEquals("Abort", cancel.getText().toString());
        assertEquals(View.GONE, cancel.getVisibility());

        assertEquals(OK, b.call("TSMask", "hide", 1).getStatus());
        assertSame(mask, mask(b));
        assertEquals(OK, b.call("TSMask", "hide", 0).getStatus());
        assertNull(mask(b));
        // The detached mask's text is also GONE after the final hide.
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(INVALID, b.call("TSMask", "blink").getStatus());

        // Show then hide from the web thread, before the UI thread has built the mask: it is not left over the page.
        Bridge fresh = new Bridge();
        // Both actions are handed to the web thread together, so the hide can be processed before
        // the UI thread has built the mask.
        assertTrue(fresh.callOnWebThread("TSMask", new Object[] {"show", "Wait", 0, 1, false, ""}, new Object[] {"hide", 0}));
        Bridge.idle();
        assertNull(mask(fresh));
    }

    /** J17: show/hide drive the input method; isShowing compares heights; init reports keyboard events. */
    @Test
    public void softKeyboardShowsHidesAndReportsEvents() throws Exception {
        Bridge b = new Bridge();
        InputMethodManager imm = (InputMethodManager) b.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals("\"done\"", b.call("TSSoftKeyBoard", "show").getMessage());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(OK, b.call("TSSoftKeyBoard", "hide").getStatus());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // No WebView engine lays the view out here, so its height is set as a keyboard resize would.
        View web = b.webView.getView();
        // The root height stays fixed while the WebView bottom moves. isShowing answers "false"
        // when the two match and "true" when the bottom is 300 px short of the root height.
        int height = web.getRootView().getHeight();
        web.setBottom(height);
        assertEquals("\"false\"", b.call("TSSoftKeyBoard", "isShowing").getMessage());
        web.setBottom(height - 300);
        assertEquals("\"true\"", b.call("TSSoftKeyBoard", "isShowing").getMessage());

        // init keeps its callback, so every later layout change sends one more result on it, read
        // here with b.next.
        PluginResult init = b.call("TSSoftKeyBoard", "init");
        assertEquals(OK, init.getStatus());
        assertTrue(init.getKeepCallback());
        View root = b.activity.getWindow().getDecorView();
        // Changing the decor height by 400 px and dispatching a global layout reports "S" plus the
        // change in dp. The value is 400 divided by the density, cut to an int, so density 2.0
        // gives "S200".
        root.layout(0, 0, root.getWidth(), height + 400);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("\"S" + (int) (400 / app.getResources().getDisplayMetrics().density) + "\"", b.next().getMessage());
        // Back at the original height, the event is "H", with no size.
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("\"H\"", b.next().getMessage());
        assertEquals(INVALID, b.call("TSSoftKeyBoard", "blink").getStatus());
    }

    /** J18: network state, display cutout, certificate files, feature cache and application data. */
    @Test
    public void nativeUtilsAnswers() throws Exception {
        Bridge b = new Bridge();
        // Robolectric starts with a connected active network, so the first answer is "1"; removing
        // the active network info turns it into "0".
        assertEquals("1", b.call("TSNativeUtils", "hasNetworkConnection").getMessage());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("0", b.call("TSNativeUtils", "hasNetworkConnection").getMessage());

        // With no cutout the answer is an empty JSON object.
        assertEquals("{}", b.call("TSNativeUtils", "getDisplayCutout").getMessage());
        // Copies the current insets state, adds an 80 px top cutout whose bounding rect spans x
        // 100 to 200, and feeds it to the view root's insets controller. The main looper is then
        // advanced 100 ms so the new state is in place before the plug-in is asked again.
        InsetsController insets = b.activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState notch = new InsetsState(insets.getState(), true);
        notch.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 200, 80), null, null));
        insets.onStateChanged(notch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject cutout = new JSONObject(b.call("TSNativeUtils", "getDisplayCutout").getMessage());
        assertEquals(80, cutout.getInt("top"));
        assertTrue(cutout.getBoolean("hasCutout"));

        File dir = new File(app.getFilesDir(), "certs");
        dir.mkdirs();
        for (String name : new String[] {"a.p12", "b.pfx", "c.txt"}) {
            new File(dir, name).createNewFile();
        }
        JSONArray paths = new JSONArray(b.call("TSNativeUtils", "getCertificatePaths", "file://" + dir.getPath()).getMessage());
        assertEquals(2, paths.length());
        assertEquals(new HashSet<>(Arrays.asList("a.p12", "b.pfx")), new HashSet<>(Arrays.asList(paths.getString(0), paths.getString(1))));
        assertEquals("[]", b.call("TSNativeUtils", "getCertificatePaths", dir.getPath() + "/none").getMessage());

        // The table the metadata sync creates on a device.
        b.call("TSDBEnginePlugin", "executeBatchChange", null, new JSONArray().put("CREATE TABLE IF NOT EXISTS SysMobileFeature (Code TEXT PRIMARY KEY, Value INTEGER)"));
        // As the assertions show, adding a value does not change what isEnabled answers, while
        // clearFeaturesCache makes it read the stored value again. After setting 0, UseX stays
        // enabled until the second clear.
        Features.getInstance().add(Collections.singletonMap("UseX", 1));
        assertEquals(OK, b.call("TSNativeUtils", "clearFeaturesCache").getStatus());
        assertTrue(Features.isEnabled("UseX"));
        Features.getInstance().add(Collections.singletonMap("UseX", 0));
        assertTrue(Features.isEnabled("UseX"));
        assertEquals(OK, b.call("TSNativeUtils", "clearFeaturesCache").getStatus());
        assertFalse(Features.isEnabled("UseX"));
        // Clearing application data also leaves the Features store empty.
        assertEquals(OK, b.call("TSNativeUtils", "clearApplicationData").getStatus());
        assertTrue(Features.getInstance().getAll().isEmpty());

        assertEquals(INVALID, b.call("TSNativeUtils", "blink").getStatus());
        // An unknown action first answers INVALID_ACTION, then sends a second result with the
        // app's invalid_method_name text.
        assertEquals("\"" + app.getString(res("string", "invalid_method_name")) + "\"", b.next().getMessage());
    }

    /** J19: activity state, version, telephony feature and the bundled appconfig. */
    @Test
    public void applicationInfoAnswers() throws Exception {
        Bridge b = new Bridge();
        assertEquals("1", b.call("TSApplicationInfo", "getIsActive").getMessage());
        // Pausing the activity through Instrumentation is enough to make getIsActive answer "0".
        new Instrumentation().callActivityOnPause(b.activity);
        assertEquals("0", b.call("TSApplicationInfo", "getIsActive").getMessage());
        assertEquals("\"1.0\"", b.call("TSApplicationInfo", "getVersion").getMessage());
        // Changing the shadow package info changes the next answer, so the version is read on each
        // call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.1";
        assertEquals("\"2.5.1\"", b.call("TSApplicationInfo", "getVersion").getMessage());

        assertFalse(new JSONObject(b.call("TSApplicationInfo", "getSystemFeatures").getMessage()).getBoolean("telephony"));
        // The telephony flag follows whether an activity resolves a tel: call intent.
        resolves(new Intent(Intent.ACTION_CALL, Uri.parse("tel:")));
        assertTrue(new JSONObject(b.call("TSApplicationInfo", "getSystemFeatures").getMessage()).getBoolean("telephony"));

        assertEquals("obrinex", new JSONObject(b.call("TSApplicationInfo", "getApplicationProperties").getMessage()).getString("RootAppDirectory"));
        // Unlike TSNativeUtils, an unknown action here answers ERROR, with the invalid_method_name
        // text in that same result.
        PluginResult unknown = b.call("TSApplicationInfo", "blink");
        assertEquals(ERROR, unknown.getStatus());
        assertEquals("\"" + app.getString(res("string", "invalid_method_name")) + "\"", unknown.getMessage());
    }

    /** J20: the store version from remote config against the installed one; a failed fetch; the store page. */
    @Test
    public void appStoreChecksForUpdateAndOpensStore() throws Exception {
        Bridge b = new Bridge();
        // The installed version code works out to 1: a remote code of 2 answers "true" and 1
        // answers "false", so only a greater remote code counts as an update. A null source makes
        // the fetch fail, giving ERROR with the fetch message.
        FirebaseRemoteConfig.setStandInSource(Collections.singletonMap("android_latest_version_code", "2"));
        assertEquals("true", b.call("TSAppStore", "checkForUpdate").getMessage());
        FirebaseRemoteConfig.setStandInSource(Collections.singletonMap("android_latest_version_code", "1"));
        assertEquals("false", b.call("TSAppStore", "checkForUpdate").getMessage());
        FirebaseRemoteConfig.setStandInSource(null);
        PluginResult failed = b.call("TSAppStore", "checkForUpdate");
        assertEquals(ERROR, failed.getStatus());
        assertEquals("\"FirebaseRemoteConfig fetch failed\"", failed.getMessage());

        // The store page is opened with send and then awaited with started, because the activity
        // may be started from the thread pool.
        b.send("TSAppStore", "openAppStore");
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals(ERROR, b.call("TSAppStore", "blink").getStatus());
    }

    /** Stand-in for the device's geocoding service: answers a name with the address set for it. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Filled by place and read by the geocoder shadow; entries stay for later lookups.
         */
        static final Map<String, Address> PLACES = new HashMap<>();

        /**
         * Answers the listener form of getFromLocationName: a one-element list for a known name,
         * an empty list otherwise. The result count and the bounds are not used.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double lowLat, double lowLon, double upLat, double upLon,
                Geocoder.GeocodeListener listener) {
            listener.onGeocode(PLACES.containsKey(name) ? Collections.singletonList(PLACES.get(name)) : Collections.<Address>emptyList());
        }
    }

    private static void place(String name, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PlacesGeocoder.PLACES.put(name, address);
    }

    /** J21: buildRoute geocodes the address and opens the maps app on the route; errors without app or address. */
    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void mapsBuildsRoute() throws Exception {
        Bridge b = new Bridge();
        place("Nevsky 1", 59.94, 30.31);
        place("Tverskaya 7", 55.76, 37.61);
        // When no app handles the route URI, buildRoute answers "3".
        List<PluginResult> answers = b.send("TSMaps", "buildRoute", "55.75", "37.62", "Nevsky 1");
        assertEquals("3", answers.get(0).getMessage());

        // Handlers are registered per exact URI, so each route needs its own. The route runs from
        // the given coordinates to the geocoded address: 55.75,37.62 to "Nevsky 1" gives
        // rtext=55.75,37.62~59.94,30.31.
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("yandexmaps://maps.yandex.ru/?rtext=55.75,37.62~59.94,30.31")));
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("yandexmaps://maps.yandex.ru/?rtext=59.94,30.31~55.76,37.61")));
        // A started route sends no answer, so the result list stays empty.
        assertTrue(b.send("TSMaps", "buildRoute", "55.75", "37.62", "Nevsky 1").isEmpty());
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=55.75,37.62~59.94,30.31", started().getDataString());
        assertTrue(b.send("TSMaps", "buildRoute", "59.94", "30.31", "Tverskaya 7").isEmpty());
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=59.94,30.31~55.76,37.61", started().getDataString());

        // An address the geocoder cannot find answers "1".
        assertEquals("1", b.send("TSMaps", "buildRoute", "55.75", "37.62", "Nowhere").get(0).getMessage());
    }

    /** J22: open through the FileProvider or as a link, openExplicitly unpacks and starts the viewer, the close broadcast reaches the callback. */
    @Test
    public void fileIntentOpensFilesAndReportsClose() throws Exception {
        Bridge b = new Bridge();
        File doc = new File(app.getFilesDir(), "docs/Report.PDF");
        // The file is never created on disk, yet open succeeds. The path under the files directory
        // is mapped to the FileProvider content URI, and the upper-case .PDF still gives
        // application/pdf.
        assertEquals("\"open\"", b.call("TSFileIntent", "open", "file://" + doc.getPath()).getMessage());
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.obrinex.app.provider/files/docs/Report.PDF", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The flags equal exactly the read-permission grant, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // An https address is passed to the viewer as it is, with its type taken from the .xlsx
        // extension.
        assertEquals(OK, b.call("TSFileIntent", "open", "https://127.0.0.1/a/sheet.xlsx").getStatus());
        view = started();
        assertEquals("https://127.0.0.1/a/sheet.xlsx", view.getDataString());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", view.getType());
        // A path outside the provider's configured roots answers INVALID_ACTION, then a result
        // carrying the provider's error text, and starts nothing.
        assertEquals(INVALID, b.call("TSFileIntent", "open", "file:///mnt/elsewhere/x.txt").getStatus());
        assertTrue(b.next().getMessage().contains("Failed to find configured root"));
        assertNull(shadowOf(app).getNextStartedActivity());

        File zip = new File(app.getFilesDir(), "deck.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html/>".getBytes());
        }
        // openExplicitly unpacks the archive into a folder named after it without the extension,
        // deck. It then starts the named package and class on the content URI of index.html.
        b.send("TSFileIntent", "openExplicitly", "file://" + zip.getPath(), "com.viewer", "com.viewer.Show");
        view = started();
        assertEquals("com.viewer/com.viewer.Show", view.getComponent().flattenToString());
        assertEquals("content://com.obrinex.app.provider/files/deck/index.html", view.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        assertTrue(new File(app.getFilesDir(), "deck/index.html").exists());

        // setCloseCallback keeps its callback. Each broadcast to the receiver adds one result,
        // with VIEW_TIME as viewTime, or 0 when the extra is absent.
        List<PluginResult> closed = b.send("TSFileIntent", "setCloseCallback");
        app.sendBroadcast(new Intent(app, TSFileIntentReceiver.class).putExtra("VIEW_TIME", 42));
        app.sendBroadcast(new Intent(app, TSFileIntentReceiver.class));
        Bridge.idle();
        assertEquals(2, closed.size());
        assertEquals(42, new JSONObject(closed.get(0).getMessage()).getInt("viewTime"));
        assertTrue(closed.get(0).getKeepCallback());
        assertEquals(0, new JSONObject(closed.get(1).getMessage()).getInt("viewTime"));
        assertEquals(INVALID, b.call("TSFileIntent", "blink").getStatus());
    }
}
