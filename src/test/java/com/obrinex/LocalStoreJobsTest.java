/*
 * Runs the local SQLite store plug-ins through Bridge with SQL text and serialised queries: the DB
 * engine, the query executor, the database copy and the data recovery plug-in. setUp builds a new
 * Bridge, destroys every DBEngineManager engine and deletes the app's database file, so each test
 * starts with no tables. Schema metadata is written as files under external storage, where the
 * executor and recovery plug-ins read it. A schema with no file fails with "Unable to read …
 * metadata". param and query build the JSON the executor reads: a value as a parameter expression,
 * and column values plus an optional filter on Id.
 */
package com.obrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.obrinex.core.db.DBEngineManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J2-J5: the local SQLite store jobs, called through the bridge as the front end calls them. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreJobsTest {
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    /**
     * Passed as the last argument of every query executor call in J3.
     */
    private static final int LOCAL = 2;
    /**
     * Fixed ids let the SQL inserts and the log rows name the same records. contactSchema names
     * each record "N" plus the id's first character, so ID1 gets "N1".
     */
    private static final String ID1 = "11111111-1111-1111-1111-111111111111";
    private static final String ID2 = "22222222-2222-2222-2222-222222222222";
    private static final String ID3 = "33333333-3333-3333-3333-333333333333";
    private Bridge b;
    /**
     * The app's database folder, with a trailing slash.
     */
    private String dbDir;

    @Before
    public void setUp() {
        b = new Bridge();
        dbDir = "/data/data/" + b.activity.getPackageName() + "/databases/";
        // Engines are destroyed before the file is deleted, so the next call opens a new, empty
        // file instead of reusing a handle to the old one.
        DBEngineManager.destroyAll();
        new File(dbDir, "BPMonlineDB.db").delete();
    }

    private String db(String action, Object... sql) throws Exception {
        // The first argument is null and the second holds all statements as one JSON array. An
        // answer that is not OK fails the test and shows its message.
        PluginResult r = b.call("TSDBEnginePlugin", action, null, new JSONArray(sql));
        assertEquals(r.getMessage(), OK, r.getStatus());
        return r.getMessage();
    }

    private String rows(String sql) throws Exception {
        // Runs one select and returns only its rows array as a JSON string, for exact comparison.
        return new JSONArray(db("executeBatchSelect", sql)).getJSONObject(0).getJSONArray("rows").toString();
    }

    /** Contact metadata of revision 1 and its table, as a metadata sync leaves them. */
    private void contactSchema(String... ids) throws Exception {
        // Metadata goes under revision 1, the revision J3's settings row carries.
        File meta = new File(Environment.getExternalStorageDirectory(), "obrinex/AppStructure/rev_1/metadata/Contact");
        meta.getParentFile().mkdirs();
        // The metadata uses unquoted keys and single quotes, which org.json accepts. Age is a
        // number in the metadata and an INTEGER column in the table.
        Files.write(meta.toPath(), ("{name:'Contact',primaryColumnName:'Id',columns:[{name:'Id',caption:'Id',isRequired:true,type:'guid'},"
                + "{name:'Name',caption:'Name',isRequired:false,type:'string'},{name:'Age',caption:'Age',isRequired:false,type:'number'}]}").getBytes());
        // Created through the plug-in so the table is in the same store the later actions use.
        db("executeBatchChange", "CREATE TABLE Contact (Id TEXT PRIMARY KEY, Name TEXT, Age INTEGER)");
        for (String id : ids) {
            db("executeBatchChange", "INSERT INTO Contact (Id, Name) VALUES ('" + id + "', 'N" + id.charAt(0) + "')");
        }
    }

    /** The string payload of an answer. */
    private static String text(PluginResult r) throws Exception {
        return new JSONArray("[" + r.getMessage() + "]").getString(0);
    }

    private static JSONObject param(Object value) throws Exception {
        return new JSONObject().put("expressionType", 2).put("parameter", new JSONObject().put("dataValueType", 1).put("value", value));
    }

    /**
     * columnValues come as name, value pairs. For example, "Id", "c1", "Name", "Nc1" gives two
     * items. A non-null id adds a filter named byId that compares the Id column with the id.
     */
    private static JSONObject query(String schema, String id, Object... columnValues) throws Exception {
        JSONObject items = new JSONObject();
        // An odd number of arguments would fail at the last name, because its value index is out
        // of range.
        for (int i = 0; i < columnValues.length; i += 2) {
            items.put((String) columnValues[i], param(columnValues[i + 1]));
        }
        JSONObject query = new JSONObject().put("rootSchemaName", schema).put("columnValues", new JSONObject().put("items", items));
        if (id != null) {
            query.put("filters", new JSONObject().put("items", new JSONObject().put("byId", new JSONObject().put("filterType", 1)
                    .put("comparisonType", 3).put("leftExpression", new JSONObject().put("expressionType", 0).put("columnPath", "Id"))
                    .put("rightExpression", param(id)))));
        }
        return query;
    }

    /** J2: the DB engine plug-in opens the app's SQLite file, sets its locale, fills tables in one transaction and reads them back. */
    @Test
    public void dbEngineCreatesFillsAndReadsTables() throws Exception {
        // getDBPath answers a two-item array: the file name and its folder.
        assertEquals(new JSONArray().put("BPMonlineDB.db").put("/" + dbDir).toString(), db("getDBPath"));
        // Opening creates the database file on disk.
        db("openDatabase");
        assertTrue(new File(dbDir, "BPMonlineDB.db").exists());
        // One count per statement: 0 for CREATE, 1 for each INSERT, and 2 for the UPDATE, which
        // changes both rows.
        assertEquals("[0,1,1,2]", db("executeBatchChange", "CREATE TABLE Contact (Id TEXT PRIMARY KEY, Name TEXT, Age INTEGER)",
                "INSERT INTO Contact VALUES ('c1', 'Zed', 30)", "INSERT INTO Contact VALUES ('c2', '\u00c4rla', 41)",
                "UPDATE Contact SET Age = Age + 1"));
        // Each select gives an object with a rows array. Column names or aliases become the keys,
        // and numbers stay numbers.
        assertEquals("[{\"rows\":[{\"Name\":\"Zed\",\"Age\":31}]},{\"rows\":[{\"N\":2}]}]", db("executeBatchSelect",
                "SELECT Name, Age FROM Contact WHERE Id = 'c1'", "SELECT COUNT(*) AS N FROM Contact"));
        // The LOCALIZED collation follows the locale set by setLocale. Swedish sorts Ä after Z and
        // German sorts it with A, so the same query returns the two rows in opposite orders.
        String byName = "SELECT Name FROM Contact ORDER BY Name COLLATE LOCALIZED";
        // setLocale takes null and a language tag.
        assertEquals(OK, b.call("TSDBEnginePlugin", "setLocale", null, "sv-SE").getStatus());
        assertEquals("[{\"Name\":\"Zed\"},{\"Name\":\"\u00c4rla\"}]", rows(byName));
        assertEquals(OK, b.call("TSDBEnginePlugin", "setLocale", null, "de-DE").getStatus());
        assertEquals("[{\"Name\":\"\u00c4rla\"},{\"Name\":\"Zed\"}]", rows(byName));
        // A statement on a missing table fails the batch and rolls back the rows before it.
        PluginResult r = b.call("TSDBEnginePlugin", "executeBatchChange", null, new JSONArray()
                .put("INSERT INTO Contact VALUES ('c3', 'Cy', 5)").put("INSERT INTO Missing VALUES (1)"));
        // The failure message is a JSON object whose message field starts with SQLite's error
        // text.
        assertTrue(new JSONObject(r.getMessage()).getString("message").startsWith("no such table: Missing"));
        db("closeDatabase");
        // The count is still 2 after closing and reading again, so the c3 row was rolled back
        // together with the failed statement.
        assertEquals("[{\"N\":2}]", rows("SELECT COUNT(*) AS N FROM Contact"));
    }

    /** J3: the query executor runs the front end's serialised queries on the local store (data source type 2). */
    @Test
    public void queryExecutorRunsQueriesOnLocalStore() throws Exception {
        // The settings row carries revision 1, matching the metadata folder that contactSchema
        // writes.
        db("executeBatchChange", "CREATE TABLE SysMobileApplicationSettings (Id TEXT, ApplicationRevision INTEGER, NewApplicationRevision INTEGER)",
                "INSERT INTO SysMobileApplicationSettings VALUES ('f4ea9657-d5f9-459c-8c06-61b824e79d31', 1, NULL)");
        contactSchema();
        for (String id : new String[]{"c1", "c2"}) {
            // executeInsert answers the inserted row count as a one-item array.
            assertEquals("[1]", b.call("TSQueryExecutorPlugin", "executeInsert", query("Contact", null, "Id", id, "Name", "N" + id), LOCAL).getMessage());
        }
        assertEquals("[1]", b.call("TSQueryExecutorPlugin", "executeUpdate", query("Contact", "c2", "Name", "Bob"), LOCAL).getMessage());
        // Plain column names come back prefixed with the root schema, as "Contact.Id". A column
        // given as an expression with an alias comes back under the alias, "Years".
        JSONObject select = new JSONObject().put("rootSchemaName", "Contact").put("columns", new JSONArray().put("Id").put("Name")
                .put(new JSONObject().put("expression", new JSONObject().put("expressionType", 0).put("columnPath", "Age")).put("alias", "Years")));
        assertEquals("[{\"rows\":[{\"Contact.Id\":\"c1\",\"Contact.Name\":\"Nc1\",\"Years\":null},{\"Contact.Id\":\"c2\",\"Contact.Name\":\"Bob\",\"Years\":null}]}]",
                b.call("TSQueryExecutorPlugin", "executeSelect", select, LOCAL).getMessage());
        assertEquals("[1]", b.call("TSQueryExecutorPlugin", "executeDelete", query("Contact", "c1"), LOCAL).getMessage());
        // The batch answers one count array per query. The first query adds c3, and the second,
        // which has no filter, sets Age on both rows then in the table.
        JSONObject batch = new JSONObject().put("queries", new JSONArray().put(query("Contact", null, "Id", "c3").put("type", 1))
                .put(query("Contact", null, "Age", 7).put("type", 2)));
        assertEquals("[[1],[2]]", b.call("TSQueryExecutorPlugin", "executeBatch", batch, LOCAL).getMessage());
        assertEquals("[{\"Id\":\"c2\",\"Name\":\"Bob\",\"Age\":7},{\"Id\":\"c3\",\"Name\":null,\"Age\":7}]", rows("SELECT * FROM Contact"));
        // The same select, with its root renamed to a schema that has no metadata file, fails.
        PluginResult r = b.call("TSQueryExecutorPlugin", "executeSelect", select.put("rootSchemaName", "Missing"), LOCAL);
        assertTrue(r.getMessage(), new JSONObject(r.getMessage()).getString("message").endsWith("Unable to read Missing metadata"));
        // A disabled filter is left out, and an offset with no row count still skips rows.
        JSONObject paged = query("Contact", "c2").put("columns", new JSONArray().put("Id")).put("rowsOffset", 1);
        paged.getJSONObject("filters").getJSONObject("items").getJSONObject("byId").put("isEnabled", false);
        assertEquals("[{\"rows\":[{\"Contact.Id\":\"c3\"}]}]", b.call("TSQueryExecutorPlugin", "executeSelect", paged, LOCAL).getMessage());
        // An EXISTS sub-query on the outer table joins its lookup path from its own alias: tasks titled A with a sub-task.
        Files.write(new File(Environment.getExternalStorageDirectory(), "obrinex/AppStructure/rev_1/metadata/Task").toPath(), ("{name:'Task',primaryColumnName:'Id',columns:["
                + "{name:'Id',caption:'Id',isRequired:true,type:'guid'},{name:'Title',caption:'Title',isRequired:false,type:'string'},"
                + "{name:'Parent',caption:'Parent',isRequired:false,type:'lookup',referenceSchemaName:'Task'}]}").getBytes());
        // The tasks form a chain: t2's parent is t1, and t3's parent is t2.
        db("executeBatchChange", "CREATE TABLE Task (Id TEXT, Title TEXT, ParentId TEXT)", "INSERT INTO Task VALUES ('t1', 'A', NULL), ('t2', 'B', 't1'), ('t3', 'C', 't2')");
        JSONObject exists = new JSONObject("{rootSchemaName:'Task',columns:['Id'],filters:{items:{sub:{filterType:5,comparisonType:15,leftExpression:"
                + "{expressionType:0,columnPath:'[Task:Parent].Id'},subFilters:{items:{a:{filterType:1,comparisonType:3,leftExpression:"
                + "{expressionType:0,columnPath:'Parent.Title'},rightExpression:" + param("A") + "}}}}}}}");
        // Only t1 is both titled A and named as a parent, by t2.
        assertEquals("[{\"rows\":[{\"Task.Id\":\"t1\"}]}]", b.call("TSQueryExecutorPlugin", "executeSelect", exists, LOCAL).getMessage());
    }

    /** J4: a predefined database found under /mnt is copied over the app's database file. */
    @Test
    public void copyDbReplacesAppDatabaseWithPredefinedOne() throws Exception {
        // On a device the app's data folder is /data/data/<package>, where the app's database lives.
        b.activity.getApplicationInfo().dataDir = "/data/data/" + b.activity.getPackageName();
        // The file sits under /mnt, outside the app's folders. The finally block removes the file
        // and its two parent folders.
        File predefined = new File("/mnt/obrinex-test-card/BPMonline/BPMonlineDB.db");
        try {
            // Before the file exists, the check answers an empty string.
            assertEquals("", text(b.call("TSCopyDB", "checkPredefinedDatabaseExists")));
            predefined.getParentFile().mkdirs();
            // A real SQLite file with two rows, so a copy that worked can be seen by reading them
            // back.
            SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(predefined, null);
            file.execSQL("CREATE TABLE Contact (Name TEXT)");
            file.execSQL("INSERT INTO Contact VALUES ('Ann'), ('Bob')");
            file.close();
            String found = text(b.call("TSCopyDB", "checkPredefinedDatabaseExists"));
            assertEquals(predefined.getPath(), found);
            // Table Old marks the current database, so a copy that does not happen can be shown to
            // leave it in place.
            db("executeBatchChange", "CREATE TABLE Old (Id INTEGER)");
            // The database is closed before each copy so that its file can be replaced.
            db("closeDatabase");
            // A path with no file still answers OK, and Old is still there afterwards.
            assertEquals(OK, b.call("TSCopyDB", "copyDatabase", "/mnt/obrinex-test-card/none.db").getStatus());
            // A file that cannot be read is reported as an error.
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), b.call("TSCopyDB", "copyDatabase", predefined.getParent()).getStatus());
            // The error text comes as a second answer after INVALID_ACTION.
            assertEquals("\"Error copying database\"", b.next().getMessage());
            assertEquals("[]", rows("SELECT * FROM Old"));
            db("closeDatabase");
            assertEquals(OK, b.call("TSCopyDB", "copyDatabase", found).getStatus());
            assertEquals("[{\"Name\":\"Ann\"},{\"Name\":\"Bob\"}]", rows("SELECT Name FROM Contact"));
            // On first run, with no app database yet, the predefined one is installed.
            db("closeDatabase");
            // Removing the app's file makes this look like a first run.
            new File(dbDir, "BPMonlineDB.db").delete();
            assertEquals(OK, b.call("TSCopyDB", "copyDatabase", found).getStatus());
            assertEquals("[{\"Name\":\"Ann\"},{\"Name\":\"Bob\"}]", rows("SELECT Name FROM Contact"));
        } finally {
            // Runs even when a check fails. Each folder can be deleted only once it is empty, so
            // the file goes first.
            predefined.delete();
            predefined.getParentFile().delete();
            predefined.getParentFile().getParentFile().delete();
        }
    }

    /** J5: restoring records created locally deletes them and their export log entries. */
    @Test
    public void dataRecoveryRestoresLocallyCreatedRecords() throws Exception {
        // ID3 is a contact as well, but its log row names the model Missing.
        contactSchema(ID1, ID2, ID3);
        db("executeBatchChange", "CREATE TABLE SysMobileLog (Id TEXT, ModelName TEXT, RecordId TEXT, RecordPrimaryDisplayValue TEXT,"
                + " Action TEXT, ColumnNames TEXT, ActionDateTime TEXT, IsSplit INTEGER)",
                "INSERT INTO SysMobileLog VALUES ('l1', 'Contact', '" + ID1 + "', 'N1', 'create', '', '2024-01-01T00:00:00', 0)",
                "INSERT INTO SysMobileLog VALUES ('l2', 'Contact', '" + ID2 + "', 'N2', 'create', '', '2024-01-01T00:00:01', 0)",
                "INSERT INTO SysMobileLog VALUES ('l3', 'Missing', '" + ID3 + "', 'N3', 'create', '', '2024-01-01T00:00:02', 0)");
        for (String id : new String[]{ID1, ID2}) {
            // restoreRecord takes the model name, the record id and the number 1.
            PluginResult r = b.call("TSDataRecoveryPlugin", "restoreRecord", "Contact", id, 1);
            assertEquals(r.getMessage(), OK, r.getStatus());
        }
        // A log entry for a model without metadata fails the restore and stays in the log.
        assertEquals("Unable to read Missing metadata", text(b.call("TSDataRecoveryPlugin", "restoreRecord", "Missing", ID3, 1)));
        // Only ID3 is left, because its restore failed, while ID1 and ID2 were deleted.
        assertEquals("[{\"Id\":\"" + ID3 + "\"}]", rows("SELECT Id FROM Contact"));
        // Only the log row of the failed restore remains.
        assertEquals("[{\"Id\":\"l3\"}]", rows("SELECT Id FROM SysMobileLog"));
    }
}
