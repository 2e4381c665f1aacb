/*
 * Drives the study details window directly: text is typed into its views, buttons are tapped and
 * dialogs answered, and then the study's files, the started intents and the clipboard are checked.
 * Typed values reach their files only on Back, Up, Start or a repeat upload. A saved change also
 * empties reportLink.txt, while leaving with nothing changed keeps it. Confirmed delete and clear
 * act on the study folder, and Start, report and instant report open the licence screen when there
 * is no licence.
 */
package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StudyDetailsTest extends AppTestBase {

    /**
     * Sets only the view's text, without saving it; it is static so that other tests can fill the
     * window the same way.
     */
    static void type(StudyDetailsWindow d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work posted by the button's handler run before the caller checks any files.
        idle();
    }

    StudyDetailsWindow open(String id) {
        Intent intent = new Intent(app(), StudyDetailsWindow.class).putExtra("STUDYID", id);
        // setup() takes the new activity through create, start and resume, so its fields load from
        // the files written so far.
        return Robolectric.buildActivity(StudyDetailsWindow.class, intent).setup().get();
    }

    @Test
    public void backAndUpSaveTheFieldsAndOnlyARealChangeClearsTheReportLink() {
        StudyDetailsWindow d = newStudy("MultipleRemote");
        String id = d.studyId;
        write(id, "reportLink.txt", "http://link");
        type(d, R.id.editText_StudyName, "Main St");
        // An empty location is saved as Unknown.
        type(d, R.id.editText_StudyLocation, "");
        type(d, R.id.editText_PerformedBy, "Ann");
        type(d, R.id.editText_StationId, "S1");
        type(d, R.id.editText_IpAddress, "127.0.0.1");
        d.onBackPressed();
        assertTrue(d.isFinishing());
        assertEquals("Main St", read(id, "name.txt"));
        assertEquals("Unknown", read(id, "location.txt"));
        assertEquals("Ann", read(id, "performedby.txt"));
        assertEquals("S1", read(id, "StationId.txt"));
        assertEquals("127.0.0.1", read(id, "ipaddress.txt"));
        // The fields differ from what was stored, so the saved report link is cleared.
        assertEquals("", read(id, "reportLink.txt"));

        write(id, "reportLink.txt", "http://link");
        d = open(id);
        assertEquals("127.0.0.1", ((TextView) d.findViewById(R.id.editText_IpAddress)).getText().toString());
        // Leaving through Up with nothing changed keeps the link.
        shadowOf(d).clickMenuItem(android.R.id.home);
        assertTrue(d.isFinishing());
        assertEquals("http://link", read(id, "reportLink.txt"));

        d = open(id);
        type(d, R.id.editText_StationId, "S2");
        shadowOf(d).clickMenuItem(android.R.id.home);
        assertEquals("S2", read(id, "StationId.txt"));
        // Changing only the station is enough to clear the link.
        assertEquals("", read(id, "reportLink.txt"));
    }

    @Test
    public void deleteAfterConfirmRemovesTheStudy() {
        StudyDetailsWindow d = newStudy("Single");
        String id = d.studyId;
        tap(d, R.string.details_btn_delete);
        // Cancel leaves the study folder in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(studyDir(id).isDirectory());
        tap(d, R.string.details_btn_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(studyDir(id).exists());
        assertTrue(d.isFinishing());
        // The main screen's completed list is empty once the only study is gone.
        assertEquals(0, ((ListView) launchMain().findViewById(R.id.list_completed)).getAdapter().getCount());
    }

    @Test
    public void clearDataAfterConfirmResetsTheCounts() {
        StudyDetailsWindow d = newStudy("Single");
        String id = d.studyId;
        for (String dir : new String[] {"NB", "SB", "EB", "WB"}) {
            // Each direction gets one data row and a summary with six non-zero counts.
            write(id, dir + "_Data.txt", "2026-01-01 08:00:00.000," + dir.charAt(0) + ",L,1");
            write(id, dir + "_Summary.txt", "1,2,3,4,5,6");
        }
        write(id, "uploaded.txt", "oldtoken");
        write(id, "reportLink.txt", "http://link");
        write(id, "date.txt", "01/01/2000");
        tap(d, R.string.details_btn_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        for (String dir : new String[] {"NB", "SB", "EB", "WB"}) {
            assertFalse(new File(studyDir(id), dir + "_Data.txt").exists());
            // Clearing removes each data file and resets each summary to six zeros.
            assertEquals("0,0,0,0,0,0", read(id, dir + "_Summary.txt"));
        }
        assertNotEquals("oldtoken", read(id, "uploaded.txt"));
        // Clearing also issues a new lowercase alphanumeric token in place of the old one.
        assertTrue(read(id, "uploaded.txt").matches("[a-z0-9]+"));
        assertEquals("", read(id, "reportLink.txt"));
        // date.txt is reset to today's date in MM/dd/yyyy form.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), read(id, "date.txt"));
    }

    @Test
    public void generateReportWritesTheTdlFileAndSharesIt() throws Exception {
        final StudyDetailsWindow d = newStudy("Single");
        String id = d.studyId;
        write(id, "name.txt", "Main St");
        write(id, "NB.txt", "Park Ave");
        write(id, "NB_Data.txt", "2026-01-01 08:00:00.000,N,L,1\n2026-01-01 08:00:01.000,N,T,2");
        write(id, "WB_Data.txt", "2026-01-01 08:00:02.000,W,R,1");
        d.generateReport();
        // The report is written in the background, so the test waits for the progress dialog to
        // close.
        waitFor(() -> !d.pdialog.isShowing());

        File report = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Report_TMC_" + id + ".tdl");
        // Unlike the previous-counts export, lines here end in CRLF. The unset address and analyst
        // become Unknown and the city Not Available, unset approach names stay empty, and the NB
        // rows come before the WB row.
        assertEquals("FIELDTMC-V1\r\nStudy Name: Main St\r\nAddress: Unknown\r\nCity: Not Available\r\n"
                + "Performed By: Unknown\r\nNorthbound: Park Ave\r\nSouthbound: \r\nEastbound: \r\nWestbound: \r\n"
                + d.getString(R.string.details_heading_rawdata_tmc) + "\r\n#DATASTARTS\r\n"
                + "2026-01-01 08:00:00.000,N,L,1\r\n2026-01-01 08:00:01.000,N,T,2\r\n2026-01-01 08:00:02.000,W,R,1\r\n",
                new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(report), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutALicenceLoggingAndReportsOpenTheLicenceScreen() {
        StudyDetailsWindow d = newStudy("Single");
        type(d, R.id.editText_StudyName, "Gate St");
        tap(d, R.string.details_btn_start);
        // Start saves the typed name before it checks for a licence.
        assertEquals("Gate St", read(d.studyId, "name.txt"));
        assertEquals(LicenseScreen.class.getName(), nextIntent().getComponent().getClassName());
        tap(d, R.string.details_btn_report);
        assertEquals(LicenseScreen.class.getName(), nextIntent().getComponent().getClassName());
        tap(d, R.string.details_btn_instant);
        assertEquals(LicenseScreen.class.getName(), nextIntent().getComponent().getClassName());
        // With no licence, each of the three buttons opens the licence screen, but the window
        // itself stays open.
        assertFalse(d.isFinishing());
    }

    @Test
    public void webLinksShowAndCopyBothLinks() {
        StudyDetailsWindow d = newStudy("Single");
        // newStudy has already filled uploaded.txt, so the upload tap opens WebLinks without any
        // server.
        String token = read(d.studyId, "uploaded.txt");
        type(d, R.id.editText_StationId, "S7");
        tap(d, R.string.details_btn_upload);
        WebLinks links = next(WebLinks.class);
        String report = "http://api.studyserver.example/Report.php?id=" + token;
        // No first observation is written here, so the time part of the file name is 0, giving
        // S7_0_0.txt.
        String geo = "http://api.studyserver.example/GeoCounts.php?id=" + token + "&filename=S7_0_0.txt";
        assertEquals(report, ((TextView) links.findViewById(R.id.txtWebId)).getText().toString());
        assertEquals(geo, ((TextView) links.findViewById(R.id.txtGeoCounts)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) links.getSystemService(Context.CLIPBOARD_SERVICE);
        tap(links, R.string.weblinks_copy_report);
        // Each copy button puts its own link on the clipboard, replacing the one copied before.
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(links, R.string.weblinks_copy_geocounts);
        assertEquals(geo, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
