/*
 * Shows the push messages kept in the local PushInfo table as list rows and, in the same pass,
 * marks every unread row read and clears the app badge. All the work happens in onStart, so the
 * list is read from the database again each time the page comes back into view.
 */
package app.push;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.common.InfoItem;
import app.common.InfoListAdapter;
import app.common.PrepaidDbHelper;
import app.common.ServiceClient;

import com.galvonex.prepaidcard.R;

import java.util.ArrayList;

/**
 * Lists the stored push messages, newest first, and marks them read.
 */
public class PushMessageFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_push_messages, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        mainActivity.setTitle(getResources().getString(R.string.title_push_messages));

        ArrayList<InfoItem> items = new ArrayList<>();
        PrepaidDbHelper dbHelper = new PrepaidDbHelper(mainActivity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows come newest first by updatetime; content becomes the title, starttime the detail
        // and endtime the extra text of a pushinfo row, which InfoListAdapter shows in those three
        // views.
        Cursor c = db.query("PushInfo", new String[]{"content", "starttime", "endtime"},
                null, null, null, null, "updatetime desc");
        while (c.moveToNext()) {
            items.add(new InfoItem(c.getString(0), "", c.getString(1), "pushinfo", R.drawable.i_info, c.getString(2)));
        }
        c.close();

        // What is shown here has been read, so the unread badge drops to none.
        ContentValues read = new ContentValues();
        read.put("isread", "true");
        // Runs after the query, so the rows just listed were read before they were flagged.
        db.update("PushInfo", read, "isread=?", new String[]{"false"});
        db.close();
        dbHelper.close();
        ServiceClient.getInstance().updateBadgeCount(mainActivity, 0);

        ((ListView) findViewByResId(R.id.push_message_list)).setAdapter(new InfoListAdapter(mainActivity, items));
    }
}
