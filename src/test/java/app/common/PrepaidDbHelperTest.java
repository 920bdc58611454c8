/*
 * Opens the app's database through PrepaidDbHelper under Robolectric and checks the rows it seeds
 * on creation, and that reopening fails once the stored version has been changed.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrepaidDbHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first column of the first row as a string, which suits the single-row queries
     * below.
     */
    private static String single(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void createsItsTablesWithTheDefaultProfileAndTheInstalledVersion() {
        SQLiteDatabase db = new PrepaidDbHelper(app).getWritableDatabase();
        assertEquals("1.5", single(db, "SELECT cvalue FROM Config WHERE ckey='sysver'"));
        // Exactly one blank profile row exists from the start.
        assertEquals("1", single(db, "SELECT count(*) FROM Profile WHERE custno='' AND rememberidpw=0"));
        assertEquals("0", single(db, "SELECT count(*) FROM PushInfo"));
        db.close();
    }

    @Test
    public void openingWithALowerVersionFails() {
        SQLiteDatabase db = new PrepaidDbHelper(app).getWritableDatabase();
        // After version 2 is written into the file, the next helper open throws SQLiteException
        // instead of opening.
        db.setVersion(2);
        db.close();
        assertThrows(SQLiteException.class, () -> new PrepaidDbHelper(app).getWritableDatabase());
    }
}
