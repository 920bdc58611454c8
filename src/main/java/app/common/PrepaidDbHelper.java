/*
 * Creates and versions the local SQLite database holding a Config table, a single-row Profile
 * table and a PushInfo message table. On first creation it records the installed app version under
 * the 'sysver' key.
 */
package app.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrepaidDbHelper extends SQLiteOpenHelper  {
    private final static String DB_NAME = "CHTPrepaidcardDB.db";
    private static final int DB_VERSION = 1;

    /**
     * Static, so a version read in one onCreate call remains for later instances. It stays "1.0"
     * if the lookup fails on first use.
     */
    private static String appVersion = "1.0";
    private Context context;

    public PrepaidDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // A failed package lookup is ignored and the current appVersion value is stored instead.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        db.execSQL("CREATE TABLE IF NOT EXISTS Config (ckey TEXT PRIMARY KEY, cvalue TEXT, isenable NUMERIC, note TEXT)");
        // Doubling single quotes keeps the version inside the SQL string literal. For example,
        // "2.0'b" is written as '2.0''b'.
        db.execSQL(String.format("INSERT INTO Config(ckey,cvalue,isenable) Values('sysver','%s','1');", appVersion.replace("'", "''")));
        db.execSQL("CREATE TABLE IF NOT EXISTS Profile (ID INTEGER PRIMARY KEY AUTOINCREMENT, custno TEXT DEFAULT '', custpw TEXT DEFAULT '', rememberidpw NUMERIC DEFAULT 0, regid TEXT DEFAULT '' )");
        // Inserts one Profile row of defaults: empty customer number, password and registration
        // id, and remember flag 0.
        db.execSQL("INSERT INTO Profile DEFAULT VALUES");
        db.execSQL("CREATE TABLE IF NOT EXISTS PushInfo (MSGkey TEXT PRIMARY KEY, mode TEXT, type TEXT, content TEXT, deviceno TEXT,starttime TEXT, endtime TEXT, lunchtime TEXT, isread NUMERIC, iscancel NUMERIC, returnvalue TEXT, updatetime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With DB_VERSION at 1, a fresh install calls onCreate and this method is only reached
        // once the version constant is raised.
        if (newVersion>oldVersion) {

            int currentVersion = oldVersion;
            // Each version step runs in its own transaction. Only the step from version 1 marks
            // success and moves currentVersion to 2. For example, upgrading from 1 to 3 runs two
            // steps, and the second ends without success because currentVersion is then 2.
            for (int step = oldVersion; step < newVersion; step++) {
                db.beginTransaction();
                boolean isUpgradeSuccessful = false;
                if (currentVersion == 1) {
                    currentVersion = 2;
                    isUpgradeSuccessful = true;
                }

                // Without setTransactionSuccessful, endTransaction rolls the step back.
                if (isUpgradeSuccessful)
                    db.setTransactionSuccessful();
                db.endTransaction();
            }
        } else {
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The base SQLiteOpenHelper implementation refuses downgrades by throwing an exception.
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
