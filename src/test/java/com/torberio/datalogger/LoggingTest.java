/*
 * Drives the logging screen, LogInterface_TMC_1, under Robolectric for each of its four interface
 * extras, tapping its count buttons and checking what lands in the study directory. Each approach
 * keeps a <code>_Data.txt with one line per tap (stamp, approach letter, movement, vehicle type)
 * and a <code>_Summary.txt of six counts in the order U, L, T, R, P1, P2. Settings files written
 * before an open change what the screen shows, so tests write them and then open a new activity.
 * The remote test runs a local VideoPlayer whose clock stamps the lines. Views and resources are
 * looked up by name through reflection on the R classes.
 */
package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.VideoPlayer;

/** The four logging screens, started just behind the licence check as the details screen does. */
public class LoggingTest extends AppTestBase {
    /**
     * Matches the 23-character "yyyy-MM-dd HH:mm:ss.SSS" stamp that starts each data line, which
     * is why stamps are cut with substring(0, 23) below.
     */
    private static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";
    /** Approaches of slots 1-4 (bottom, right, top, left) for screen positions 1-4. */
    private static final String[] SLOTS = {"NWSE", "ENWS", "SENW", "WSEN"};
    /**
     * Same pattern as STAMP, so time() can turn a line's stamp back into milliseconds for the
     * remote speed checks.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Kept in a field so stopPlayer can stop it even when an assertion fails part way; only the
     * remote test sets it.
     */
    private VideoPlayer player;

    /**
     * Runs after every test; the null check covers the tests that never start a player and the
     * remote test, which stops and clears it itself.
     */
    @After
    public void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    @Test
    public void singleLogsTapsOfTheChosenDirection() throws Exception {
        String id = newStudy("Single").studyId;
        LogInterface_TMC_1 a = open(id, "Single");
        // Single locks portrait and hides both system bars; masking with bars ignores any other
        // flags the decor view carries.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(bars, a.getWindow().getDecorView().getSystemUiVisibility() & bars);
        assertVisibility(a, View.VISIBLE, "vehBanksContainer", "pedContainer_Buttons_1", "btn_app1_u");
        assertLit(a, "nb");

        // Choosing bank 3 makes the next tap log vehicle type 3, the last field of the expected
        // line.
        a.findViewById(R.id.imgBank3).performClick();
        count(a, 1, "T");
        assertTrue(read(id, "NB_Data.txt").matches(STAMP + ",N,T,3"));
        assertEquals("1", shown(a, 1, "T"));
        // T is the third of the six summary counts (U, L, T, R, P1, P2), so one T tap gives
        // "0,0,1,0,0,0".
        assertEquals("0,0,1,0,0,0", read(id, "NB_Summary.txt"));

        // Each direction button lights alone, shows its own counts and takes the taps.
        String[] dirs = {"eb", "sb", "wb", "nb"};
        String[] moves = {"U", "L", "P1", "R"};
        String[] expect = {",E,U,1", ",S,L,1", ",W,P1,0", ",N,R,1"};
        // Each sum is per approach: for nb the earlier T and this R give "0,0,1,1,0,0"; the others
        // hold only their single tap.
        String[] sums = {"1,0,0,0,0,0", "0,1,0,0,0,0", "0,0,0,0,1,0", "0,0,1,1,0,0"};
        for (int i = 0; i < 4; i++) {
            String dir = dirs[i];
            a.findViewById(id("btn_" + dir)).performClick();
            assertLit(a, dir);
            // Only nb already has a T count from the bank tap above, so every other direction
            // shows 0 when it is first lit; the assert message names the direction.
            assertEquals(dir, dir.equals("nb") ? "1" : "0", shown(a, 1, "T"));
            count(a, 1, moves[i]);
            // The last line is checked because the nb file already holds the earlier line.
            List<String> data = lines(id, dir.toUpperCase() + "_Data.txt");
            assertTrue(data.get(data.size() - 1), data.get(data.size() - 1).matches(STAMP + expect[i]));
            assertEquals("1", shown(a, 1, moves[i]));
            assertEquals(sums[i], read(id, dir.toUpperCase() + "_Summary.txt"));
        }

        // Turning off banks, pedestrians and U-turns and reopening, since the settings are read
        // when the screen opens: banks and U-turns are removed from the layout, pedestrian
        // controls only hidden.
        write(id, "settingsBanks.txt", "0");
        write(id, "settingsPed.txt", "0");
        write(id, "settingsUturn.txt", "0");
        LogInterface_TMC_1 off = open(id, "Single");
        assertVisibility(off, View.GONE, "vehBanksContainer", "txtBanksTitle", "btn_app1_u", "txt_app1_u");
        assertVisibility(off, View.INVISIBLE, "pedContainer_Buttons_1", "pedContainer_Labels_1");
    }

