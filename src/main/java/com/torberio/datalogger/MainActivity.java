/*
 * Runs the home screen: a navigation drawer that starts study setup, help pages, older data and
 * license screens, plus a list of stored studies. onCreate builds the toolbar, drawer toggle and
 * floating button, shows extra menu items according to a package name, and creates the
 * StudyManager. onResume then uses that manager through populateList, so the list is rebuilt
 * whenever the screen returns to the front. Each study is a subdirectory of sManager.studiesPath:
 * its name is the study id, and its text files give the type, name, location, interface, date and
 * time.
 */
package com.torberio.datalogger;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    //access to the stored studies
    StudyManager sManager;

    /**
     * Analytics tracker used by the navigation handler to send "Menu" events.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (mTracker == null) {
            // Built from the global_tracker XML configuration.
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        setTitle(getString(R.string.title_activity_main));

        //capture the fab click
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button is wired only when the layout has one; a tap opens the drawer from the left
        // edge.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawer.openDrawer(Gravity.LEFT);
                }
            });
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //configure the visible menu options
        Menu mainMenu = navigationView.getMenu();

        // Menu items for the extra interface modes and the education license are made visible only
        // when pName matches one of the names checked below.
        String pName = "com.torberio.classroom.tmc";
        if (pName.equalsIgnoreCase("com.torberio.classroom.tmc")) {
            mainMenu.findItem(R.id.eduLicMenu).setVisible(true);
            mainMenu.findItem(R.id.nav_tmcount_3).setVisible(true);
            mainMenu.findItem(R.id.nav_tmcount_4).setVisible(true);
        }

        if (pName.equalsIgnoreCase("com.tmcount")) {
            mainMenu.findItem(R.id.nav_tmcount_3).setVisible(true);
            mainMenu.findItem(R.id.nav_tmcount_4).setVisible(true);
        }

        // populateList uses this for the studies path and for reading each study directory.
        sManager = new StudyManager(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so studies created or edited in other screens appear when the user
        // returns here.
        populateList();
    }

    /**
     * Builds one StudyInfo for each subdirectory of the studies folder, reading each value with
     * readFileValue(directory, fileName). Plain files in that folder are skipped.
     */
    public void populateList(){
        ListView completedList = (ListView) findViewById(R.id.list_completed);

        List<StudyInfo> studyList = new ArrayList<>();
        File f = new File(sManager.studiesPath);
        File[] files = f.listFiles();
        for (File inFile : files) {
               if (inFile.isDirectory()) {
                   String dest = inFile.getAbsolutePath().toString();
                    String sid = inFile.getName();
                    String stype = sManager.readFileValue(dest, "type.txt");
                    String sname = sManager.readFileValue(dest, "name.txt");
                    String sloc = sManager.readFileValue(dest, "location.txt");
                    String sface = sManager.readFileValue(dest, "interface.txt");
                    String sdate = sManager.readFileValue(dest, "date.txt");
                    String stime = sManager.readFileValue(dest, "time.txt");
                    studyList.add(new StudyInfo(sid, stype, sname, sloc, sface, sdate, stime));
               }
        }

        // Sorting by StudyInfo's own ordering and then reversing shows the studies in descending
        // order of that comparison.
        Collections.sort(studyList);
        Collections.reverse(studyList);
        CustomAdapter arrayAdapter = new CustomAdapter(this, studyList);
        completedList.setAdapter(arrayAdapter);
        // The empty view is shown in place of the list when no study directory was found.
        completedList.setEmptyView(findViewById(R.id.empty_list_view));

    }

    /**
     * Back closes an open drawer first; it leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // All four counting items open StudyDetailsWindow with STUDYTYPE "TMC" and differ only in the
    // INTERFACE extra: Single, Multiple, MultipleVideo or MultipleRemote. The help items open
    // HelpDisplay with a URL taken from a string resource. Items 3 and 4 and the license item send
    // no analytics event.
    if (id == R.id.nav_tmcount_1) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("SingleInterface").build());
            Intent intent = new Intent(this, StudyDetailsWindow.class);
            intent.putExtra("STUDYTYPE", "TMC");
            intent.putExtra("INTERFACE", "Single");
            startActivity(intent);
        } else if (id == R.id.nav_tmcount_2) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("MultipleInterface").build());
            Intent intent = new Intent(this, StudyDetailsWindow.class);
            intent.putExtra("STUDYTYPE", "TMC");
            intent.putExtra("INTERFACE", "Multiple");
            startActivity(intent);
        } else if (id == R.id.nav_tmcount_3) {
            Intent intent = new Intent(this, StudyDetailsWindow.class);
            intent.putExtra("STUDYTYPE", "TMC");
            intent.putExtra("INTERFACE", "MultipleVideo");
            startActivity(intent);
        } else if (id == R.id.nav_tmcount_4) {
            Intent intent = new Intent(this, StudyDetailsWindow.class);
            intent.putExtra("STUDYTYPE", "TMC");
            intent.putExtra("INTERFACE", "MultipleRemote");
            startActivity(intent);
        } else if (id == R.id.nav_dataexport) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("ExportData").build());
            Intent intent = new Intent(this, HelpDisplay.class);
            intent.putExtra("URL", getString(R.string.help_exportdata));
            startActivity(intent);
        } else if (id == R.id.nav_generatereports) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("GenerateReport").build());
            Intent intent = new Intent(this, HelpDisplay.class);
            intent.putExtra("URL", getString(R.string.help_generatereport));
            startActivity(intent);
        } else if (id == R.id.nav_vehclassnotes) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("VehicleClassification").build());
            Intent intent = new Intent(this, HelpDisplay.class);
            intent.putExtra("URL", getString(R.string.help_vehicleclassification));
            startActivity(intent);
        } else if (id == R.id.nav_logdata) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("LogData").build());
            Intent intent = new Intent(this, HelpDisplay.class);
            intent.putExtra("URL", getString(R.string.help_logdata));
            startActivity(intent);
        } else if (id == R.id.nav_other) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("Others").build());
            Intent intent = new Intent(this, HelpDisplay.class);
            // HelpDisplay is started here without a URL extra.
            startActivity(intent);
        } else if (id == R.id.nav_video) {
            // The video and remote help items report the same "Others" action as nav_other.
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("Others").build());
            Intent intent = new Intent(this, HelpDisplay.class);
            intent.putExtra("URL", getString(R.string.help_video));
            startActivity(intent);
        } else if (id == R.id.nav_remote) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("Others").build());
            Intent intent = new Intent(this, HelpDisplay.class);
            intent.putExtra("URL", getString(R.string.help_remote));
            startActivity(intent);
        } else if (id == R.id.nav_previousapp) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Menu").setAction("OldData").build());
            Intent intent = new Intent(this, Z_CompletedCounts.class);
            startActivity(intent);
        }  else if (id == R.id.nav_activatelic) {
            Intent intent = new Intent(this, LicenseScreen.class);
            startActivity(intent);
        }

        // The drawer is closed after any item, and returning true marks the item as handled so it
        // is shown as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
