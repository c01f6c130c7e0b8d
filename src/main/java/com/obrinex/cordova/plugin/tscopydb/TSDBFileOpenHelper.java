package com.obrinex.cordova.plugin.tscopydb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class TSDBFileOpenHelper extends SQLiteOpenHelper {

    public TSDBFileOpenHelper(Context context) {
        super(context, DB_NAME, null, 1);
        // DB_PATH is static and overwritten on each construction, always pointing at the app's own
        // databases folder.
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
    }

    private static String DB_PATH = "";

    private static String DB_NAME = "BPMonlineDB.db";

    private static String PREDEFINED_DB_PATH = "";

    /**
     * Scans each entry under /mnt/ for "BPMonline/" plus DB_NAME and returns the first existing
     * path, or null if none exists.
     */
    public String getPredefinedDatabasePath() {
        File mnt = new File("/mnt/");
        if (mnt.isDirectory()) {
            String[] sdCards = mnt.list();
            // Null when the folder cannot be read.
            if (sdCards == null) {
                return null;
            }
            for (String sdCard : sdCards) {
                String path = "/mnt/" + sdCard + "/BPMonline/" + DB_NAME;
                File file = new File(path);
                if (file.exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database.
     */
    public void createDataBase(String predefined) {
        // Stored statically for copyDataBase. The copy happens whenever the predefined file exists;
        // otherwise nothing is done and no error is raised.
        PREDEFINED_DB_PATH = predefined;
        boolean dbExist = checkDataBase(DB_PATH);
        File predefDbFile = new File(PREDEFINED_DB_PATH);
        if (predefDbFile.exists()) {
            if (!dbExist) {
                // Creates the empty database, and its folder, that the copy then overwrites.
                getReadableDatabase().close();
            }
            try {
                copyDataBase();
            } catch (IOException e) {
                // Unchecked, so the plugin reports it as an error, with its cause.
                throw new RuntimeException("Error copying database", e);
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(String path) {
        // Returns true only when the file opens read-only as SQLite; any open failure is read as
        // the database being absent.
        SQLiteDatabase checkDB = null;

        try {
            String myPath = path + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {
            // database does't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies the predefined database file over the database in the system
     * folder, from where it can be accessed and handled. This is done by
     * transferring bytestream.
     */
    private void copyDataBase() throws IOException {
        File f = new File(PREDEFINED_DB_PATH);
        try (FileInputStream myInput = new FileInputStream(f)) {
            String outFileName = DB_PATH + DB_NAME;
            // Open the empty db as the output stream
            try (OutputStream myOutput = new FileOutputStream(outFileName)) {
                // transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024 * 1024];
                int length;
                int readCount = 0;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                    readCount++;
                    // Each read counts as a full 1024 kB buffer, so three reads log 3072 even if
                    // the last read was partial.
                    int progress = 1024 * readCount;
                    Log.d("Download progress(kB):", String.format("%d", progress));
                }
                myOutput.flush();
            }
        }
    }

    /**
     * Empty on purpose: the schema comes entirely from the copied file, and version 1 has no
     * upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
