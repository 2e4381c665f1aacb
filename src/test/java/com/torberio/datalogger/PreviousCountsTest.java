/*
 * Drives the previous-counts list end to end under Robolectric. seed() writes two studies and
 * their vehicle rows straight into the app database. Each test then opens the list through the
 * main navigation drawer, picks an action from the dialog a row opens, and checks the list rows,
 * the exported .tdl file with its share chooser, or the rows left after a delete. Row 1 is the
 * study with a readable date and row 0 the other one, so choose() takes a row position and the id
 * of the button in that row's dialog.
 */
package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class PreviousCountsTest extends AppTestBase {
    /**
     * Opened in seed() and shared by the insert and count helpers, so seeded rows and checked rows
     * go through the same connection.
     */
    SQLiteDatabase db;
    /**
     * Row ids returned by insert: counted has a parseable date and three vehicles, broken has a
     * date string that cannot be parsed and one vehicle.
     */
    long counted;
    long broken;

    @Before
    public void seed() {
        db = new Z_DBAdapter(app()).open().getSQLiteDatabase();
        counted = study("Park St", "2015-03-04 17:05:00");
        broken = study("Lake St", "last week");
        vehicle(counted, "2015-03-04 17:07:00", "NB", "L", "1");
        vehicle(counted, "2015-03-04 17:07:00", "NB", "L", "1"); // a second car in the same second
        vehicle(broken, "2015-03-04 17:06:00", "EB", "T", "1");
        // Inserted after the 17:07 rows, so the export putting 17:05:30 first shows it sorts by
        // timestamp rather than by insert order.
        vehicle(counted, "2015-03-04 17:05:30", "SB", "R", "2");
    }

    @Test
    public void listShowsStudiesNewestFirstWithFormattedDates() {
        ListView list = open();
        assertEquals(2, list.getAdapter().getCount());
        // Lake St, inserted second, is expected at the top even though its date cannot be parsed.
        assertEquals("Lake St", text(row(list, 0), R.id.i_title));
        // The stored 2015-03-04 17:05:00 is shown as month/day/year with a 12-hour time, giving
        // 03/04/2015 5:05 PM.
        assertEquals("03/04/2015 5:05 PM", text(row(list, 1), R.id.i_description));
        assertEquals("Park St", text(row(list, 1), R.id.i_title));
        // The location column shows the study's address field, Main St, not its city.
        assertEquals("Main St", text(row(list, 1), R.id.i_location));
    }

    @Test
    public void exportWritesTdlWithVehiclesByTimeAndOffersIt() throws Exception {
        choose(open(), 1, R.id.exportTDL);
        Intent[] chooser = new Intent[1];
        // The export finishes off the main thread, so the test polls until a chooser activity is
        // started; the one-slot array lets the lambda keep the intent it saw.
        waitFor(() -> (chooser[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        File tdl = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Report_TMC_" + counted + ".tdl");
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(tdl), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The header lines come from the study row, followed by Park St's three vehicles sorted by
        // time, with both identical 17:07 rows kept; Lake St's 17:06 row does not appear.
        assertEquals("FIELDTMC-V1\nStudy Name: Park St\nAddress: Main St\nCity: Madison\nPerformed By: Ann\n"
                + "Northbound: N\nSouthbound: S\nEastbound: E\nWestbound: W\n"
                + "Timestamp,Approach,Movement,Type\n#DATASTARTS\n"
                + "2015-03-04 17:05:30,SB,R,2\n2015-03-04 17:07:00,NB,L,1\n2015-03-04 17:07:00,NB,L,1\n",
                new String(Files.readAllBytes(tdl.toPath()), "UTF-8"));
    }

    @Test
    public void deleteAfterConfirmRemovesStudyAndItsVehicles() throws Exception {
        ListView list = open();
        choose(list, 1, R.id.DeleteCount);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is the signal that the delete has finished.
        waitFor(() -> "Count deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Lake St", text(row(list, 0), R.id.i_title));
        // The study row and all its vehicles are gone: 0 + 0.
        assertEquals(0, count("titles", counted, "_id") + count("vehicles", counted, "studyid"));
        // The other study is untouched: its 1 row plus its 1 vehicle gives 2.
        assertEquals(2, count("titles", broken, "_id") + count("vehicles", broken, "studyid"));
    }

    private ListView open() {
        MainActivity main = launchMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_previousapp));
        // next() takes the activity that the menu item started, so it must follow the navigation
        // call.
        return next(Z_CompletedCounts.class).findViewById(R.id.oldcounts);
    }

    private void choose(ListView list, int position, int action) {
        // The click needs a real row view and the adapter's item id, which the list hands to its
        // click listener.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
    }

    private View row(ListView list, int position) {
        // Builds a fresh row view with nothing to recycle, so each call reflects the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private long study(String name, String performed) {
        ContentValues v = new ContentValues();
        v.put(Z_DBAdapter.KEY_NAME, name);
        v.put(Z_DBAdapter.KEY_CITY, "Madison");
        v.put(Z_DBAdapter.KEY_ADDRESS, "Main St");
        v.put(Z_DBAdapter.KEY_ANALYST, "Ann");
        v.put(Z_DBAdapter.KEY_DATEPERFORMED, performed);
        v.put(Z_DBAdapter.KEY_NB, "N");
        v.put(Z_DBAdapter.KEY_SB, "S");
        v.put(Z_DBAdapter.KEY_EB, "E");
        v.put(Z_DBAdapter.KEY_WB, "W");
        // Returns the new row id, which the export file is named after.
        return db.insert(Z_DBAdapter.STUDIES_TABLE, null, v);
    }

    private void vehicle(long study, String time, String approach, String movement, String type) {
        ContentValues v = new ContentValues();
        // The study id is stored as text.
        v.put(Z_DBAdapter.KEY_StudyId, String.valueOf(study));
        v.put(Z_DBAdapter.KEY_TimeStamp, time);
        v.put(Z_DBAdapter.KEY_Approach, approach);
        v.put(Z_DBAdapter.KEY_Movement, movement);
        v.put(Z_DBAdapter.KEY_VehType, type);
        db.insert(Z_DBAdapter.VEHICLES_TABLE, null, v);
    }

    private long count(String table, long study, String column) {
        // Counts the rows whose given column equals the study id, with the id bound as a
        // parameter.
        return DatabaseUtils.queryNumEntries(db, table, column + "=?", new String[] {String.valueOf(study)});
    }
}
