/*
 * Runs the file, zip, file logger, analytics and location plug-ins end to end under Robolectric.
 * Each test builds a Bridge, calls actions by service name with JSON arguments and checks the
 * status and payload of the answers. Work that finishes later is polled with await, which runs the
 * main looper between checks: log lines written by an appender, events stored by the analytics
 * client, and rows written by the location service. The location tests drive the shadow
 * LocationManager with fixes made by location(). Actions a plug-in does not handle answer
 * INVALID_ACTION, and some plug-ins then send a second answer, read with next().
 */
package com.obrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import ch.qos.logback.core.FileAppender;

import com.amplitude.api.Amplitude;
import com.obrinex.cordova.DatabaseHelper;
import com.obrinex.cordova.FileLogger;
import com.obrinex.cordova.service.LocationService;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.DBSelectResult;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** J23-J28: file, zip, file log, analytics and location plug-ins through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private static final int INVALID = PluginResult.Status.INVALID_ACTION.ordinal();

    /**
     * A new folder for each test, removed afterwards; j24 writes its archives and unpacked folders
     * in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric's application: its shadow grants or denies permissions and records the services
     * that are started and stopped.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Calls an action that sends no answer as the front end does, through PluginManager.exec. */
    private static void send(Bridge b, String service, String action, Object... args) {
        // No answer is captured on this path. Idling the main looper afterwards runs whatever the
        // plug-in posted to it, before the test looks at files, services or logs.
        b.pluginManager.exec(service, action, "test", new JSONArray(Arrays.asList(args)).toString());
        Bridge.idle();
    }

    /** The string an answer carries. */
    private static String text(PluginResult result) throws Exception {
        // Wrapping the message in brackets lets a JSON-encoded string such as "\"Invalid action\""
        // parse as a one-item array, so it comes back without its quotes.
        return new JSONArray("[" + result.getMessage() + "]").getString(0);
    }

    /** Waits (running the main looper) until the check holds. */
    private static <T> T await(Callable<T> check) throws Exception {
        // The deadline is ten seconds. Each failed check asserts that it has not passed yet, so a
        // check that never holds fails the test with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        T value;
        // A check returns null or false to mean "not yet". Any other value, such as a list or
        // Boolean.TRUE, ends the wait and is returned, so callers can wait for a value and then
        // use it.
        while ((value = check.call()) == null || Boolean.FALSE.equals(value)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling lets main-looper work such as location callbacks run, and the sleep gives
            // other threads time to finish writing.
            Bridge.idle();
            Thread.sleep(20);
        }
        return value;
    }

    /** Text of the file the named FileLogger writes, as its appender has it. */
    private static String logText(String name) throws Exception {
        // The FileLogger is cast to logback's classic Logger so that its appender, looked up under
        // the same name as the logger, can give the path of the file it writes.
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) FileLogger.getInstance(name);
        File file = new File(((FileAppender<?>) logger.getAppender(name)).getFile());
        // A file that has not been written yet reads as an empty string, so await keeps polling
        // instead of failing on a missing file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void j23FileGetLocalPath() throws Exception {
        Bridge b = new Bridge();
        PluginResult r = b.call("TSFile", "getLocalPath", "file:///storage/emulated/0/Download/report.pdf");
        assertEquals(OK, r.getStatus());
        assertEquals("/storage/emulated/0/Download/report.pdf", text(r));
        // Percent escapes in the URL are decoded, so each %20 becomes a space in the answered
        // path.
        assertEquals("/sdcard/My Docs/a b.txt", text(b.call("TSFile", "getLocalPath", "file:///sdcard/My%20Docs/a%20b.txt")));
        // A content address no provider knows has no local path.
        assertEquals(INVALID, b.call("TSFile", "getLocalPath", "content://media/external/images/media/99").getStatus());
    }

    @Test
    public void j24ZipCreateAndUnpack() throws Exception {
        Bridge b = new Bridge();
        // The temporary folder as a file URL. The zip actions take URLs, while the checks read the
        // same folder through java.io.File.
        String storage = "file://" + tmp.getRoot().getAbsolutePath();
        // createZip takes the archive URL, the text of the one entry and the entry name. The
        // Cyrillic text checks that non-ASCII content survives the round trip when it is read back
        // as UTF-8.
        assertEquals(OK, b.call("TSZip", "createZip", storage + "/first.zip", "{\"name\":\"Привет\"}", "data.json").getStatus());
        assertEquals(OK, b.call("TSZip", "createZip", storage + "/second.zip", "line one\nline two", "notes.txt").getStatus());
        // unpackZip takes a folder and an archive name. It answers the URL of a folder named after
        // the archive without ".zip", here storage + "/first".
        PluginResult r = b.call("TSZip", "unpackZip", storage, "first.zip");
        assertEquals(storage + "/first", text(r));
        assertEquals("{\"name\":\"Привет\"}", read(new File(tmp.getRoot(), "first/data.json")));
        assertEquals(storage + "/second", text(b.call("TSZip", "unpackZip", storage, "second.zip")));
        assertEquals("line one\nline two", read(new File(tmp.getRoot(), "second/notes.txt")));
        // A missing archive unpacks to nothing and answers an empty path.
        r = b.call("TSZip", "unpackZip", storage, "missing.zip");
        assertEquals(OK, r.getStatus());
        assertEquals("", text(r));
        // deleteZip is not handled, so execute returns false and Bridge.call answers
        // INVALID_ACTION without waiting.
        assertEquals(INVALID, b.call("TSZip", "deleteZip", storage, "first.zip").getStatus());
    }

    /**
     * Reads the whole file as UTF-8 so it can be compared exactly with the text given to
     * createZip.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void j25FileLoggerWritesLines() throws Exception {
        Bridge b = new Bridge();
        // The arguments are a level, the message and a logger name. As the checks below show,
        // level 2 is written as INFO, 1 as WARN and 0 as ERROR.
        send(b, "TSFileLogger", "log", 2, "opened accounts", "uilog");
        send(b, "TSFileLogger", "log", 1, "slow answer", "uilog");
        // An empty logger name writes to the logger named "log", which the second wait reads.
        send(b, "TSFileLogger", "log", 0, "sync failed", "");
        // The wait ends only when uilog holds exactly two lines. String.split drops trailing empty
        // pieces, so the final newline does not count as a line.
        String ui = await(() -> logText("uilog").split("\n").length == 2 ? logText("uilog") : null);
        assertTrue(ui, ui.contains(" INFO  opened accounts\n") && ui.contains(" WARN  slow answer\n"));
        String main = await(() -> logText("log").contains("sync failed") ? logText("log") : null);
        assertTrue(main, main.endsWith("ERROR sync failed\n"));
        // flush is not handled. Bridge.call answers INVALID_ACTION straight away, and the
        // plug-in's own error answer, "Invalid action", stays in the bridge's queue until next()
        // takes it.
        PluginResult r = b.call("TSFileLogger", "flush");
        assertEquals(INVALID, r.getStatus());
        assertEquals("Invalid action", text(b.next()));
    }

    @Test
    public void j26AmplitudeLogsEventsOffline() throws Exception {
        Bridge b = new Bridge();
        // No event may leave the machine: the client stays offline and points at this machine.
        Amplitude.getInstance().setOffline(true).setServerUrl("http://127.0.0.1:9/");
        assertEquals(OK, b.call("TSAmplitude", "init", "test-api-key").getStatus());
        assertEquals(OK, b.call("TSAmplitude", "logEventWithParameters", "OpenPage", new JSONObject().put("page", "Accounts")).getStatus());
        // Called with no parameters object, the event is still stored, with an empty
        // event_properties object, as checked below.
        assertEquals(OK, b.call("TSAmplitude", "logEventWithParameters", "Sync").getStatus());
        // The test polls the client's own database until at least two events are there, because
        // they may be written after the calls have answered.
        List<JSONObject> events = await(() -> {
            List<JSONObject> found = amplitudeEvents();
            return found.size() >= 2 ? found : null;
        });
        assertEquals("OpenPage", events.get(0).getString("event_type"));
        assertEquals("Accounts", events.get(0).getJSONObject("event_properties").getString("page"));
        assertEquals("Sync", events.get(1).getString("event_type"));
        assertEquals(0, events.get(1).getJSONObject("event_properties").length());
        // logRevenue is not handled: the status is INVALID_ACTION, and a second answer names the
        // rejected method.
        assertEquals(INVALID, b.call("TSAmplitude", "logRevenue", 10).getStatus());
        assertEquals("invalid Amplitude method: logRevenue", text(b.next()));
    }

    /**
     * Reads the events table of the database that the Amplitude client keeps in the app's database
     * folder, ordered by id. The list is empty while the file does not exist yet.
     */
    private List<JSONObject> amplitudeEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        File file = app.getDatabasePath("com.amplitude.api");
        if (!file.exists()) {
            return events;
        }
        // Opened read-only so that reading does not change the client's data.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT event FROM events ORDER BY id", null)) {
            while (c.moveToNext()) {
                events.add(new JSONObject(c.getString(0)));
            }
        } catch (android.database.sqlite.SQLiteException e) {
            // The table is created by the client's first write.
        } finally {
            db.close();
        }
        return events;
    }

    /**
     * The fix's wall time and its elapsed-realtime clock both move with elapsedMillis. For
     * example, 1000 gives a time of 1700000001000 and 1,000,000,000 elapsed nanoseconds, and that
     * time is the gpsTime j27 expects.
     */
    private static Location location(String provider, double latitude, double longitude, float accuracy, long elapsedMillis) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(1700000000000L + elapsedMillis);
        // Milliseconds are multiplied by one million because elapsed realtime is kept in
        // nanoseconds. j28 spaces its fixes at 1000, 5000 and 70000 ms.
        location.setElapsedRealtimeNanos(elapsedMillis * 1000000L);
        return location;
    }

    @Test
    public void j27LocationManagerGetLocation() throws Exception {
        // Permissions are granted before the Bridge starts the activity, so the first requests
        // need no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Bridge b = new Bridge();
        // A fresh GPS fix arrives while the request waits.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(lm).simulateLocation(location("gps", 55.75, 37.62, 5, 1000)));
        // The arguments are a timeout in milliseconds and a flag. With 60000 the timeout cannot
        // run out before the posted fix is delivered.
        PluginResult r = b.call("TSLocationManager", "getLocation", 60000, false);
        assertEquals(OK, r.getStatus());
        JSONObject fix = new JSONObject(r.getMessage());
        assertEquals(55.75, fix.getDouble("latitude"), 1e-9);
        assertEquals(37.62, fix.getDouble("longitude"), 1e-9);
        // The fix's own time: 1700000000000 plus 1000 ms.
        assertEquals(1700000001000L, fix.getLong("gpsTime"));
        assertFalse(fix.getBoolean("isLastKnownLocation"));
        // With GPS off and no fix before the timeout, the network's last known location is used.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location("network", 48.85, 2.35, 40, 2000));
        // Even though the network fix carries a time, its gpsTime is answered as 0.
        fix = new JSONObject(b.call("TSLocationManager", "getLocation", 0, true).getMessage());
        assertEquals(48.85, fix.getDouble("latitude"), 1e-9);
        assertEquals("network", fix.getString("provider"));
        assertEquals(0, fix.getLong("gpsTime"));
        assertTrue(fix.getBoolean("isLastKnownLocation"));
        // With both providers off the request fails at once.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The error message is the bare JSON number 1, not a quoted string.
        r = b.call("TSLocationManager", "getLocation", 0, true);
        assertEquals(ERROR, r.getStatus());
        assertEquals("1", r.getMessage());
        // watchLocation is not handled: INVALID_ACTION, then a second answer, "Invalid method
        // name".
        assertEquals(INVALID, b.call("TSLocationManager", "watchLocation", 0, true).getStatus());
        assertEquals("Invalid method name", text(b.next()));
        // The user denies the permission prompt: the call reports it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Uses send rather than call because the answer comes only after the permission result,
        // which the test delivers by hand below.
        List<PluginResult> denied = b.send("TSLocationManager", "getLocation", 0, false);
        // The shadow activity records the prompt the plug-in raised. Its request code and
        // permissions are passed back unchanged, so the denial reaches the request that is
        // waiting.
        var asked = shadowOf(b.activity).getLastRequestedPermission();
        b.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // first waits for the answer that the denial produces.
        assertEquals("PERMISSION_DENIED_ERROR", text(Bridge.first(denied)));
    }

    @Test
    public void j28LocationServiceRunAndStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Bridge b = new Bridge();
        // The tables the server's schema would bring; the store file is shared, so they are emptied first.
        for (String table : new String[] {"LocationHistory (Id, Date, Longitude, Latitude, IsApproximate)",
                "SysMobileLog (Id, RecordId, ModelName, Action, ActionDateTime, ColumnNames)", "SysMobileSettings (Id, Code, Value)"}) {
            // IF NOT EXISTS lets the tables survive from earlier tests. The tables have only the
            // listed columns, with no types.
            DBEngineManager.getInstance().executeChange("CREATE TABLE IF NOT EXISTS " + table);
        }
        // Rows or a frequency setting left by earlier runs would change the row counts and the
        // restart result below.
        DBEngineManager.getInstance().executeChange("DELETE FROM LocationHistory");
        String clearFrequency = "DELETE FROM SysMobileSettings WHERE Code = 'MobileTrackLocationFrequency'";
        DBEngineManager.getInstance().executeChange(clearFrequency);
        // run takes an interval in milliseconds and a notification title. The interval reaches the
        // service intent as the long extra "UpdateInterval".
        send(b, "TSLocationService", "run", 60000, "Tracking location");
        // Robolectric only records the start request, so the service is built and started by hand
        // with that intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        assertEquals(60000L, intent.getLongExtra("UpdateInterval", 0));
        // startCommand passes flags 0 and start id 1 to onStartCommand together with the plug-in's
        // intent.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        LocationService service = controller.get();
        // The title given to run becomes the content title of the foreground notification.
        assertEquals("Tracking location", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Fixes closer together than the interval are dropped; each kept one is stored.
        shadowOf(lm).simulateLocation(location("gps", 55.75, 37.62, 8, 1000));
        // Waiting for the first row before sending more fixes keeps the stored rows in a known
        // order.
        await(() -> rows("SELECT Latitude, IsApproximate FROM LocationHistory").size() == 1);
        shadowOf(lm).simulateLocation(location("gps", 55.76, 37.63, 25, 5000));
        shadowOf(lm).simulateLocation(location("gps", 55.77, 37.64, 25, 70000));
        await(() -> rows("SELECT Latitude, IsApproximate FROM LocationHistory").size() == 2);
        // With a 60000 ms interval, the fix at 1000 ms is kept, the one at 5000 ms is dropped and
        // the one at 70000 ms is kept. Accuracy 8 is stored with IsApproximate 0, and accuracy 25
        // with 1.
        assertEquals("[55.75 0, 55.77 1]", rows("SELECT Latitude, IsApproximate FROM LocationHistory ORDER BY Latitude").toString());
        // A sticky restart reads the interval in minutes from the settings table; with none the service stops.
        new DatabaseHelper().insert(new InsertQuery("SysMobileSettings").putParameterValue("Code", "MobileTrackLocationFrequency").putParameterValue("Value", "5"), false);
        // Android passes a null intent on a sticky restart. With the frequency set to 5, the
        // service keeps running.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertFalse(shadowOf(service).isStoppedBySelf());
        DBEngineManager.getInstance().executeChange(clearFrequency);
        // With no setting, the service answers START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The receiver logs the location mode when providers change.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        Bridge.idle();
        assertTrue(logText("gpslog"), logText("gpslog").contains("Location provider mode changed: HIGH_ACCURACY"));
        // After stop is answered, Robolectric records the stopped service, and the test then
        // destroys it by hand as the system would.
        send(b, "TSLocationService", "stop");
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // After destroy, no location listener is left registered.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(logText("gpslog").contains("Stop location service"));
        // pause is not handled: INVALID_ACTION, then "Invalid method name".
        assertEquals(INVALID, b.call("TSLocationService", "pause").getStatus());
        assertEquals("Invalid method name", text(b.next()));
    }

    /**
     * Runs raw SQL through DBEngineManager and joins the first two columns of each row with a
     * space, as "55.75 0". The result is closed even if reading fails.
     */
    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        DBSelectResult result = DBEngineManager.getInstance().executeSelect(sql);
        try {
            while (result.hasNext()) {
                rows.add(result.getString(0) + " " + result.getString(1));
            }
        } finally {
            result.close();
        }
        return rows;
    }
}
