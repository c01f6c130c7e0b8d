/*
 * Exercises the sync plug-in, the sync service and the task scheduler through the Bridge, most
 * tests against a CrmServer prepared by ServerSetup. Helpers build JSON model definitions as text,
 * create system tables from the app's own schemas, read rows back as JSON through TSDBEnginePlugin
 * and collect the streamed answers of a sync action. Tests that need a run in flight start it
 * while holding the server store's monitor, and in one case the Features class monitor too, then
 * stop it by key. Each test that starts a server stops it in a finally block.
 */
package com.obrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.SystemPaths;
import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.app.sync.SyncRunner;
import com.obrinex.cordova.service.SyncService;
import com.obrinex.core.data.Features;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.fs.FSUtils;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import crmserver.CrmServer;
import crmserver.Store;

/** J13-J15: the sync plug-in's jobs against the test CRM server, the sync service and the task scheduler. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * getStatus() returns the status's ordinal as an int, so expected statuses are kept as
     * ordinals too.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private static final int INVALID = PluginResult.Status.INVALID_ACTION.ordinal();
    /**
     * Fixed ids keep rows predictable: ORDER BY Id lists ID1, ID2, ID3 in that order because the
     * repeated digit sorts them.
     */
    private static final String ID1 = "11111111-1111-1111-1111-111111111111";
    private static final String ID2 = "22222222-2222-2222-2222-222222222222";
    private static final String ID3 = "33333333-3333-3333-3333-333333333333";
    private static final String ID4 = "44444444-4444-4444-4444-444444444444";
    private static final String ID5 = "55555555-5555-5555-5555-555555555555";
    /**
     * Id of the ContactFile record; the server holds its content under FILE_SCHEMA_UID together
     * with this id.
     */
    private static final String FILE1 = "f1111111-1111-1111-1111-111111111111";
    /**
     * Row id of the VwSysEntitySchemaInWorkspace record whose UId is FILE_SCHEMA_UID and whose
     * Name is ContactFile, tying the stored file to the ContactFile model.
     */
    private static final String SCHEMA_ID = "5c000000-0000-0000-0000-000000000001";
    private static final String FILE_SCHEMA_UID = "5c000000-0000-0000-0000-0000000000f1";

    /**
     * Two column fragments joined by a comma, ready to splice into model(), which joins its
     * columns with commas as well.
     */
    private static final String DATES = column("CreatedOn", "datetime") + "," + column("ModifiedOn", "datetime");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks the field up on the object's runtime class only; getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    /**
     * Owner may be null for a static field, as startRun does to read SyncRunner's items map.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String title(Notification notification) {
        // Reads the title from the notification's extras bundle, where the builder stores it.
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Creates the app's system tables as the front end does, from the app's own system schemas, keyed by their primary column. */
    private static void systemTables(Bridge b, String... names) throws Exception {
        JSONArray sqls = new JSONArray();
        for (String name : names) {
            List<String> columns = new ArrayList<>();
            EntitySchema schema = new SystemEntitySchemaManager().get(name);
            // A lookup column is stored under its name plus Id, so Contact becomes ContactId; only
            // the schema's primary column gets PRIMARY KEY.
            for (String column : schema.getColumnNames()) {
                columns.add((schema.getColumnType(column) == EntitySchemaColumnType.LOOKUP ? column + "Id" : column)
                        + (column.equals(schema.getPrimaryColumnName()) ? " PRIMARY KEY" : ""));
            }
            // IF NOT EXISTS lets a table that is already there, such as the settings table
            // ServerSetup made, pass without error.
            sqls.put("CREATE TABLE IF NOT EXISTS " + name + " (" + String.join(", ", columns) + ")");
        }
        // All tables go in one batch, so any failing statement fails this single status check.
        assertEquals(OK, b.call("TSDBEnginePlugin", "executeBatchChange", null, sqls).getStatus());
    }

    private static String rows(Bridge b, String sql) throws Exception {
        // executeBatchSelect answers a JSON array with one result per statement; only the first
        // statement's rows are returned, as JSON text.
        PluginResult r = b.call("TSDBEnginePlugin", "executeBatchSelect", null, new JSONArray().put(sql));
        assertEquals(r.getMessage(), OK, r.getStatus());
        // Callers compare this text exactly, so key order and number form count, for example Age
        // as 30 and a missing value as null.
        return new JSONArray(r.getMessage()).getJSONObject(0).getJSONArray("rows").toString();
    }

    private static String column(String name, String type) {
        // isRequired is true only for Id; column("Age", "number") gives
        // {"name":"Age","caption":"Age","isRequired":false,"type":"number"}.
        return "{\"name\":\"" + name + "\",\"caption\":\"" + name + "\",\"isRequired\":" + name.equals("Id") + ",\"type\":\"" + type + "\"}";
    }

    private static String lookup(String name, String referenceSchema) {
        // column() output holds a single closing brace, so replacing it inserts
        // referenceSchemaName as the last key of the object.
        return column(name, "lookup").replace("}", ",\"referenceSchemaName\":\"" + referenceSchema + "\"}");
    }

    private static String model(String name, String... columns) {
        // The caption is the name plus s, so Contact gets "Contacts", the text a later test
        // replaces; Id and Name always lead the column list.
        return "{\"name\":\"" + name + "\",\"caption\":\"" + name + "s\",\"primaryColumnName\":\"Id\",\"primaryDisplayColumnName\":\"Name\","
                + "\"columns\":[" + column("Id", "guid") + "," + column("Name", "string") + "," + String.join(",", columns) + "]}";
    }

    private static Map<String, Object> values(Object... columnValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Arguments are read as name, value pairs; an odd count throws when reading the last
        // value, and the LinkedHashMap keeps the column order given.
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put((String) columnValues[i], columnValues[i + 1]);
        }
        return values;
    }

    /** Starts syncApp under the key and waits until the run is listed; with the server's store locked, it then waits at sign-in. */
    private static List<PluginResult> startRun(Bridge b, String key) throws Exception {
        // SyncRunner's static items map, keyed by run key, shows a run once it is registered.
        Map<?, ?> runs = (Map<?, ?>) field(SyncRunner.class, null, "items");
        List<PluginResult> run = b.send("TSSynchronizationPlugin", "syncApp", new JSONObject().put("key", key));
        // Polls every 10 ms for up to 3000 tries, about 30 s; on timeout the list is still
        // returned and the caller's assertions fail.
        for (int i = 0; i < 3000 && !runs.containsKey(key); i++) {
            Thread.sleep(10);
        }
        return run;
    }

    /** Calls a sync action and collects its answers up to the one that closes the call. */
    private static List<String> answers(Bridge b, String action, Object... args) throws Exception {
        List<String> answers = new ArrayList<>();
        PluginResult r = b.call("TSSynchronizationPlugin", action, args);
        while (true) {
            // Each answer is the status ordinal, a space and the message, for example 1 "OK".
            answers.add(r.getStatus() + " " + r.getMessage());
            // A result with keepCallback set means more results follow on the same call; the first
            // without it ends the list.
            if (!r.getKeepCallback()) {
                return answers;
            }
            r = b.next();
        }
    }

    private static String read(String path) throws Exception {
        // Reads the whole file and decodes it as UTF-8.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** A server with a workplace whose metadata has contacts, their files and the schema list the file download needs; a later package
     * manifest removes a setting from the contacts config. */
    private static CrmServer metadataServer(Bridge b) throws Exception {
        // Clears cached metadata so nothing from an earlier test carries into this server's
        // workplace.
        ApplicationMetadata.clearCache();
        CrmServer server = ServerSetup.start(b, "Supervisor", "pass1");
        // Tables the sync writes to, created up front as the front end would.
        systemTables(b, "SysMobileSyncDate", "SysMobileFileCache", "SysMobileLog", "SysMobileSyncErrorLog", "SysMobileFeature",
                "SysMobileProfileData", "SysMobileSettings");
        // WorkplaceCode 'Sales' selects store.metadata("Sales") below, and ContactName
        // 'Supervisor' is the value the CurrentUserContactName macro in the filter takes.
        assertEquals(OK, b.call("TSDBEnginePlugin", "executeBatchChange", null, new JSONArray().put(
                "UPDATE SysMobileApplicationSettings SET WorkplaceCode = 'Sales', CultureName = 'en-US', ContactName = 'Supervisor'")).getStatus());
        // The first package entry sets the Contact and VwSysEntitySchemaInWorkspace import configs
        // with a macro filter; the second adds the ContactFile config, which imports the Data
        // column's binary content.
        server.getStore().metadata("Sales").setManifest("{\"Version\":1}")
                .putModel("Contact", model("Contact", column("Age", "number"), DATES))
                .putModel("ContactFile", model("ContactFile", lookup("Contact", "Contact"), column("Data", "binary"), DATES))
                .putModel("VwSysEntitySchemaInWorkspace", model("VwSysEntitySchemaInWorkspace", column("UId", "guid"),
                        lookup("Parent", "VwSysEntitySchemaInWorkspace"), DATES))
                .putSourceCode("ContactPage.js", "Terrasoft.ContactPage = {};")
                .setPackageManifests("{\"strings\":{\"AppTitle\":\"Sales\"},\"src\":["
                        + "{\"Models\":{\"Contact\":{\"RequiredModels\":[\"Contact\"]}},\"ApplicationRequiredModels\":[\"VwSysEntitySchemaInWorkspace\"],"
                        + "\"SyncOptions\":{\"ModelDataImportConfig\":[\"Contact\",{\"Name\":\"VwSysEntitySchemaInWorkspace\",\"Position\":0,\"SyncFilter\":"
                        + "{\"modelName\":\"VwSysEntitySchemaInWorkspace\",\"property\":\"Name\",\"compareType\":\"Terrasoft.ComparisonTypes.NotEqual\","
                        + "\"valueIsMacros\":true,\"value\":\"Terrasoft.ValueMacros.CurrentUserContactName\"}}]}},"
                        + "{\"Remove\":{\"SyncOptions\":{\"ModelDataImportConfig\":[{\"Name\":\"Contact\",\"Ignore\":true}]}},"
                        + "\"Models\":{\"ContactFile\":{\"RequiredModels\":[\"ContactFile\"]}},\"SyncOptions\":{\"ModelDataImportConfig\":"
                        + "[{\"Name\":\"ContactFile\",\"ExpandLookups\":false,\"SyncColumns\":[\"Name\",\"Contact\",{\"Name\":\"Data\",\"ImportBinaryData\":true}]}]}}]}");
        return server;
    }

    /** J13: metadata sync builds the local schema, manifest and model scripts; import and importEntity fill the tables and files. */
    @Test
    public void metadataAndImportFillLocalStore() throws Exception {
        Bridge b = new Bridge();
        CrmServer server = metadataServer(b);
        try {
            // Sign-in comes first; the sync actions below talk to the server as this user.
            PluginResult login = b.call("TSAuthEnginePlugin", "login");
            assertEquals(login.getMessage(), OK, login.getStatus());
            // A first metadata sync loads everything and answers "true".
            assertEquals("true", b.call("TSSynchronizationPlugin", "syncMetadata", true).getMessage());
            // The generated table stores the lookup Contact as ContactId TEXT, the binary Data as
            // BLOB and Id as NOT NULL PRIMARY KEY.
            assertEquals("[{\"sql\":\"CREATE TABLE [ContactFile] ([ModifiedOn] DATETIME, [Data] BLOB, [Id] TEXT NOT NULL PRIMARY KEY,"
                    + " [CreatedOn] DATETIME, [Name] TEXT, [ContactId] TEXT)\"}]", rows(b, "SELECT sql FROM sqlite_master WHERE name = 'ContactFile'"));
            // The package manifests are merged into the revision's manifest and its script; each model gets its script.
            JSONObject manifest = new JSONObject(read(SystemPaths.getManifestFilePath(0)));
            // The NotEqual SyncFilter is rewritten into query-filter form with the macro replaced
            // by Supervisor, and the ContactFile config from the second package entry is appended
            // after it.
            assertEquals("[\"Contact\",{\"Name\":\"VwSysEntitySchemaInWorkspace\",\"Position\":0,\"QueryFilter\":{\"leftExpression\":{\"expressionType\":0,"
                    + "\"columnPath\":\"Name\"},\"comparisonType\":4,\"isEnabled\":true,\"trimDateTimeParameterToDate\":false,\"filterType\":1,\"rightExpression\":"
                    + "{\"expressionType\":2,\"parameter\":{\"dataValueType\":1,\"value\":\"Supervisor\"}}}},{\"Name\":\"ContactFile\",\"ExpandLookups\":false,\"SyncColumns\":[\"Name\","
                    + "\"Contact\",{\"Name\":\"Data\",\"ImportBinaryData\":true}]}]",
                    manifest.getJSONObject("SyncOptions").getJSONArray("ModelDataImportConfig").toString());
            // The revision's script applies the package strings, then loads the merged manifest.
            assertEquals("Ext.apply(Terrasoft.LS, {\"AppTitle\":\"Sales\"});\nTerrasoft.ApplicationConfig.load([" + manifest + "]);",
                    read(SystemPaths.getRevisionPath(0) + "/appmanifest.js"));
            // Checks only the fields list, in the order the generated model script writes it.
            assertTrue(read(SystemPaths.getSourceCodeDirectoryPath(0) + "/Contact.js").contains("fields: [\"ModifiedOn\",\"Id\",\"CreatedOn\",\"Age\",\"Name\"]"));
            assertEquals("Terrasoft.ContactPage = {};", read(SystemPaths.getSourceCodeDirectoryPath(0) + "/ContactPage.js"));
            // Unchanged metadata is not loaded again; a changed model makes a new revision and alters its table.
            assertEquals("false", b.call("TSSynchronizationPlugin", "syncMetadata", true).getMessage());
            Store store = server.getStore();
            // Adds Email and changes the caption from Contacts to People followed by one backslash
            // in the JSON text, which the model script must keep escaped.
            store.metadata("Sales").putModel("Contact", model("Contact", column("Age", "number"), DATES, column("Email", "string"))
                    .replace("\"Contacts\"", "\"People\\\\\""));
            assertEquals("true", b.call("TSSynchronizationPlugin", "syncMetadata", true).getMessage());
            // A caption ending in a backslash stays a whole string in the model script.
            assertTrue(read(SystemPaths.getSourceCodeDirectoryPath(1) + "/Contact.js").contains("Caption: \"People\\\\\""));
            // The new Email column is added to the end of the existing Contact table.
            assertTrue(rows(b, "SELECT sql FROM sqlite_master WHERE name = 'Contact'").endsWith("[Name] TEXT, [Email] TEXT)\"}]"));
            // The settings row now records revision 0 and new revision 1, so file paths below use
            // revision 1.
            assertEquals("[{\"ApplicationRevision\":0,\"NewApplicationRevision\":1}]",
                    rows(b, "SELECT ApplicationRevision, NewApplicationRevision FROM SysMobileApplicationSettings"));

            // Tells the store which model each lookup column refers to, so records can be served
            // with their references.
            store.setLookup("ContactFile", "Contact", "Contact");
            store.setLookup("VwSysEntitySchemaInWorkspace", "Parent", "VwSysEntitySchemaInWorkspace");
            store.putRecord("VwSysEntitySchemaInWorkspace", values("Id", SCHEMA_ID, "UId", FILE_SCHEMA_UID, "Name", "ContactFile"));
            // Named Supervisor, this record falls to the NotEqual filter and is absent from the
            // table checked below.
            store.putRecord("VwSysEntitySchemaInWorkspace", values("Id", ID3, "Name", "Supervisor"));
            store.putRecord("Contact", values("Id", ID1, "Name", "Ann", "Age", 30, "Email", "ann@example.com"));
            store.putRecord("Contact", values("Id", ID2, "Name", "Bob", "Age", 41));
            store.putRecord("ContactFile", values("Id", FILE1, "Name", "cv.txt", "Contact", ID1));
            // The content is stored under the schema UId and record id that the
            // VwSysEntitySchemaInWorkspace row links to ContactFile.
            store.putFile(FILE_SCHEMA_UID, FILE1, "cv.txt", "Ann's CV".getBytes(StandardCharsets.UTF_8));
            List<String> answers = answers(b, "import", new JSONObject().put("revision", 1));
            // The last answer closes the call; the whole list is the failure message for easier
            // diagnosis.
            assertEquals(answers.toString(), "1 \"OK\"", answers.get(answers.size() - 1));
            assertTrue(answers.contains("1 {\"entityData\":{\"entityName\":\"ContactFile\",\"syncRecordIds\":[]}}"));
            // Bob has no Email on the server, so his row gets null.
            assertEquals("[{\"Name\":\"Ann\",\"Age\":30,\"Email\":\"ann@example.com\"},{\"Name\":\"Bob\",\"Age\":41,\"Email\":null},"
                    + "{\"Name\":\"Supervisor\",\"Age\":null,\"Email\":null}]", rows(b, "SELECT Name, Age, Email FROM Contact ORDER BY Name"));
            assertEquals("[{\"Name\":\"ContactFile\"}]", rows(b, "SELECT Name FROM VwSysEntitySchemaInWorkspace"));
            // The file column holds the path of the downloaded file.
            JSONObject file = new JSONArray(rows(b, "SELECT ContactId, Data FROM ContactFile")).getJSONObject(0);
            assertEquals(ID1, file.getString("ContactId"));
            // Data holds a path that FSUtils.getAbsolutePath resolves to the downloaded file.
            assertEquals("Ann's CV", read(FSUtils.getAbsolutePath(file.getString("Data"))));

            // importEntity imports the filtered records of one model and answers their ids.
            store.putRecord("Contact", values("Id", ID2, "Name", "Bob", "Age", 42));
            // A filter on Name equal to Bob, in the same query-filter form the manifest filter was
            // turned into.
            JSONObject byName = new JSONObject().put("filterType", 1).put("comparisonType", 3)
                    .put("leftExpression", new JSONObject().put("expressionType", 0).put("columnPath", "Name"))
                    .put("rightExpression", new JSONObject().put("expressionType", 2)
                            .put("parameter", new JSONObject().put("dataValueType", 1).put("value", "Bob")));
            JSONObject importEntity = new JSONObject().put("revision", 1).put("modelName", "Contact").put("collectImportData", true)
                    .put("ignoreModelLastSyncDate", true).put("filters", byName);
            // The answer is a JSON array of the imported record ids, here only Bob's.
            assertEquals("[\"" + ID2 + "\"]", b.call("TSSynchronizationPlugin", "importEntity", importEntity).getMessage());
            assertEquals("[{\"Age\":42}]", rows(b, "SELECT Age FROM Contact WHERE Name = 'Bob'"));
            // Paging, by skip token and by offset, goes on past a full page whose record waits in the export log.
            assertEquals(OK, b.call("TSDBEnginePlugin", "executeBatchChange", null, new JSONArray().put("DELETE FROM SysMobileSyncDate").put(
                    "INSERT INTO SysMobileLog (Id, ModelName, RecordId, Action) VALUES ('l1', 'Contact', '" + ID1 + "', 'update')")).getStatus());
            store.putRecord("Contact", values("Id", ID2, "Name", "Bob", "Age", 43));
            // With page size 1 the three Contact records span several pages; Bob's new Age below
            // shows the import went past them.
            answers = answers(b, "import", new JSONObject().put("revision", 1).put("modelNames", new JSONArray().put("Contact"))
                    .put("pageSize", 1).put("useSkipToken", true));
            assertEquals(answers.toString(), "1 \"OK\"", answers.get(answers.size() - 1));
            assertEquals("[{\"Age\":43}]", rows(b, "SELECT Age FROM Contact WHERE Name = 'Bob'"));
            store.putRecord("Contact", values("Id", ID2, "Name", "Bob", "Age", 44));
            // pageSize 1 with pagesCount 1 pages by offset rather than by skip token.
            assertEquals(OK, b.call("TSSynchronizationPlugin", "importEntity", new JSONObject().put("revision", 1).put("modelName", "Contact")
                    .put("pageSize", 1).put("pagesCount", 1).put("ignoreModelLastSyncDate", true)).getStatus());
            assertEquals("[{\"Age\":44}]", rows(b, "SELECT Age FROM Contact WHERE Name = 'Bob'"));
            // A config that turns lookup expansion off, and a manifest without a system lookups list, still import.
            JSONObject files = new JSONObject().put("revision", 1).put("modelName", "ContactFile");
            assertEquals(OK, b.call("TSSynchronizationPlugin", "importEntity", files.put("includeExpandLookups", true)).getStatus());
            assertEquals(OK, b.call("TSSynchronizationPlugin", "importEntity", files.put("expandAllLookups", true).put("ignoreSimpleLookups", true)).getStatus());
            // Reuses the importEntity options with only the model name changed, so the failure
            // comes from the unknown model alone.
            PluginResult missing = b.call("TSSynchronizationPlugin", "importEntity", importEntity.put("modelName", "Missing"));
            assertEquals(ERROR, missing.getStatus());
            // The error message is JSON with a message field.
            assertEquals("Unable to read Missing metadata", new JSONObject(missing.getMessage()).getString("message"));
        } finally {
            server.stop();
        }
    }

    /** J13: export sends the logged local changes; the server's key conflict and missing record are resolved and the log emptied. */
    @Test
    public void exportSendsLoggedChangesAndResolvesConflicts() throws Exception {
        Bridge b = new Bridge();
        CrmServer server = metadataServer(b);
        try {
            assertEquals(OK, b.call("TSAuthEnginePlugin", "login").getStatus());
            assertEquals("true", b.call("TSSynchronizationPlugin", "syncMetadata", true).getMessage());
            Store store = server.getStore();
            // Server has ID2, ID3 and ID5; ID1 and ID4 exist only locally.
            store.putRecord("Contact", values("Id", ID2, "Name", "Bob", "Age", 41));
            store.putRecord("Contact", values("Id", ID3, "Name", "Cyrus"));
            store.putRecord("Contact", values("Id", ID5, "Name", "Eve"));
            JSONArray sqls = new JSONArray().put("INSERT INTO Contact (Id, Name, Age) VALUES ('" + ID1 + "', 'Ann', 30), ('" + ID2
                    + "', 'Bob', 50), ('" + ID3 + "', 'Cy', 3), ('" + ID4 + "', 'Dan', 4)");
            // Each entry is action, record id and changed columns; two updates, two creates and
            // one delete.
            String[][] log = {{"create", ID1, ""}, {"update", ID2, "Age"}, {"create", ID3, ""}, {"update", ID4, "Name"}, {"delete", ID5, ""}};
            for (int i = 0; i < log.length; i++) {
                // ActionDateTime seconds come from the index, so log times follow array order.
                sqls.put("INSERT INTO SysMobileLog (Id, ModelName, RecordId, Action, ColumnNames, ActionDateTime) VALUES ('l" + i
                        + "', 'Contact', '" + log[i][1] + "', '" + log[i][0] + "', '" + log[i][2] + "', '2024-01-01T00:00:0" + i + "')");
            }
            assertEquals(OK, b.call("TSDBEnginePlugin", "executeBatchChange", null, sqls).getStatus());
            // Metadata stays at revision 0 in this test, as only one metadata sync ran.
            List<String> answers = answers(b, "export", new JSONObject().put("revision", 0));
            assertEquals("1 []", answers.get(answers.size() - 1));
            // Progress lists the update step with one of two updates done, the two being ID2 and
            // ID4.
            assertTrue(answers.contains("1 {\"progress\":{\"items\":[{\"itemName\":\"update\",\"itemCount\":1,\"totalItemCount\":2}],\"step\":1}}"));
            // The new record is inserted and the update sent; the server keeps its own record on the key conflict.
            assertEquals(30L, store.getRecord("Contact", ID1).get("Age"));
            assertEquals(50L, store.getRecord("Contact", ID2).get("Age"));
            // The create for ID3 hits an existing server key, and the server's name Cyrus stays.
            assertEquals("Cyrus", store.getRecord("Contact", ID3).get("Name"));
            assertNull(store.getRecord("Contact", ID5));
            // The record the server no longer has is dropped locally; the log is sent and no error is left.
            assertEquals("[{\"Id\":\"" + ID1 + "\"},{\"Id\":\"" + ID2 + "\"},{\"Id\":\"" + ID3 + "\"}]", rows(b, "SELECT Id FROM Contact ORDER BY Id"));
            assertEquals("[]", rows(b, "SELECT Id FROM SysMobileLog"));
            assertEquals("[]", rows(b, "SELECT Id FROM SysMobileSyncErrorLog"));
        } finally {
            server.stop();
        }
    }

    /** J13: features and profiles are imported; a full sync stops at the licence the server refuses, and stop ends a run by its key. */
    @Test
    public void syncAppStopsAtLicenceAndStopEndsRun() throws Exception {
        Bridge b = new Bridge();
        CrmServer server = ServerSetup.start(b, "Supervisor", "pass1");
        try {
            systemTables(b, "SysMobileFeature", "SysMobileProfileData", "SysMobileSettings");
            // Two features with different values, so the import result below shows both and their
            // order by code.
            server.getStore().setFeature("UseMobileMainMenuServiceLogout", 1);
            server.getStore().setFeature("MobileDisableSyncRelogin", 0);
            server.getStore().setProfile("ContactSection", "{\"columns\":[\"Name\"]}");
            assertEquals(OK, b.call("TSAuthEnginePlugin", "login").getStatus());
            // One answer, status OK with message 1; when nothing changed the message is 0.
            assertEquals("[1 1]", answers(b, "importFeatures").toString());
            assertEquals("[{\"Code\":\"MobileDisableSyncRelogin\",\"Value\":0},{\"Code\":\"UseMobileMainMenuServiceLogout\",\"Value\":1}]",
                    rows(b, "SELECT Code, Value FROM SysMobileFeature ORDER BY Code"));
            // Unchanged features import nothing.
            assertEquals("[1 0]", answers(b, "importFeatures").toString());
            assertEquals(OK, b.call("TSSynchronizationPlugin", "importProfile", "ContactSection").getStatus());
            // A profile the server does not have is stored as an empty object.
            assertEquals(OK, b.call("TSSynchronizationPlugin", "importProfile", "AccountSection").getStatus());
            assertEquals("[{\"Key\":\"AccountSection\",\"Value\":\"{}\"},{\"Key\":\"ContactSection\",\"Value\":\"{\\\"columns\\\":[\\\"Name\\\"]}\"}]",
                    rows(b, "SELECT Key, Value FROM SysMobileProfileData ORDER BY Key"));

            // A run held at sign-in (the server's store is locked) is stopped by its key and answers so.
            List<PluginResult> run;
            // While this monitor is held the run stays at sign-in, so stop reaches it mid-run.
            synchronized (server.getStore()) {
                run = startRun(b, "run");
                assertEquals(OK, b.call("TSSynchronizationPlugin", "stop", "run").getStatus());
            }
            // The stopped run answers once the monitor is released.
            assertEquals("{\"isStopped\":true}", Bridge.first(run).getMessage());
            // A run started again under the key of a stopped run that has not ended (the new one waits for the features) keeps the key.
            List<PluginResult> again;
            synchronized (Features.class) {
                synchronized (server.getStore()) {
                    run = startRun(b, "run");
                    assertEquals(OK, b.call("TSSynchronizationPlugin", "stop", "run").getStatus());
                    // Clearing the cache makes the second run load features again, which waits
                    // while the Features monitor is held.
                    Features.clearCache();
                    again = startRun(b, "run");
                }
                // Leaving the store monitor lets the first run answer as stopped while the second
                // still waits.
                assertEquals("{\"isStopped\":true}", Bridge.first(run).getMessage());
                // This stop, under the same key, reaches the second run.
                assertEquals(OK, b.call("TSSynchronizationPlugin", "stop", "run").getStatus());
            }
            assertEquals("{\"isStopped\":true}", Bridge.first(again).getMessage());

            // The full run gets the product version and stops at the licence check, before the user's data.
            List<String> answers = answers(b, "syncApp", new JSONObject().put("key", "app"));
            // The first answer marks the start of a step.
            assertEquals("1 {\"syncStepData\":{\"step\":10,\"isStart\":true}}", answers.get(0));
            // substring(2) drops the one-digit status and its space, leaving the error JSON.
            assertEquals(8, new JSONObject(answers.get(1).substring(2)).getInt("errorType"));
            // ProductInfo is saved while ContactId stays null, since the run stopped before the
            // user's data.
            assertEquals("[{\"ProductInfo\":\"{\\\"Version\\\":{\\\"Major\\\":7,\\\"Minor\\\":16,\\\"Build\\\":0,\\\"Revision\\\":0}}\",\"ContactId\":null}]",
                    rows(b, "SELECT ProductInfo, ContactId FROM SysMobileApplicationSettings"));
        } finally {
            server.stop();
        }
    }

    /** J14: run starts the sync service in the foreground with its page; the page reports progress and errors, stopSync ends it. */
    @Test
    public void syncServiceRunsPageAndReportsState() throws Exception {
        Bridge b = new Bridge();
        CrmServer server = ServerSetup.start(b, "Supervisor", "pass1");
        try {
            JSONObject options = new JSONObject().put("isCancelable", true).put("notificationCaption", "Syncing")
                    .put("syncSteps", new JSONArray().put(1).put(2)).put("config", new JSONObject().put("mode", "full"));
            // The first argument is the initial progress info; the options carry the cancel flag,
            // notification caption, steps and config.
            assertEquals(OK, b.call("TSSyncService", "run", new JSONObject().put("message", "Start"), options).getStatus());
            // Robolectric only records the start intent, so the test builds the service itself
            // from that intent.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
            // startCommand passes flags 0 and start id 1.
            ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
            // Runs the work posted to the main looper so the service reaches the foreground.
            Bridge.idle();
            assertEquals("Syncing", title(shadowOf(service.get()).getLastForegroundNotification()));
            // The service's activity and its web view are private, so they are read by reflection.
            CordovaWebView page = (CordovaWebView) field(field(service.get(), "serviceActivity"), "appView");
            assertEquals("file:///android_asset/www/SyncServicePage.html", page.getUrl());

            assertEquals(OK, b.call("TSSyncService", "setProgressInfo", new JSONObject().put("message", "Import<br>Contact")).getStatus());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The <br> in the message shows as a space in notification 1's title.
            assertEquals("Import Contact", title(shadowOf(notifications).getNotification(1)));
            assertEquals(OK, b.call("TSSyncService", "setExceptionData", new JSONObject().put("message", "boom")).getStatus());
            assertEquals("{\"progressInfo\":{\"message\":\"Import<br>Contact\"},\"syncSteps\":[1,2],\"config\":{\"mode\":\"full\"},"
                    + "\"isStarted\":true,\"isCancelable\":true,\"exceptionData\":{\"message\":\"boom\"}}",
                    new JSONArray("[" + b.call("TSSyncService", "getSyncData").getMessage() + "]").getString(0));

            // stopSync stops the app's sync run (held at sign-in while the server's store is locked) and answers once the service is destroyed.
            List<PluginResult> run;
            List<PluginResult> stopped;
            // Holding the store monitor keeps the run at sign-in while stopSync is sent.
            synchronized (server.getStore()) {
                run = startRun(b, "app");
                stopped = b.send("TSSyncService", "stopSync");
            }
            assertEquals("{\"isStopped\":true}", Bridge.first(run).getMessage());
            // stopSync has not answered yet; its answer waits for the service to end.
            assertTrue(stopped.isEmpty());
            // Destroying the service lets stopSync answer, filling the list.
            service.destroy();
            assertEquals(OK, stopped.get(0).getStatus());
            // After the stop only the exception data is left in the sync data.
            assertEquals("{\"exceptionData\":{\"message\":\"boom\"}}",
                    new JSONArray("[" + b.call("TSSyncService", "getSyncData").getMessage() + "]").getString(0));
            // Without a run there are no options to put progress into.
            assertEquals(INVALID, b.call("TSSyncService", "setProgressInfo", new JSONObject().put("message", "late")).getStatus());
            assertEquals(ERROR, b.next().getStatus());
            // stopSync without a run still answers OK at once.
            assertEquals(OK, b.call("TSSyncService", "stopSync").getStatus());
            assertEquals(OK, b.call("TSSyncService", "stop").getStatus());
            assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** J15: a scheduled task's alarm fires the receiver, which starts the sync service online and defers it offline. */
    @Test
    public void taskSchedulerAlarmStartsSyncService() throws Exception {
        Bridge b = new Bridge();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Calls exec directly with callback id t and JSON text arguments: task id 0, interval 900
        // and the task data.
        b.pluginManager.exec("TSTaskScheduler", "add", "t", new JSONArray().put(0).put(900)
                .put(new JSONObject().put("syncSteps", "[3]")).toString());
        Bridge.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The 900 becomes an interval in ms: 900 × 1000 = 900000.
        assertEquals(900000, alarm.getIntervalMs());
        // Drains every started-service record so only the alarm's start is seen below.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops what add itself started
        }

        alarms.fireAlarm(alarm);
        Bridge.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // The alarm's start sets UseDefault and passes the task's syncSteps unchanged.
        assertTrue(started.getBooleanExtra("UseDefault", false));
        assertEquals("[3]", started.getStringExtra("syncSteps"));

        // Offline the task waits for the network to come back.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the test can go back online later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Bridge.idle();
        // Offline, the fired alarm starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast, limited to this package, lets the deferred task start the
        // service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        Bridge.idle();
        assertEquals("[3]", shadowOf(app).getNextStartedService().getStringExtra("syncSteps"));

        // Removes task 0; afterwards no alarm is scheduled.
        b.pluginManager.exec("TSTaskScheduler", "remove", "t", "[0]");
        Bridge.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A task without its data object is refused.
        assertEquals(INVALID, b.call("TSTaskScheduler", "add", 0, 900).getStatus());
    }
}