    @Test
    public void multipleLogsEachSlotAndRotatesTheApproaches() throws Exception {
        String id = newStudy("Multiple").studyId;
        LogInterface_TMC_1 a = open(id, "Multiple");
        // Multiple runs landscape; at screen position 1 slot 2 is the west approach ("NWSE" at
        // index 1), so its L tap goes to WB_Data.txt.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertBackground(a, R.drawable.orientation1f);
        count(a, 2, "L");
        assertTrue(read(id, "WB_Data.txt").matches(STAMP + ",W,L,1"));
        assertEquals("1", shown(a, 2, "L"));

        // Rotating stores position 2; there slot 3 is west ("ENWS" at index 2), so west's count of
        // 1 moves to slot 3 and slot 2 now shows north's 0.
        tap(a, R.string.log_rotate);
        assertEquals("2", read(id, "settingsScreenPos.txt"));
        assertBackground(a, R.drawable.orientation2f);
        assertEquals("1", shown(a, 3, "L"));
        assertEquals("0", shown(a, 2, "L"));

        // A new activity reads position 2 back from the file, where slot 1 is east, so an R tap is
        // logged as ",E,R,1".
        LogInterface_TMC_1 reopened = open(id, "Multiple");
        assertBackground(reopened, R.drawable.orientation2f);
        assertEquals("1", shown(reopened, 3, "L"));
        count(reopened, 1, "R");
        assertTrue(read(id, "EB_Data.txt").matches(STAMP + ",E,R,1"));
        assertEquals("1", shown(reopened, 1, "R"));
    }

    @Test
    public void videoStampsTheUserClockAndHidesPedsAndUturnsOfAllSlots() throws Exception {
        String id = newStudy("MultipleVideo").studyId;
        write(id, "settingsPed.txt", "0");
        write(id, "settingsUturn.txt", "0");
        LogInterface_TMC_1 a = open(id, "MultipleVideo");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertBackground(a, R.drawable.orientation1f);
        // The video interface opens with an instruction dialog that has to be dismissed with its
        // neutral button before the screen is used.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(a.getString(R.string.video_instructions),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(help.isShowing());
        // With pedestrians and U-turns off, all four slots hide them, not only the first.
        for (int k = 1; k <= 4; k++) {
            assertVisibility(a, View.INVISIBLE, "pedContainer_Buttons_" + k, "pedContainer_Labels_" + k);
            assertVisibility(a, View.GONE, "btn_app" + k + "_u", "txt_app" + k + "_u");
        }

        // A long press on the clock opens a date picker, whose positive button then opens a time
        // picker; idle() lets each dialog appear.
        assertTrue(a.findViewById(R.id.dummyClock).performLongClick());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MARCH, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TextView clock = a.findViewById(R.id.dummyClock);
        assertEquals("09:30 AM", clock.getText().toString());
        // Two minutes forward and one back leave the user clock one minute after the time picked.
        tap(a, R.string.log_minute_forward);
        tap(a, R.string.log_minute_forward);
        tap(a, R.string.log_minute_back);
        assertEquals("09:31 AM", clock.getText().toString());

        // Slot 3 is south and slot 4 east at position 1; both lines carry the picked date and the
        // clock's minute with seconds at zero.
        count(a, 3, "T");
        count(a, 4, "L");
        String s = read(id, "SB_Data.txt");
        assertTrue(s, s.matches("2024-03-15 09:31:00\\.\\d{3},S,T,1"));
        // The user clock does not move between the two taps, so both lines share the same
        // 23-character stamp.
        assertEquals(s.substring(0, 23) + ",E,L,1", read(id, "EB_Data.txt"));
    }

