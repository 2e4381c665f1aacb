/*
 * Runs the study jobs that talk to the servers started by HostServers in this JVM, and checks both
 * what the app stores in the study's files and what the servers keep on disk. Each test starts new
 * servers on a new temporary folder and stops them afterwards; stopping them partway through a
 * test is how the error paths are reached. Each job shows a progress dialog while it works, so the
 * tests wait for that dialog to close before reading any results.
 */
package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.HostServers;

/** Jobs that reach the report, upload and licence servers (their stand-in runs on this machine). */
public class ServerJobsTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HostServers servers;
    /**
     * Folder where the servers write the reports and uploads they receive; keptFile() reads them
     * back.
     */
    private File kept;

    @Before
    public void startServers() throws Exception {
        kept = tmp.newFolder();
        // The keystore path comes from the standin.keystore system property, and received files go
        // under kept.
        servers = HostServers.start(System.getProperty("standin.keystore"), "changeit", kept);
    }

    @After
    public void stopServers() {
        // Runs after every test, so the servers do not outlive it.
        servers.stop();
    }

    private String keptFile(String path) throws Exception {
        return new String(Files.readAllBytes(new File(kept, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void instantReportStoresTheServersLinkAndShowsIt() throws Exception {
        final StudyDetailsWindow d = newStudy("Single");
        String id = d.studyId;
        write(id, "NB.txt", "Park Ave");
        d.instantReport();
        waitFor(() -> !d.pdialog.isShowing());
        // The link is the report URL with the study's upload token from uploaded.txt as its id.
        String link = "http://api.studyserver.example/Report.php?id=" + read(id, "uploaded.txt");
        assertEquals(link, read(id, "reportLink.txt"));
        // The server kept the report body it received, which carries the NB.txt label as nbname.
        assertTrue(keptFile("reports/" + id + ".txt").contains("nbname=Park Ave"));
        HelpDisplay help = next(HelpDisplay.class);
        assertEquals(link, shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

        // A stored link opens at once.
        write(id, "reportLink.txt", "http://api.studyserver.example/Report.php?id=stored");
        // A non-empty reportLink.txt skips the server and starts HelpDisplay directly, so the
        // intent is there without waiting.
        d.instantReport();
        Intent intent = nextIntent();
        assertEquals(HelpDisplay.class.getName(), intent.getComponent().getClassName());
        // trim() lets the URL extra carry surrounding whitespace.
        assertEquals("http://api.studyserver.example/Report.php?id=stored", intent.getStringExtra("URL").trim());

        // An error (here: no server) stores an empty link, closes the dialog and opens nothing.
        servers.stop();
        // Emptied so the job must contact the now-stopped server again.
        write(id, "reportLink.txt", "");
        d.instantReport();
        waitFor(() -> !d.pdialog.isShowing());
        assertEquals("", read(id, "reportLink.txt"));
        assertNull(nextIntent());
    }

    @Test
    public void uploadStoresTheServersWebIdAndOpensWebLinks() throws Exception {
        final StudyDetailsWindow d = newStudy("Single");
        String id = d.studyId;
        // An empty uploaded.txt marks the study as not yet uploaded, so the tap goes to the
        // server.
        write(id, "uploaded.txt", "");
        StudyDetailsTest.type(d, R.id.editText_StationId, "S7"); // typed, not yet saved
        // Supplies the time part of the file name: 2026-05-01 08:30:12.345 becomes 202605010830.
        write(id, "firstobservation.txt", "2026-05-01 08:30:12.345");
        tap(d, R.string.details_btn_upload);
        waitFor(() -> !d.pdialog.isShowing());
        String webId = read(id, "uploaded.txt");
        // The server's reply replaces the empty token with a web id of lowercase letters and
        // digits.
        assertTrue(webId.matches("[a-z0-9]+"));
        assertTrue(keptFile("uploads/" + webId + ".txt").contains("station=S7"));
        Intent intent = nextIntent();
        assertEquals(WebLinks.class.getName(), intent.getComponent().getClassName());
        assertEquals(webId, intent.getStringExtra("webid").trim());
        // The name is the station, the first observation's time to the minute, and _0: S7 with
        // 202605010830 gives S7_202605010830_0.txt.
        assertEquals("S7_202605010830_0.txt", intent.getStringExtra("filename"));

        // Uploaded already: the typed station is saved, and WebLinks opens at once with it.
        StudyDetailsTest.type(d, R.id.editText_StationId, "S8");
        // uploaded.txt now holds the web id, so no server call is made and no wait is needed.
        tap(d, R.string.details_btn_upload);
        intent = nextIntent();
        assertEquals(webId, intent.getStringExtra("webid"));
        assertEquals("S8_202605010830_0.txt", intent.getStringExtra("filename"));
    }

    @Test
    public void licenceScreenChecksTheKeyWithTheServer() throws Exception {
        // A key stored before launch is what the licence screen shows when it opens.
        Files.write(new File(app().getFilesDir(), "lickey.txt").toPath(), "OLD-KEY".getBytes());
        MainActivity main = launchMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_activatelic));
        final LicenseScreen screen = next(LicenseScreen.class);
        TextView key = screen.findViewById(R.id.editText_LicKey);
        TextView status = screen.findViewById(R.id.txtView_LicValid);
        assertEquals("OLD-KEY", key.getText().toString());
        assertEquals(screen.getString(R.string.license_invalid), status.getText().toString());

        key.setText("NEW-KEY");
        tap(screen, R.string.license_btn_check);
        // The check runs in the background behind the licence manager's progress dialog.
        waitFor(() -> !screen.lm.pdialog.isShowing());
        // The typed key is saved even though the server does not accept it.
        assertEquals("NEW-KEY", screen.lm.readLicKey());
        assertEquals(screen.getString(R.string.license_invalid), status.getText().toString());

        servers.stop();
        tap(screen, R.string.license_btn_check);
        waitFor(() -> !screen.lm.pdialog.isShowing());
        // With no server, the status shows the activation error rather than invalid.
        assertEquals(screen.getString(R.string.license_activationerror), status.getText().toString());
    }
}
