/*
 * Exercises MainActivity: its saved-studies list, the navigation drawer and the screens its drawer
 * entries start. Studies are either created through StudyManager before launch or made by drawer
 * entries, and each test then reads the started screen through next() or the study's files. List
 * rows are checked for order, texts and the type badge's text and colour.
 */
package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;

public class MainScreenTest extends AppTestBase {

    private static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private static void select(MainActivity main, int itemId) {
        // Calls the activity's selection handler directly with the menu item, as a tap in the
        // drawer would.
        main.onNavigationItemSelected(menu(main).findItem(itemId));
    }

    /**
     * Creates a study record with a chosen date, parsed as yyyy-MM-dd HH:mm, so the list order can
     * be set by the test.
     */
    private void study(String id, String type, String iface, String date) throws Exception {
        new StudyManager(app()).createManualStudyRecord(id, type, "Name " + id, "Loc " + id, "Ann", iface,
                new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date));
    }

    @Test
    public void startShowsListOfSavedStudies() {
        MainActivity main = launchMain();
        ListView list = main.findViewById(R.id.list_completed);
        // With no studies the adapter is empty and the empty-list view is shown.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list_view).getVisibility());
        assertTrue(menu(main).findItem(R.id.eduLicMenu).isVisible());
        assertTrue(menu(main).findItem(R.id.nav_tmcount_3).isVisible());
        assertTrue(menu(main).findItem(R.id.nav_tmcount_4).isVisible());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The floating button opens the drawer; settle lets its slide finish before isDrawerOpen
        // is read.
        main.findViewById(R.id.fab).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes it instead of leaving the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's ImageButton child is its navigation button, which also opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back closes the drawer; only the second finishes the activity.
        main.onBackPressed();
        settle(drawer);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void listRunsNewestFirstWithTypeBadges() throws Exception {
        study("s1", "TMC", "Single", "2026-01-05 09:00");
        study("s2", "TMC", "Multiple", "2026-03-05 09:00");
        study("s3", "TMC", "MultipleVideo", "2026-03-05 08:59");
        study("s4", "TMC", "MultipleRemote", "2025-12-01 17:30");
        study("s5", "PED", "1", "2024-01-01 10:00");
        study("bad", "TMC", "Single", "2020-01-01 10:00");
        // An unreadable date in one study must not stop the list from loading.
        write("bad", "date.txt", "not a date");
        ListView list = launchMain().findViewById(R.id.list_completed);

        // Expected order: the study with the unreadable date first, then newest first; s2 and s3
        // share a day, so the minute decides.
        String[] names = {"bad", "s2", "s3", "s1", "s4", "s5"};
        // TMC badges add the interface (1-AP, 4-AP, VID, REM); a PED study shows its type alone.
        String[] badges = {"TMC\n1-AP", "TMC\n4-AP", "TMC\nVID", "TMC\n1-AP", "TMC\nREM", "PED"};
        int[] colours = {R.color.colorSingleInterface, R.color.colorMultipleInterface,
                R.color.colorMultipleInterfaceVideo, R.color.colorSingleInterface,
                R.color.colorMultipleInterfaceRemote, 0};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("Name " + names[i], text(row, R.id.listview_element_name));
            assertEquals("Loc " + names[i], text(row, R.id.listview_element_info));
            // Date and time cells show the study's stored files, so they are compared with what is
            // read back.
            assertEquals(read(names[i], "date.txt"), text(row, R.id.listview_element_date));
            assertEquals(read(names[i], "time.txt"), text(row, R.id.listview_element_time));
            assertEquals(badges[i], text(row, R.id.listview_element_type));
            int colour = colours[i] == 0 ? 0xFFFFFF00 : app().getColor(colours[i]);
            assertEquals(colour, ((ColorDrawable) row.findViewById(R.id.listview_element_type).getBackground()).getColor());
        }
    }

    /** Lets the drawer's slide run to its end, as the frames that draw it would. */
    private static void settle(DrawerLayout drawer) {
        // Runs the main looper a second ahead, then lets the drawer compute its last scroll step
        // and idles again for any work that posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowOpensThatStudy() throws Exception {
        study("s1", "TMC", "Single", "2026-01-05 09:00");
        study("s2", "TMC", "Multiple", "2026-03-05 09:00");
        ListView list = launchMain().findViewById(R.id.list_completed);
        // Row 0 is the newer s2, so row 1 opens s1.
        list.getAdapter().getView(1, null, list).performClick();

        StudyDetailsWindow details = next(StudyDetailsWindow.class);
        assertEquals("s1", details.studyId);
        assertEquals("Name s1", ((TextView) details.findViewById(R.id.editText_StudyName)).getText().toString());
        assertEquals("Loc s1", ((TextView) details.findViewById(R.id.editText_StudyLocation)).getText().toString());
        assertEquals("Ann", ((TextView) details.findViewById(R.id.editText_PerformedBy)).getText().toString());
    }

    @Test
    public void eachDrawerEntryCreatesANewStudyOfItsInterface() {
        MainActivity main = launchMain();
        // Drawer entries and interface names are matched by index.
        int[] items = {R.id.nav_tmcount_1, R.id.nav_tmcount_2, R.id.nav_tmcount_3, R.id.nav_tmcount_4};
        String[] ifaces = {"Single", "Multiple", "MultipleVideo", "MultipleRemote"};
        for (int i = 0; i < items.length; i++) {
            select(main, items[i]);
            StudyDetailsWindow details = next(StudyDetailsWindow.class);
            String id = details.studyId;
            // Each entry makes a new study directory with "Unknown" texts, zeroed summaries, reset
            // and position set to 1, an empty first observation and today's date.
            assertTrue(studyDir(id).isDirectory());
            assertEquals(ifaces[i], read(id, "interface.txt"));
            assertEquals("TMC", read(id, "type.txt"));
            assertEquals("Unknown", read(id, "name.txt"));
            assertEquals("Unknown", read(id, "location.txt"));
            assertEquals("Unknown", read(id, "performedby.txt"));
            assertEquals("0,0,0,0,0,0", read(id, "WB_Summary.txt"));
            assertEquals("1", read(id, "settingsVehReset.txt"));
            assertEquals("1", read(id, "settingsScreenPos.txt"));
            assertEquals("", read(id, "firstobservation.txt"));
            // uploaded.txt only has to hold lowercase letters and digits.
            assertTrue(read(id, "uploaded.txt").matches("[a-z0-9]+"));
            assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date()), read(id, "date.txt"));
            // Only the fourth entry, MultipleRemote, shows the address field, its label and the
            // player version text.
            int shown = i == 3 ? View.VISIBLE : View.GONE;
            assertEquals(shown, details.findViewById(R.id.editText_IpAddress).getVisibility());
            assertEquals(shown, details.findViewById(R.id.textView5).getVisibility());
            assertEquals(shown, details.findViewById(R.id.infoText_VideoPlayerVersion).getVisibility());
        }
    }

    @Test
    public void helpEntriesShowTheirPages() {
        MainActivity main = launchMain();
        // Drawer items and their expected help page strings are matched by index.
        int[] items = {R.id.nav_dataexport, R.id.nav_generatereports, R.id.nav_vehclassnotes,
                R.id.nav_logdata, R.id.nav_video, R.id.nav_remote, R.id.nav_other};
        int[] pages = {R.string.help_exportdata, R.string.help_generatereport, R.string.help_vehicleclassification,
                R.string.help_logdata, R.string.help_video, R.string.help_remote, R.string.help_general};
        for (int i = 0; i < items.length; i++) {
            select(main, items[i]);
            HelpDisplay help = next(HelpDisplay.class);
            WebView web = help.findViewById(R.id.webView);
            // The WebView's last loaded URL must be that page's string.
            assertEquals(app().getString(pages[i]), shadowOf(web).getLastLoadedUrl());
        }
    }
}