    @Test
    public void remoteSendsTapsAndCommandsAndLogsThePlayersTime() throws Exception {
        Date start = new GregorianCalendar(2024, Calendar.MAY, 1, 8, 0, 0).getTime();
        // The player supplies the clock for remote stamps; the logging screen reaches it through
        // the IPADDRESS extra that open() adds.
        player = VideoPlayer.start("127.0.0.1", start);
        String id = newStudy("MultipleRemote").studyId;
        LogInterface_TMC_1 a = open(id, "MultipleRemote");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertVisibility(a, View.VISIBLE, "container_remote");

        // The first tap is stamped with the player's start time, and the skip forward adds ten
        // seconds to the next stamp.
        assertEquals("2024-05-01 08:00:00.000,N,L,1", observe(a, id, "L"));
        tap(a, R.string.remote_skip_forward);
        assertEquals("2024-05-01 08:00:10.000,N,T,1", observe(a, id, "T"));
        tap(a, R.string.remote_skip_back);
        // Skipping back returns the player's clock to exactly its start time.
        assertEquals(start.getTime(), time(observe(a, id, "R")));

        // Six times faster, then playing: the player's clock outruns the wall clock.
        for (int i = 0; i < 6; i++) {
            tap(a, R.string.remote_faster);
        }
        tap(a, R.string.remote_playpause);
        // Wall time is taken before the first observation, so the wall interval spans more than
        // the t1-to-t2 gap the player must exceed.
        long wall = System.currentTimeMillis();
        long t1 = time(observe(a, id, "T"));
        Thread.sleep(100);
        long t2 = time(observe(a, id, "T"));
        assertTrue(t2 - t1 > System.currentTimeMillis() - wall);

        // Paused, the clock stands still.
        tap(a, R.string.remote_playpause);
        // Paused, two stamps taken 50 ms apart must be equal.
        t1 = time(observe(a, id, "T"));
        Thread.sleep(50);
        assertEquals(t1, time(observe(a, id, "T")));

        // Twelve times slower (1/64), playing: the clock falls behind the 200 ms slept.
        for (int i = 0; i < 12; i++) {
            tap(a, R.string.remote_slower);
        }
        tap(a, R.string.remote_playpause);
        t1 = time(observe(a, id, "T"));
        Thread.sleep(200);
        t2 = time(observe(a, id, "T"));
        // The clock may not run backwards and must advance less than the 200 ms slept.
        assertTrue(t2 - t1 >= 0 && t2 - t1 < 200);

        // With the player gone, a tap writes nothing, its count is taken back and a toast says so.
        player.stop();
        player = null;
        int before = lines(id, "NB_Data.txt").size();
        // The tap's result comes from background work: drain() waits for the queued tasks and
        // idle() delivers their results to the main thread before the files and counts are
        // checked.
        count(a, 1, "U");
        drain();
        idle();
        assertEquals(before, lines(id, "NB_Data.txt").size());
        assertEquals("0", shown(a, 1, "U"));
        // U is the first summary field, so a taken-back tap leaves it at 0.
        assertTrue(read(id, "NB_Summary.txt").startsWith("0,"));
        assertEquals(a.getString(R.string.details_connproblem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromEveryLoggingScreenReturnsToTheStudysDetails() {
        // Each interface gets its own new study so the returned STUDYID can be matched to it.
        for (String iface : new String[] {"Single", "Multiple", "MultipleVideo", "MultipleRemote"}) {
            String id = newStudy(iface).studyId;
            LogInterface_TMC_1 a = open(id, iface);
            a.onBackPressed();
            assertTrue(iface, a.isFinishing());
            // Back both finishes the logging screen and starts the details screen for the same
            // study.
            Intent details = nextIntent();
            assertEquals(StudyDetailsWindow.class.getName(), details.getComponent().getClassName());
            assertEquals(id, details.getStringExtra("STUDYID"));
        }
    }

    // Rules the jobs rest on.

    @Test
    public void eachSlotLogsAndShowsItsApproachInEveryScreenPosition() throws Exception {
        // One study over all four positions, so counts from earlier positions carry over and every
        // slot must show its own approach's running total.
        String id = newStudy("Multiple").studyId;
        for (int pos = 1; pos <= 4; pos++) {
            // The position is written before each open because the screen reads it at startup.
            write(id, "settingsScreenPos.txt", String.valueOf(pos));
            LogInterface_TMC_1 a = open(id, "Multiple");
            for (int k = 1; k <= 4; k++) {
                // SLOTS row pos-1, character k-1 gives the approach in slot k; at position 2 slot
                // 1 is E, so its taps go to EB_Data.txt.
                String app = String.valueOf(SLOTS[pos - 1].charAt(k - 1));
                String where = "position " + pos + " slot " + k;
                int shown = Integer.parseInt(shown(a, k, "T"));
                // The shown T count must equal the third summary field of that approach.
                assertEquals(where, read(id, app + "B_Summary.txt").split(",")[2], String.valueOf(shown));
                // Slot k takes k taps, so the approaches' counts differ at the next opening.
                for (int t = 1; t <= k; t++) {
                    // Each tap must add exactly one line, tagged with this slot's approach, and
                    // raise the shown count by one.
                    int logged = lines(id, app + "B_Data.txt").size();
                    count(a, k, "T");
                    List<String> data = lines(id, app + "B_Data.txt");
                    assertEquals(where, logged + 1, data.size());
                    assertTrue(where, data.get(logged).matches(STAMP + "," + app + ",T,1"));
                    assertEquals(where, String.valueOf(shown + t), shown(a, k, "T"));
                }
            }
        }
    }

    @Test
    public void onlyTheFirstObservationOfAnEmptyStudyStampsItsStart() throws Exception {
        // A new study has all summaries at zero, which makes the first tap count as the study's
        // start.
        String id = newStudy("Multiple").studyId;
        // Old date and time values that the first tap is expected to overwrite from its own stamp.
        write(id, "date.txt", "01/01/2000");
        write(id, "time.txt", "1:00 AM");
        LogInterface_TMC_1 a = open(id, "Multiple");
        count(a, 1, "L");
        String first = lines(id, "NB_Data.txt").get(0).substring(0, 23);
        Date d = fmt.parse(first);
        assertEquals(first, read(id, "firstobservation.txt"));
        assertEquals(first, read(id, "lastobservation.txt"));
        // date.txt and time.txt are rewritten from the first stamp as MM/dd/yyyy and h:mm a.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(d), read(id, "date.txt"));
        assertEquals(new SimpleDateFormat("h:mm a").format(d), read(id, "time.txt"));

        // Marking date and time "kept" shows that a later tap leaves them alone.
        write(id, "date.txt", "kept");
        write(id, "time.txt", "kept");
        // Stamps have millisecond resolution, so the pause keeps the second stamp distinct from
        // the first.
        Thread.sleep(5);
        count(a, 2, "R");
        String later = read(id, "WB_Data.txt").substring(0, 23);
        // Only lastobservation moves; assertStamps also checks that firstobservation and the
        // "kept" values stay.
        assertNotEquals(first, later);
        assertStamps(id, first, later);

        // A study that had counts (here one pedestrian westbound) when opened.
        for (String dir : new String[] {"NB", "SB", "EB"}) {
            write(id, dir + "_Summary.txt", "0,0,0,0,0,0");
        }
        // The sixth field is P2, one pedestrian, so this study is no longer empty when opened.
        write(id, "WB_Summary.txt", "0,0,0,0,0,1");
        write(id, "firstobservation.txt", "2024-01-01 08:00:00.000");
        LogInterface_TMC_1 counted = open(id, "Multiple");
        Thread.sleep(5);
        // Slot 3 is south at position 1; even as the first tap of this opening it must not restamp
        // the start.
        count(counted, 3, "U");
        later = read(id, "SB_Data.txt").substring(0, 23);
        assertStamps(id, "2024-01-01 08:00:00.000", later);
    }

    @Test
    public void vehicleTypeReturnsToBank1AfterATapOnlyWithResetOn() throws Exception {
        String id = newStudy("Multiple").studyId;
        // The same study is reused: first with the reset on, then off, each on a new opening so
        // the setting is read.
        for (String reset : new String[] {"1", "0"}) {
            write(id, "settingsVehReset.txt", reset);
            LogInterface_TMC_1 a = open(id, "Multiple");
            a.findViewById(R.id.imgBank4).performClick();
            // A pedestrian tap logs type NV and leaves bank 4 chosen, so the following L still
            // logs type 4.
            count(a, 1, "P1");
            count(a, 1, "L");
            count(a, 1, "T");
            List<String> data = lines(id, "NB_Data.txt");
            int n = data.size();
            assertTrue(data.get(n - 3).endsWith(",N,P1,NV"));
            assertTrue(reset, data.get(n - 2).endsWith(",N,L,4"));
            // With reset on, the L tap returns the type to bank 1 so T logs 1; with reset off T
            // keeps type 4.
            String type = reset.equals("1") ? "1" : "4";
            assertTrue(reset, data.get(n - 1).endsWith(",N,T," + type));
            // The bank that T used must show its hilite drawable, resolved by name from
            // R.drawable.
            ImageView bank = a.findViewById(id("imgBank" + type));
            assertEquals(reset, id("bank" + type + "_hilite", R.drawable.class),
                    shadowOf(bank.getDrawable()).getCreatedFromResId());
        }
    }

    // Helpers.

    /** The logging screen, with the extras launcLogInterface / TestConnection give it. */
    private LogInterface_TMC_1 open(String id, String iface) {
        // Every screen gets the study and interface; only the remote one gets the player's
        // address.
        Intent intent = new Intent(app(), LogInterface_TMC_1.class);
        intent.putExtra("STUDYID", id);
        intent.putExtra("INTERFACE", iface);
        if (iface.equals("MultipleRemote")) {
            intent.putExtra("IPADDRESS", "127.0.0.1");
        }
        return Robolectric.buildActivity(LogInterface_TMC_1.class, intent).setup().get();
    }

    /** Taps movement m (U, L, T, R, P1, P2) of slot k, through the button beside its count. */
    private void count(LogInterface_TMC_1 a, int k, String m) throws Exception {
        View button;
        // U has its own button per slot, found by id.
        if (m.equals("U")) {
            button = a.findViewById(id("btn_app" + k + "_u"));
        } else if (m.startsWith("P")) {
            // Pedestrian buttons are children of the slot's container: P1 at index 0, P2 at index
            // 1.
            button = ((ViewGroup) a.findViewById(id("pedContainer_Buttons_" + k))).getChildAt(m.charAt(1) - '1');
        } else {
            // Other movements use the first child of the view group holding the count text, the
            // button beside it.
            button = ((ViewGroup) a.findViewById(id("txt_app" + k + "_" + m.toLowerCase())).getParent()).getChildAt(0);
        }
        // performClick returns false when no click listener is set, so a button without one fails
        // here.
        assertTrue(button.performClick());
    }

    private String shown(Activity a, int k, String m) throws Exception {
        // Reads the count text of movement m in slot k, looked up by its generated id name.
        return ((TextView) a.findViewById(id("txt_app" + k + "_" + m.toLowerCase()))).getText().toString();
    }

    /** Taps movement m in slot 1 (north) of the remote screen and waits for the logged line. */
    private String observe(LogInterface_TMC_1 a, String id, String m) throws Exception {
        int before = lines(id, "NB_Data.txt").size();
        count(a, 1, m);
        // The remote line is written only after background work, so the file is polled until it
        // grows.
        waitFor(() -> lines(id, "NB_Data.txt").size() > before);
        List<String> data = lines(id, "NB_Data.txt");
        return data.get(data.size() - 1);
    }

    private long time(String line) throws Exception {
        // Parses the stamp at the front of a data line into epoch milliseconds.
        return fmt.parse(line.substring(0, 23)).getTime();
    }

    /** Waits until the AsyncTasks queued so far have run. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
        // every task queued before it has run; ten seconds is the limit.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private List<String> lines(String id, String name) throws Exception {
        File file = new File(studyDir(id), name);
        // A file that does not exist yet counts as no lines, so "before" is 0 ahead of the first
        // tap.
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    /**
     * Checks first and last observation stamps and that date.txt and time.txt still hold "kept".
     */
    private void assertStamps(String id, String first, String last) {
        assertEquals(first, read(id, "firstobservation.txt"));
        assertEquals(last, read(id, "lastobservation.txt"));
        assertEquals("kept", read(id, "date.txt"));
        assertEquals("kept", read(id, "time.txt"));
    }

    /**
     * Fails on the first view whose visibility differs, naming that view.
     */
    private void assertVisibility(Activity a, int visibility, String... ids) throws Exception {
        for (String name : ids) {
            assertEquals(name, visibility, a.findViewById(id(name)).getVisibility());
        }
    }

    /**
     * The lit direction must use its button_<dir>_active colour and every other direction
     * button_<dir>_normal.
     */
    private void assertLit(Activity a, String dir) throws Exception {
        for (String d : new String[] {"nb", "eb", "sb", "wb"}) {
            int color = id("button_" + d + (d.equals(dir) ? "_active" : "_normal"), R.color.class);
            int shown = ((ColorDrawable) a.findViewById(id("btn_" + d)).getBackground()).getColor();
            assertEquals(d, a.getColor(color), shown);
        }
    }

    private void assertBackground(Activity a, int drawable) {
        // Compares the resource id the master layout's background drawable was created from.
        assertEquals(drawable, shadowOf(a.findViewById(R.id.masterLayout).getBackground()).getCreatedFromResId());
    }

    /**
     * Resolves a view id by its name in R.id.
     */
    private static int id(String name) throws Exception {
        return id(name, R.id.class);
    }

    private static int id(String name, Class<?> kind) throws Exception {
        // Reads the static int field of that name from the given R class; an unknown name throws
        // NoSuchFieldException.
        return kind.getField(name).getInt(null);
    }
}
