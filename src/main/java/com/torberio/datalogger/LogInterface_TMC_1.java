/*
 * Records turning-movement taps at a four-approach intersection and keeps a running count for each
 * approach. onCreate reads the study id and interface mode from the intent and loads display
 * settings through StudyManager. It then builds the layout, rebuilds the four count lists from the
 * saved NB/SB/EB/WB summary files, and sets up the video or remote controls. Each tap handler
 * turns its on-screen group into a compass approach with getCurrApp, passes approach, movement and
 * vehicle type to logEvent, and raises the matching count through increaseStats, which also
 * rewrites that approach's summary file. logEvent either writes a timestamped line to the
 * approach's data file or, in remote mode, sends the tap over HTTP and lets the player's reply
 * supply the timestamp. currMapCase ties together the rotation, the approach lookup, the
 * count-to-text-box binding and the background image, so they change together.
 */
package com.torberio.datalogger;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LogInterface_TMC_1 extends Activity
{
    /**
     * Built only in video mode by videoAndRemoteModeTriggers; the date listener opens the time
     * picker with timeListener, so both must exist before showDatePicker runs.
     */
    DatePickerDialog.OnDateSetListener dateListener;
    TimePickerDialog.OnTimeSetListener timeListener;
    /**
     * The user-set observation time in video mode, changed only by the pickers and the one-minute
     * buttons; logEvent stamps every tap with it, so taps share one time until it is changed.
     */
    Calendar dateAndTime;
    public String studyId;
    /**
     * Created in onCreate from the intent's study id; every settings, summary and data file read
     * or written by this screen goes through it.
     */
    StudyManager sManager;
    /**
     * One list per approach, each with six entries in the order U, L, T, R, P1, P2;
     * writeSummaryData* reads them by index and increaseStats finds them by their code.
     */
    public ArrayList<MovementStats> countStatsNB;
    public ArrayList<MovementStats> countStatsSB;
    public ArrayList<MovementStats> countStatsEB;
    public ArrayList<MovementStats> countStatsWB;
    /**
     * Sum of all saved counts when the layout was built; zero makes the first write of this
     * session record the first-observation files.
     */
    public int initialCount;
    /**
     * Vehicle type of the selected bank, "1" to "4"; pedestrian taps ignore it and log their own
     * type.
     */
    public String currType = "1";
    /**
     * Built as one mode letter (S, M, V or R) followed by three 0/1 digits for banks, pedestrians
     * and U-turns, e.g. "M101", and sent once as an analytics event action.
     */
    public String interfacelog = "";
    public boolean showPeds; //Display selector for pedestrians (NVs 1 and 2)
    public boolean showVehBanks; //Display selector for vehicle banks
    public boolean showUturns; //Display selector for U-Turns
    boolean resetVehType; //True to automatically switch back to type 1 after every input
    /**
     * Read from settingsScreenPos.txt in onCreate; Single mode forces it to 1 when the layout is
     * built, and toggleMapCase saves it back.
     */
    public int currMapCase = 1; //1-North/Bottom, 2-East/Bottom, 3-South/Bottom, 4-West/Bottom
    LinearLayout masterLayout;
    public Vibrator vb;
    public boolean logAsLast; //When true, the firstobservation file will not be updated
    public boolean logAsFirst; //When true, the lastobservation file (and firstobservation file) will be updated for the next write
    public boolean remoteMode; //When true, the button inputs will be sent over HTTP to the video player. When false, they will be saved locally.
    String ipAddress; //IP Address of the video player
    public boolean videoMode; //When true, the user-set clock time will be used for every observation. When false, the current timestamp will be used
    TextView dummyClock;
    TextClock baseClock;
    SimpleDateFormat dummyClockFormat;
    /**
     * Pattern of every stored timestamp, and also the pattern the remote player's reply must
     * match, since RetrieveUrl parses that reply with it.
     */
    SimpleDateFormat dateFormat;
    public String studyInterface; //The type of interface to generate (Single, Multiple, MultipleVideo, MultipleRemote)
    private Tracker mTracker; //Google Analytics object

    //Standard call for all activities
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A title feature request must come before setContentView, which runs later in
        // showDesiredInterface.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Low-profile only dims the system bars here; onResume applies the fuller immersive flags
        // through hideInterface.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        //Initialize the analytics tracker
        // Obtain the shared Tracker instance.
        if (mTracker == null) {
            // The tracker is configured from the global_tracker XML resource and is used once, in
            // showHideInterfaceFeatures.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        // STUDYID and INTERFACE are the same extras onBackPressed passes back to
        // StudyDetailsWindow; IPADDRESS is read only for MultipleRemote.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            studyId = extras.getString("STUDYID");
            studyInterface = extras.getString("INTERFACE");

            sManager = new StudyManager(getApplicationContext(), studyId);
            // reportLink.txt is set to an empty value each time this logging screen is created.
            sManager.writeFile("reportLink.txt", "");

            if (studyInterface.equalsIgnoreCase("MultipleRemote"))
            {
                ipAddress = extras.getString("IPADDRESS");
            }
        }

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        //Check if display of certain features is set to show or hide
        String tData = sManager.readSettingValue("settingsPed.txt");
        // A flag is on when its setting value contains the character "1" anywhere, so "1" enables
        // it and a value without that character disables it.
        if (tData.contains("1")) { showPeds = true; } else { showPeds = false; }
        tData = sManager.readSettingValue("settingsUturn.txt");
        if (tData.contains("1")) { showUturns = true; } else { showUturns = false; }
        tData = sManager.readSettingValue("settingsBanks.txt");
        if (tData.contains("1")) { showVehBanks = true; } else { showVehBanks = false; }
        tData = sManager.readSettingValue("settingsVehReset.txt");
        if (tData.contains("1")) { resetVehType = true; } else { resetVehType = false; }
        tData = sManager.readSettingValue("settingsScreenPos.txt");
        // The saved rotation must be an integer string or parseInt throws NumberFormatException;
        // only 1 to 4 are handled by the code that reads currMapCase.
        currMapCase = Integer.parseInt(tData);

        baseClock = (TextClock) findViewById(R.id.textClock2);

        // Order matters: showDesiredInterface sets the content view and the mode flags and letter
        // that the next two calls read.
        showDesiredInterface();
        showHideInterfaceFeatures();
        videoAndRemoteModeTriggers();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        hideInterface();

        // The vibrator is fetched here, after onCreate, and logEvent and toggleMapCase use it when
        // taps arrive on the resumed screen.
        vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //Set the screen orientation
        if (studyInterface.equalsIgnoreCase("Single")) {
            // Single is portrait and the three four-approach modes are landscape; any other
            // interface value leaves the orientation unchanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (studyInterface.equalsIgnoreCase("Multiple")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (studyInterface.equalsIgnoreCase("MultipleVideo")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (studyInterface.equalsIgnoreCase("MultipleRemote")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    //Show the desired user interface layout
    public void showDesiredInterface()
    {
        // Each branch calls setContentView first, because updateTypes, showStats and the calls
        // after this method look views up in the new layout.
        if (studyInterface.equalsIgnoreCase("Single")) //Single application orientation
        {
            setContentView(R.layout.activity_log_interface_tmc_1);

            // Single mode starts on the north view whatever rotation was saved, and its lists all
            // bind to the same app1 text boxes, so the approach shown last by showStats is what
            // the screen displays.
            currMapCase = 1;
            generateInitialCountStats_Single();
            updateTypes();
            showStats("NB", 0);
            resetColors();

            // The total comes from the summary files just read, e.g. NB "2,5,9,1,0,0" with the
            // other three all zeros gives 17 and sets logAsLast; only a total of 0 sets
            // logAsFirst.
            initialCount = getInitialCount();

            // Exactly one of the two flags is set here; writeObservation tests logAsLast before
            // logAsFirst.
            if (initialCount == 0) {
                logAsFirst = true;
            } else {
                logAsLast = true;
            }

            // The mode letter goes in before showHideInterfaceFeatures appends the three feature
            // digits.
            interfacelog+= "S";
        }
        else if (studyInterface.equalsIgnoreCase("Multiple")) //Multiple application orientation
        {
            setContentView(R.layout.activity_log_interface_tmc_2);

            // Unlike Single, the saved rotation is kept and decides which text-box group each
            // approach's counts go to.
            generateInitialCountStats_Multiple();
            updateTypes();
            showStats("NB", 0);
            showStats("WB", 0);
            showStats("SB", 0);
            showStats("EB", 0);

            // masterLayout must be assigned before displayBgImage, which sets its background.
            masterLayout = (LinearLayout) findViewById(R.id.masterLayout);
            displayBgImage();

            initialCount = getInitialCount();

            if (initialCount == 0) {
                logAsFirst = true;
            } else {
                logAsLast = true;
            }

            interfacelog+= "M";
        }
        else if (studyInterface.equalsIgnoreCase("MultipleVideo")) //Multiple application orientation and Video
        {
            // MultipleVideo uses the same landscape layout and setup as Multiple and differs only
            // in setting videoMode.
            setContentView(R.layout.activity_log_interface_tmc_2);

            generateInitialCountStats_Multiple();
            updateTypes();
            showStats("NB", 0);
            showStats("WB", 0);
            showStats("SB", 0);
            showStats("EB", 0);

            masterLayout = (LinearLayout) findViewById(R.id.masterLayout);
            displayBgImage();

            // This flag makes videoAndRemoteModeTriggers build the clock and pickers, and makes
            // logEvent use the user-set time.
            videoMode = true;

            initialCount = getInitialCount();

            if (initialCount == 0) {
                logAsFirst = true;
            } else {
                logAsLast = true;
            }

            interfacelog+= "V";
        }
        else if (studyInterface.equalsIgnoreCase("MultipleRemote")) //Multiple application orientation and Remote
        {
            setContentView(R.layout.activity_log_interface_tmc_2);

            generateInitialCountStats_Multiple();
            updateTypes();
            showStats("NB", 0);
            showStats("WB", 0);
            showStats("SB", 0);
            showStats("EB", 0);

            masterLayout = (LinearLayout) findViewById(R.id.masterLayout);
            displayBgImage();

            // This flag makes videoAndRemoteModeTriggers show the player controls and makes
            // logEvent send taps to the player instead of writing them.
            remoteMode = true;

            initialCount = getInitialCount();

            if (initialCount == 0) {
                logAsFirst = true;
            } else {
                logAsLast = true;
            }

            interfacelog+= "R";
        }
    }

    //Get the initial number of events recorded
    public int getInitialCount()
    {
        // Adds every entry's count in all four lists, which is 24 counts when each list holds its
        // six entries.
        int toReturn = 0;

        ArrayList<MovementStats> countStats = countStatsNB;

        for (int i=0; i<countStats.size(); i++)
        {
            toReturn += countStats.get(i).count;
        }

        countStats = countStatsSB;

        for (int i=0; i<countStats.size(); i++)
        {
            toReturn += countStats.get(i).count;
        }

        countStats = countStatsEB;

        for (int i=0; i<countStats.size(); i++)
        {
            toReturn += countStats.get(i).count;
        }

        countStats = countStatsWB;

        for (int i=0; i<countStats.size(); i++)
        {
            toReturn += countStats.get(i).count;
        }

        return toReturn;
    }

    //Show or hide interface elements
    public void showHideInterfaceFeatures()
    {
        // Bank images are hidden with GONE, so the rest of the row closes up; the pedestrian
        // groups below use INVISIBLE and keep their space.
        if (!showVehBanks) //Vehicle Banks
        {
            ((ImageView) this.findViewById(R.id.imgBank1)).setVisibility(View.GONE);
            ((ImageView) this.findViewById(R.id.imgBank2)).setVisibility(View.GONE);
            ((ImageView) this.findViewById(R.id.imgBank3)).setVisibility(View.GONE);
            ((ImageView) this.findViewById(R.id.imgBank4)).setVisibility(View.GONE);
            if (studyInterface.equalsIgnoreCase("Single")) {
                ((TextView) this.findViewById(R.id.txtBanksTitle)).setVisibility(View.GONE);
                this.findViewById(R.id.vehBanksContainer).setVisibility(View.GONE);
            }

            // Each feature adds one digit to interfacelog, 0 when hidden and 1 when shown, in the
            // order banks, pedestrians, U-turns.
            interfacelog+= "0";
        }
        else
        {
            interfacelog+= "1";
        }

        if (!showPeds) //Pedestrians
        {
            ((LinearLayout) findViewById(R.id.pedContainer_Buttons_1)).setVisibility(View.INVISIBLE);
            ((LinearLayout) findViewById(R.id.pedContainer_Labels_1)).setVisibility(View.INVISIBLE);

            // The four-approach interfaces have the other three pedestrian groups hidden too.
            if ((studyInterface.equalsIgnoreCase("Multiple")) | (studyInterface.equalsIgnoreCase("MultipleVideo")) | (studyInterface.equalsIgnoreCase("MultipleRemote"))) {
                ((LinearLayout) findViewById(R.id.pedContainer_Buttons_2)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.pedContainer_Labels_2)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.pedContainer_Buttons_3)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.pedContainer_Labels_3)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.pedContainer_Buttons_4)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.pedContainer_Labels_4)).setVisibility(View.INVISIBLE);
            }

            interfacelog+= "0";
        }
        else
        {
            interfacelog+= "1";
        }

        if (!showUturns) //U-Turns
        {
            ((ImageView)this.findViewById(R.id.btn_app1_u)).setVisibility(View.GONE);
            ((TextView)this.findViewById(R.id.txt_app1_u)).setVisibility(View.GONE);

            if ((studyInterface.equalsIgnoreCase("Multiple")) | (studyInterface.equalsIgnoreCase("MultipleVideo")) | (studyInterface.equalsIgnoreCase("MultipleRemote"))) {
                ((ImageView) this.findViewById(R.id.btn_app2_u)).setVisibility(View.GONE);
                ((TextView) this.findViewById(R.id.txt_app2_u)).setVisibility(View.GONE);
                ((ImageView) this.findViewById(R.id.btn_app3_u)).setVisibility(View.GONE);
                ((TextView) this.findViewById(R.id.txt_app3_u)).setVisibility(View.GONE);
                ((ImageView) this.findViewById(R.id.btn_app4_u)).setVisibility(View.GONE);
                ((TextView) this.findViewById(R.id.txt_app4_u)).setVisibility(View.GONE);
            }

            interfacelog+= "0";
        }
        else
        {
            interfacelog+= "1";
        }

        // Sent once per creation, after the mode letter and all three digits are in place, e.g.
        // "V011" for video mode with banks hidden and the other two shown.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Interface").setAction(interfacelog).build());
    }

    //For video and remote modes only
    public void videoAndRemoteModeTriggers()
    {
        // remoteMode is checked first; in real-time mode neither branch runs and the containers
        // keep the visibility the layout gives them.
        if (remoteMode) {
            View vRealTime = findViewById(R.id.container_realtime);
            View vVideo = findViewById(R.id.container_video);
            View vRemote = findViewById(R.id.container_remote);
            vRealTime.setVisibility(View.GONE);
            vVideo.setVisibility(View.GONE);
            // Remote mode shows only the player controls; the clock, pickers and instructions
            // dialog are not created, and logEvent does not use dateAndTime in this mode.
            vRemote.setVisibility(View.VISIBLE);
        } else if (videoMode) {
            View vRealTime = findViewById(R.id.container_realtime);
            View vVideo = findViewById(R.id.container_video);
            View vRemote = findViewById(R.id.container_remote);
            vRealTime.setVisibility(View.GONE);
            vVideo.setVisibility(View.VISIBLE);
            vRemote.setVisibility(View.GONE);

            // The user-set time starts at the moment video mode opens.
            dateAndTime = Calendar.getInstance();
            // Twelve-hour display with hours and minutes only; the date and seconds held in
            // dateAndTime are not shown.
            dummyClockFormat = new SimpleDateFormat("hh:mm a");
            dummyClock = (TextView) findViewById(R.id.dummyClock);
            showTime();

            //For video mode only
            dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    dateAndTime.set(Calendar.YEAR, year);
                    dateAndTime.set(Calendar.MONTH, month);
                    dateAndTime.set(Calendar.DATE, day);
                    // The true argument shows the time picker in 24-hour mode, although the clock
                    // text uses a 12-hour format.
                    new TimePickerDialog(LogInterface_TMC_1.this,
                            timeListener,
                            dateAndTime.get(Calendar.HOUR_OF_DAY),
                            dateAndTime.get(Calendar.MINUTE),
                            true).show();
                }
            };

            timeListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    dateAndTime.set(Calendar.MINUTE, minute);
                    // Seconds are zeroed so a newly chosen time starts on the minute.
                    dateAndTime.set(Calendar.SECOND, 0);
                    showTime();
                }
            };

            //For video mode only
            dummyClock.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDatePicker();
                    return true;
                }
            });

            //For video mode only
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.video_instructions));
            builder.setCancelable(false);
            builder.setNeutralButton(getString(R.string.video_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            //Dismiss dialog
                        }
                    }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //For video mode only
    public void showDatePicker()
    {
        // Starts at the date already held in dateAndTime; it needs video mode, since dateListener
        // and dateAndTime are built there.
        new DatePickerDialog(LogInterface_TMC_1.this, dateListener, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DATE)).show();
    }

    //For video mode only
    public void timeForward(View v)
    {
        // Calendar.add carries into the hour and date, e.g. 11:59 PM plus one minute shows 12:00
        // AM on the next day.
        dateAndTime.add(Calendar.MINUTE, 1);
        showTime();
    }

    //For video mode only
    public void timeBackward(View v)
    {
        // Carries backward the same way, e.g. 12:00 AM minus one minute shows 11:59 PM on the
        // previous day.
        dateAndTime.add(Calendar.MINUTE, -1);
        showTime();
    }

    //For video mode only
    public void showTime()
    {
        // Refreshes the text after every change to dateAndTime; the value itself is only read when
        // a tap is logged.
        String toDisplay = dummyClockFormat.format(dateAndTime.getTime());
        dummyClock.setText(toDisplay);
    }

    //Redirect when the back button is pressed
    @Override
    public void onBackPressed() {
        //Go to the study details window
        Intent i = new Intent(LogInterface_TMC_1.this, StudyDetailsWindow.class);
        // Passes the same STUDYID and INTERFACE back so the details screen reopens for this study;
        // finish removes this screen from the back stack.
        i.putExtra("STUDYID", studyId);
        i.putExtra("INTERFACE", studyInterface);
        startActivity(i);
        finish();
    }

    /**
     * Sticky immersive mode lets a swipe show the bars for a moment before they hide again on
     * their own.
     */
    public void hideInterface()
    {
        // Hides the system bars again each time the screen comes back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    //Reset intersection color scheme
    public void resetColors()
    {
        // Runs only for Single; every direction button is reset to its normal colour, then the one
        // matching currMapCase (1 N, 2 E, 3 S, 4 W) is marked active.
        if (studyInterface.equalsIgnoreCase("Single"))
        {
            ((Button) findViewById(R.id.btn_nb)).setBackgroundResource(R.color.button_nb_normal);
            ((Button) findViewById(R.id.btn_wb)).setBackgroundResource(R.color.button_wb_normal);
            ((Button) findViewById(R.id.btn_sb)).setBackgroundResource(R.color.button_sb_normal);
            ((Button) findViewById(R.id.btn_eb)).setBackgroundResource(R.color.button_eb_normal);

            if (currMapCase == 1) {
                ((Button) findViewById(R.id.btn_nb)).setBackgroundResource(R.color.button_nb_active);
            }

            if (currMapCase == 2) {
                ((Button) findViewById(R.id.btn_eb)).setBackgroundResource(R.color.button_eb_active);
            }

            if (currMapCase == 3) {
                ((Button) findViewById(R.id.btn_sb)).setBackgroundResource(R.color.button_sb_active);
            }

            if (currMapCase == 4) {
                ((Button) findViewById(R.id.btn_wb)).setBackgroundResource(R.color.button_wb_active);
            }
        }
    }

    //Update stat stores with additional count
    public void increaseStats(String code, Integer toAdd)
    {
        //Get the arraylist to modify
        ArrayList<MovementStats> countStats = null;
        // The list is chosen by the direction prefix in the code, e.g. "EBP1" selects
        // countStatsEB.
        if (code.contains("NB")) { countStats = countStatsNB; }
        if (code.contains("SB")) { countStats = countStatsSB; }
        if (code.contains("EB")) { countStats = countStatsEB; }
        if (code.contains("WB")) { countStats = countStatsWB; }

        // The first entry whose code contains the given code is changed, and its text box shows
        // the new value; toAdd is 1 for a tap and -1 when a remote send fails.
        for (int i=0; i<countStats.size(); i++)
        {
            if (countStats.get(i).code.contains(code))
            {
                countStats.get(i).count+= toAdd;
                ((TextView) this.findViewById(countStats.get(i).textBox)).setText(String.valueOf(countStats.get(i).count));
                break;
            }
        }

        // The summary file is rewritten on every change, so rebuilding the lists from the files,
        // at start or on rotation, picks up the latest counts.
        if (code.contains("NB")) { writeSummaryDataNB(); }
        if (code.contains("SB")) { writeSummaryDataSB(); }
        if (code.contains("EB")) { writeSummaryDataEB(); }
        if (code.contains("WB")) { writeSummaryDataWB(); }
    }

    //Show stat counts for specified intersection orientation
    public void showStats(String code, Integer toAdd)
    {
        //Get the arraylist to modify
        ArrayList<MovementStats> countStats = null;
        // Only refreshes text boxes from the stored counts; toAdd is not used and every caller
        // passes 0.
        if (code.contains("NB")) { countStats = countStatsNB; }
        if (code.contains("SB")) { countStats = countStatsSB; }
        if (code.contains("EB")) { countStats = countStatsEB; }
        if (code.contains("WB")) { countStats = countStatsWB; }

        // In Single mode all four lists share the app1 text boxes, so showing one approach
        // replaces what another approach had shown.
        for (int i=0; i<countStats.size(); i++)
        {
            ((TextView) this.findViewById(countStats.get(i).textBox)).setText(String.valueOf(countStats.get(i).count));
        }
    }

    //Write the recent observation summaries to a file on the device
    public void writeSummaryDataNB()
    {
        // Writes the six counts in list order U, L, T, R, P1, P2 as one comma-separated line, e.g.
        // "4,12,30,7,1,0", the same layout the generators split and read back by index.
        String sumValues = countStatsNB.get(0).count+","+countStatsNB.get(1).count+","+countStatsNB.get(2).count+","+countStatsNB.get(3).count+","+countStatsNB.get(4).count+","+countStatsNB.get(5).count;
        sManager.writeFile("NB_Summary.txt", sumValues);
    }

    /**
     * Same six-value layout as the north summary, written to SB_Summary.txt.
     */
    public void writeSummaryDataSB()
    {
        String sumValues = countStatsSB.get(0).count+","+countStatsSB.get(1).count+","+countStatsSB.get(2).count+","+countStatsSB.get(3).count+","+countStatsSB.get(4).count+","+countStatsSB.get(5).count;
        sManager.writeFile("SB_Summary.txt", sumValues);
    }

    /**
     * Same six-value layout as the north summary, written to EB_Summary.txt.
     */
    public void writeSummaryDataEB()
    {
        String sumValues = countStatsEB.get(0).count+","+countStatsEB.get(1).count+","+countStatsEB.get(2).count+","+countStatsEB.get(3).count+","+countStatsEB.get(4).count+","+countStatsEB.get(5).count;
        sManager.writeFile("EB_Summary.txt", sumValues);
    }

    /**
     * Same six-value layout as the north summary, written to WB_Summary.txt.
     */
    public void writeSummaryDataWB()
    {
        String sumValues = countStatsWB.get(0).count+","+countStatsWB.get(1).count+","+countStatsWB.get(2).count+","+countStatsWB.get(3).count+","+countStatsWB.get(4).count+","+countStatsWB.get(5).count;
        sManager.writeFile("WB_Summary.txt", sumValues);
    }

    //Update stats store with the previous values from local storage
    public void generateInitialCountStats_Single()
    {
        // Each summary file must yield at least six comma-separated parts; fewer make the index
        // lookups throw ArrayIndexOutOfBoundsException.
        countStatsNB = new ArrayList<MovementStats>();
        String valueString = sManager.readFileValue("NB_Summary.txt");
        String[] parts = valueString.split(",");
        // Every approach points to the same app1 text boxes because this layout shows one approach
        // at a time, picked with setNB, setEB, setSB and setWB.
        countStatsNB.add(new MovementStats("NBU", parts[0], R.id.txt_app1_u));
        countStatsNB.add(new MovementStats("NBL", parts[1], R.id.txt_app1_l));
        countStatsNB.add(new MovementStats("NBT", parts[2], R.id.txt_app1_t));
        countStatsNB.add(new MovementStats("NBR", parts[3], R.id.txt_app1_r));
        countStatsNB.add(new MovementStats("NBP1", parts[4], R.id.txt_app1_p1));
        countStatsNB.add(new MovementStats("NBP2", parts[5], R.id.txt_app1_p2));

        countStatsSB = new ArrayList<MovementStats>();
        valueString = sManager.readFileValue("SB_Summary.txt");
        parts = valueString.split(",");
        countStatsSB.add(new MovementStats("SBU", parts[0], R.id.txt_app1_u));
        countStatsSB.add(new MovementStats("SBL", parts[1], R.id.txt_app1_l));
        countStatsSB.add(new MovementStats("SBT", parts[2], R.id.txt_app1_t));
        countStatsSB.add(new MovementStats("SBR", parts[3], R.id.txt_app1_r));
        countStatsSB.add(new MovementStats("SBP1", parts[4], R.id.txt_app1_p1));
        countStatsSB.add(new MovementStats("SBP2", parts[5], R.id.txt_app1_p2));

        countStatsEB = new ArrayList<MovementStats>();
        valueString = sManager.readFileValue("EB_Summary.txt");
        parts = valueString.split(",");
        countStatsEB.add(new MovementStats("EBU", parts[0], R.id.txt_app1_u));
        countStatsEB.add(new MovementStats("EBL", parts[1], R.id.txt_app1_l));
        countStatsEB.add(new MovementStats("EBT", parts[2], R.id.txt_app1_t));
        countStatsEB.add(new MovementStats("EBR", parts[3], R.id.txt_app1_r));
        countStatsEB.add(new MovementStats("EBP1", parts[4], R.id.txt_app1_p1));
        countStatsEB.add(new MovementStats("EBP2", parts[5], R.id.txt_app1_p2));

        countStatsWB = new ArrayList<MovementStats>();
        valueString = sManager.readFileValue("WB_Summary.txt");
        parts = valueString.split(",");
        countStatsWB.add(new MovementStats("WBU", parts[0], R.id.txt_app1_u));
        countStatsWB.add(new MovementStats("WBL", parts[1], R.id.txt_app1_l));
        countStatsWB.add(new MovementStats("WBT", parts[2], R.id.txt_app1_t));
        countStatsWB.add(new MovementStats("WBR", parts[3], R.id.txt_app1_r));
        countStatsWB.add(new MovementStats("WBP1", parts[4], R.id.txt_app1_p1));
        countStatsWB.add(new MovementStats("WBP2", parts[5], R.id.txt_app1_p2));
    }

    //Update stats store with the previous values from local storage
    public void generateInitialCountStats_Multiple()
    {
        // Builds fresh lists on every call, so counts come only from the summary files;
        // increaseStats saves after each change, which keeps files and lists in step.
        countStatsNB = new ArrayList<MovementStats>();
        String valueString = sManager.readFileValue("NB_Summary.txt");
        String[] parts = valueString.split(",");
        // The group each approach uses follows the same rotation as getCurrApp: in case 1 north is
        // app1, west app2, south app3 and east app4, matching anchors 1 to 4 there. A case outside
        // 1 to 4 leaves the list empty.
        if (currMapCase == 1)
        {
            countStatsNB.add(new MovementStats("NBU", parts[0], R.id.txt_app1_u));
            countStatsNB.add(new MovementStats("NBL", parts[1], R.id.txt_app1_l));
            countStatsNB.add(new MovementStats("NBT", parts[2], R.id.txt_app1_t));
            countStatsNB.add(new MovementStats("NBR", parts[3], R.id.txt_app1_r));
            countStatsNB.add(new MovementStats("NBP1", parts[4], R.id.txt_app1_p1));
            countStatsNB.add(new MovementStats("NBP2", parts[5], R.id.txt_app1_p2));
        }
        else if (currMapCase == 2)
        {
            // Case 2 moves north to app2, and getCurrApp(2) returns "N" in that case, so taps on
            // group 2 and the counts shown there agree.
            countStatsNB.add(new MovementStats("NBU", parts[0], R.id.txt_app2_u));
            countStatsNB.add(new MovementStats("NBL", parts[1], R.id.txt_app2_l));
            countStatsNB.add(new MovementStats("NBT", parts[2], R.id.txt_app2_t));
            countStatsNB.add(new MovementStats("NBR", parts[3], R.id.txt_app2_r));
            countStatsNB.add(new MovementStats("NBP1", parts[4], R.id.txt_app2_p1));
            countStatsNB.add(new MovementStats("NBP2", parts[5], R.id.txt_app2_p2));
        }
        else if (currMapCase == 3)
        {
            countStatsNB.add(new MovementStats("NBU", parts[0], R.id.txt_app3_u));
            countStatsNB.add(new MovementStats("NBL", parts[1], R.id.txt_app3_l));
            countStatsNB.add(new MovementStats("NBT", parts[2], R.id.txt_app3_t));
            countStatsNB.add(new MovementStats("NBR", parts[3], R.id.txt_app3_r));
            countStatsNB.add(new MovementStats("NBP1", parts[4], R.id.txt_app3_p1));
            countStatsNB.add(new MovementStats("NBP2", parts[5], R.id.txt_app3_p2));
        }
        else if (currMapCase == 4)
        {
            countStatsNB.add(new MovementStats("NBU", parts[0], R.id.txt_app4_u));
            countStatsNB.add(new MovementStats("NBL", parts[1], R.id.txt_app4_l));
            countStatsNB.add(new MovementStats("NBT", parts[2], R.id.txt_app4_t));
            countStatsNB.add(new MovementStats("NBR", parts[3], R.id.txt_app4_r));
            countStatsNB.add(new MovementStats("NBP1", parts[4], R.id.txt_app4_p1));
            countStatsNB.add(new MovementStats("NBP2", parts[5], R.id.txt_app4_p2));
        }

        // South uses app3, app4, app1 and app2 for cases 1 to 4, the groups where getCurrApp
        // returns "S".
        countStatsSB = new ArrayList<MovementStats>();
        valueString = sManager.readFileValue("SB_Summary.txt");
        parts = valueString.split(",");
        if (currMapCase == 1)
        {
            countStatsSB.add(new MovementStats("SBU", parts[0], R.id.txt_app3_u));
            countStatsSB.add(new MovementStats("SBL", parts[1], R.id.txt_app3_l));
            countStatsSB.add(new MovementStats("SBT", parts[2], R.id.txt_app3_t));
            countStatsSB.add(new MovementStats("SBR", parts[3], R.id.txt_app3_r));
            countStatsSB.add(new MovementStats("SBP1", parts[4], R.id.txt_app3_p1));
            countStatsSB.add(new MovementStats("SBP2", parts[5], R.id.txt_app3_p2));
        }
        else if (currMapCase == 2)
        {
            countStatsSB.add(new MovementStats("SBU", parts[0], R.id.txt_app4_u));
            countStatsSB.add(new MovementStats("SBL", parts[1], R.id.txt_app4_l));
            countStatsSB.add(new MovementStats("SBT", parts[2], R.id.txt_app4_t));
            countStatsSB.add(new MovementStats("SBR", parts[3], R.id.txt_app4_r));
            countStatsSB.add(new MovementStats("SBP1", parts[4], R.id.txt_app4_p1));
            countStatsSB.add(new MovementStats("SBP2", parts[5], R.id.txt_app4_p2));
        }
        else if (currMapCase == 3)
        {
            countStatsSB.add(new MovementStats("SBU", parts[0], R.id.txt_app1_u));
            countStatsSB.add(new MovementStats("SBL", parts[1], R.id.txt_app1_l));
            countStatsSB.add(new MovementStats("SBT", parts[2], R.id.txt_app1_t));
            countStatsSB.add(new MovementStats("SBR", parts[3], R.id.txt_app1_r));
            countStatsSB.add(new MovementStats("SBP1", parts[4], R.id.txt_app1_p1));
            countStatsSB.add(new MovementStats("SBP2", parts[5], R.id.txt_app1_p2));
        }
        else if (currMapCase == 4)
        {
            countStatsSB.add(new MovementStats("SBU", parts[0], R.id.txt_app2_u));
            countStatsSB.add(new MovementStats("SBL", parts[1], R.id.txt_app2_l));
            countStatsSB.add(new MovementStats("SBT", parts[2], R.id.txt_app2_t));
            countStatsSB.add(new MovementStats("SBR", parts[3], R.id.txt_app2_r));
            countStatsSB.add(new MovementStats("SBP1", parts[4], R.id.txt_app2_p1));
            countStatsSB.add(new MovementStats("SBP2", parts[5], R.id.txt_app2_p2));
        }

        // East uses app4, app1, app2 and app3 for cases 1 to 4, the groups where getCurrApp
        // returns "E".
        countStatsEB = new ArrayList<MovementStats>();
        valueString = sManager.readFileValue("EB_Summary.txt");
        parts = valueString.split(",");
        if (currMapCase == 1)
        {
            countStatsEB.add(new MovementStats("EBU", parts[0], R.id.txt_app4_u));
            countStatsEB.add(new MovementStats("EBL", parts[1], R.id.txt_app4_l));
            countStatsEB.add(new MovementStats("EBT", parts[2], R.id.txt_app4_t));
            countStatsEB.add(new MovementStats("EBR", parts[3], R.id.txt_app4_r));
            countStatsEB.add(new MovementStats("EBP1", parts[4], R.id.txt_app4_p1));
            countStatsEB.add(new MovementStats("EBP2", parts[5], R.id.txt_app4_p2));
        }
        else if (currMapCase == 2)
        {
            countStatsEB.add(new MovementStats("EBU", parts[0], R.id.txt_app1_u));
            countStatsEB.add(new MovementStats("EBL", parts[1], R.id.txt_app1_l));
            countStatsEB.add(new MovementStats("EBT", parts[2], R.id.txt_app1_t));
            countStatsEB.add(new MovementStats("EBR", parts[3], R.id.txt_app1_r));
            countStatsEB.add(new MovementStats("EBP1", parts[4], R.id.txt_app1_p1));
            countStatsEB.add(new MovementStats("EBP2", parts[5], R.id.txt_app1_p2));
        }
        else if (currMapCase == 3)
        {
            countStatsEB.add(new MovementStats("EBU", parts[0], R.id.txt_app2_u));
            countStatsEB.add(new MovementStats("EBL", parts[1], R.id.txt_app2_l));
            countStatsEB.add(new MovementStats("EBT", parts[2], R.id.txt_app2_t));
            countStatsEB.add(new MovementStats("EBR", parts[3], R.id.txt_app2_r));
            countStatsEB.add(new MovementStats("EBP1", parts[4], R.id.txt_app2_p1));
            countStatsEB.add(new MovementStats("EBP2", parts[5], R.id.txt_app2_p2));
        }
        else if (currMapCase == 4)
        {
            countStatsEB.add(new MovementStats("EBU", parts[0], R.id.txt_app3_u));
            countStatsEB.add(new MovementStats("EBL", parts[1], R.id.txt_app3_l));
            countStatsEB.add(new MovementStats("EBT", parts[2], R.id.txt_app3_t));
            countStatsEB.add(new MovementStats("EBR", parts[3], R.id.txt_app3_r));
            countStatsEB.add(new MovementStats("EBP1", parts[4], R.id.txt_app3_p1));
            countStatsEB.add(new MovementStats("EBP2", parts[5], R.id.txt_app3_p2));
        }

        // West uses app2, app3, app4 and app1 for cases 1 to 4, the groups where getCurrApp
        // returns "W".
        countStatsWB = new ArrayList<MovementStats>();
        valueString = sManager.readFileValue("WB_Summary.txt");
        parts = valueString.split(",");
        if (currMapCase == 1)
        {
            countStatsWB.add(new MovementStats("WBU", parts[0], R.id.txt_app2_u));
            countStatsWB.add(new MovementStats("WBL", parts[1], R.id.txt_app2_l));
            countStatsWB.add(new MovementStats("WBT", parts[2], R.id.txt_app2_t));
            countStatsWB.add(new MovementStats("WBR", parts[3], R.id.txt_app2_r));
            countStatsWB.add(new MovementStats("WBP1", parts[4], R.id.txt_app2_p1));
            countStatsWB.add(new MovementStats("WBP2", parts[5], R.id.txt_app2_p2));
        }
        else if (currMapCase == 2)
        {
            countStatsWB.add(new MovementStats("WBU", parts[0], R.id.txt_app3_u));
            countStatsWB.add(new MovementStats("WBL", parts[1], R.id.txt_app3_l));
            countStatsWB.add(new MovementStats("WBT", parts[2], R.id.txt_app3_t));
            countStatsWB.add(new MovementStats("WBR", parts[3], R.id.txt_app3_r));
            countStatsWB.add(new MovementStats("WBP1", parts[4], R.id.txt_app3_p1));
            countStatsWB.add(new MovementStats("WBP2", parts[5], R.id.txt_app3_p2));
        }
        else if (currMapCase == 3)
        {
            countStatsWB.add(new MovementStats("WBU", parts[0], R.id.txt_app4_u));
            countStatsWB.add(new MovementStats("WBL", parts[1], R.id.txt_app4_l));
            countStatsWB.add(new MovementStats("WBT", parts[2], R.id.txt_app4_t));
            countStatsWB.add(new MovementStats("WBR", parts[3], R.id.txt_app4_r));
            countStatsWB.add(new MovementStats("WBP1", parts[4], R.id.txt_app4_p1));
            countStatsWB.add(new MovementStats("WBP2", parts[5], R.id.txt_app4_p2));
        }
        else if (currMapCase == 4)
        {
            countStatsWB.add(new MovementStats("WBU", parts[0], R.id.txt_app1_u));
            countStatsWB.add(new MovementStats("WBL", parts[1], R.id.txt_app1_l));
            countStatsWB.add(new MovementStats("WBT", parts[2], R.id.txt_app1_t));
            countStatsWB.add(new MovementStats("WBR", parts[3], R.id.txt_app1_r));
            countStatsWB.add(new MovementStats("WBP1", parts[4], R.id.txt_app1_p1));
            countStatsWB.add(new MovementStats("WBP2", parts[5], R.id.txt_app1_p2));
        }
    }

    //OnClicks (all)

    public void event_app1_u(View view)
    {
        // Anchor 1 is the first on-screen group; with currMapCase 2 getCurrApp(1) is "E", so this
        // logs E, U and currType and raises the "EBU" count.
        logEvent(getCurrApp(1), "U", currType);
        increaseStats(getCurrApp(1)+"BU", 1);
        // resetType runs after logging, so this tap keeps the selected bank and only later taps
        // fall back to type 1.
        resetType();
    }

    public void event_app1_l(View view)
    {
        logEvent(getCurrApp(1), "L", currType);
        increaseStats(getCurrApp(1) + "BL", 1);
        resetType();
    }

    public void event_app1_t(View view)
    {
        logEvent(getCurrApp(1), "T", currType);
        increaseStats(getCurrApp(1) + "BT", 1);
        resetType();
    }

    public void event_app1_r(View view)
    {
        logEvent(getCurrApp(1), "R", currType);
        increaseStats(getCurrApp(1) + "BR", 1);
        resetType();
    }

    public void event_app1_p1(View view)
    {
        // Pedestrian taps in the four-approach layout log type "NV" in place of the selected bank
        // and leave the bank selection as it is.
        logEvent(getCurrApp(1), "P1", "NV");
        increaseStats(getCurrApp(1)+"BP1", 1);
    }

    public void event_app1_p2(View view)
    {
        logEvent(getCurrApp(1), "P2", "NV");
        increaseStats(getCurrApp(1) + "BP2", 1);
    }

    public void event_app2_u(View view)
    {
        // Anchor 2 is the second group; with currMapCase 1 it is west, so this raises "WBU".
        logEvent(getCurrApp(2), "U", currType);
        increaseStats(getCurrApp(2)+"BU", 1);
        resetType();
    }

    public void event_app2_l(View view)
    {
        logEvent(getCurrApp(2), "L", currType);
        increaseStats(getCurrApp(2) + "BL", 1);
        resetType();
    }

    public void event_app2_t(View view)
    {
        logEvent(getCurrApp(2), "T", currType);
        increaseStats(getCurrApp(2) + "BT", 1);
        resetType();
    }

    public void event_app2_r(View view)
    {
        logEvent(getCurrApp(2), "R", currType);
        increaseStats(getCurrApp(2) + "BR", 1);
        resetType();
    }

    public void event_app2_p1(View view)
    {
        logEvent(getCurrApp(2), "P1", "NV");
        increaseStats(getCurrApp(2)+"BP1", 1);
    }

    public void event_app2_p2(View view)
    {
        logEvent(getCurrApp(2), "P2", "NV");
        increaseStats(getCurrApp(2) + "BP2", 1);
    }

    public void event_app3_u(View view)
    {
        // Anchor 3 is the third group; with currMapCase 1 it is south, so this raises "SBU".
        logEvent(getCurrApp(3), "U", currType);
        increaseStats(getCurrApp(3)+"BU", 1);
        resetType();
    }

    public void event_app3_l(View view)
    {
        logEvent(getCurrApp(3), "L", currType);
        increaseStats(getCurrApp(3) + "BL", 1);
        resetType();
    }

    public void event_app3_t(View view)
    {
        logEvent(getCurrApp(3), "T", currType);
        increaseStats(getCurrApp(3) + "BT", 1);
        resetType();
    }

    public void event_app3_r(View view)
    {
        logEvent(getCurrApp(3), "R", currType);
        increaseStats(getCurrApp(3) + "BR", 1);
        resetType();
    }

    public void event_app3_p1(View view)
    {
        logEvent(getCurrApp(3), "P1", "NV");
        increaseStats(getCurrApp(3)+"BP1", 1);
    }

    public void event_app3_p2(View view)
    {
        logEvent(getCurrApp(3), "P2", "NV");
        increaseStats(getCurrApp(3) + "BP2", 1);
    }

    public void event_app4_u(View view)
    {
        // Anchor 4 is the fourth group; with currMapCase 4 it is north, so this raises "NBU".
        logEvent(getCurrApp(4), "U", currType);
        increaseStats(getCurrApp(4)+"BU", 1);
        resetType();
    }

    public void event_app4_l(View view)
    {
        logEvent(getCurrApp(4), "L", currType);
        increaseStats(getCurrApp(4) + "BL", 1);
        resetType();
    }

    public void event_app4_t(View view)
    {
        logEvent(getCurrApp(4), "T", currType);
        increaseStats(getCurrApp(4) + "BT", 1);
        resetType();
    }

    public void event_app4_r(View view)
    {
        logEvent(getCurrApp(4), "R", currType);
        increaseStats(getCurrApp(4) + "BR", 1);
        resetType();
    }

    public void event_app4_p1(View view)
    {
        logEvent(getCurrApp(4), "P1", "NV");
        increaseStats(getCurrApp(4)+"BP1", 1);
    }

    public void event_app4_p2(View view)
    {
        logEvent(getCurrApp(4), "P2", "NV");
        increaseStats(getCurrApp(4) + "BP2", 1);
    }

    //Return the current approach for the specified anchor and intersection case
    public String getCurrApp(int anchor)
    {
        // Stays "N" when currMapCase or the anchor is outside 1 to 4.
        String toReturn = "N";

        // Each case turns every anchor one step around N, E, S, W from the previous case, e.g.
        // anchor 1 goes N, E, S, W and anchor 2 goes W, N, E, S over cases 1 to 4.
        if (currMapCase == 1)
        {
            if (anchor == 1) { toReturn = "N"; }
            else if (anchor == 2) { toReturn = "W"; }
            else if (anchor == 3) { toReturn = "S"; }
            else if (anchor == 4) { toReturn = "E"; }
        }
        else if (currMapCase == 2)
        {
            if (anchor == 1) { toReturn = "E"; }
            else if (anchor == 2) { toReturn = "N"; }
            else if (anchor == 3) { toReturn = "W"; }
            else if (anchor == 4) { toReturn = "S"; }
        }
        else if (currMapCase == 3)
        {
            if (anchor == 1) { toReturn = "S"; }
            else if (anchor == 2) { toReturn = "E"; }
            else if (anchor == 3) { toReturn = "N"; }
            else if (anchor == 4) { toReturn = "W"; }
        }
        else if (currMapCase == 4)
        {
            if (anchor == 1) { toReturn = "W"; }
            else if (anchor == 2) { toReturn = "S"; }
            else if (anchor == 3) { toReturn = "E"; }
            else if (anchor == 4) { toReturn = "N"; }
        }

        return toReturn;
    }

    //Single application handlers to input the correct data

    public void eventU(View view)
    {
        // In the Single layout anchor 1 is the only group, so the approach comes from currMapCase
        // alone: case 3 gives "S" and this raises "SBU".
        logEvent(getCurrApp(1), "U", currType);
        increaseStats(getCurrApp(1)+"BU", 1);
        resetType();
    }

    public void eventL(View view)
    {
        logEvent(getCurrApp(1), "L", currType);
        increaseStats(getCurrApp(1) + "BL", 1);
        resetType();
    }

    public void eventT(View view)
    {
        logEvent(getCurrApp(1), "T", currType);
        increaseStats(getCurrApp(1) + "BT", 1);
        resetType();
    }

    public void eventR(View view)
    {
        logEvent(getCurrApp(1), "R", currType);
        increaseStats(getCurrApp(1) + "BR", 1);
        resetType();
    }

    public void eventP1(View view)
    {
        // Single-layout pedestrian taps log type "0" rather than "NV", and unlike the
        // four-approach pedestrian handlers they also call resetType.
        logEvent(getCurrApp(1), "P1", "0");
        increaseStats(getCurrApp(1) + "BP1", 1);
        resetType();
    }

    public void eventP2(View view)
    {
        logEvent(getCurrApp(1), "P2", "0");
        increaseStats(getCurrApp(1) + "BP2", 1);
        resetType();
    }

    //Button handlers

    public void setType1(View view)
    {
        // The new type applies to the next movement tap; updateTypes redraws the highlight.
        currType = "1";
        updateTypes();
    }

    public void setType2(View view)
    {
        currType = "2";
        updateTypes();
    }

    public void setType3(View view)
    {
        currType = "3";
        updateTypes();
    }

    public void setType4(View view)
    {
        currType = "4";
        updateTypes();
    }

    //Reset type to default if set to
    public void resetType()
    {
        // null is passed because setType1 does not read its view argument.
        if (resetVehType) {
            setType1(null);
        }
    }

    //Highlight the selected vehicle bank
    public void updateTypes()
    {
        ((ImageView) this.findViewById(R.id.imgBank1)).setImageResource(R.drawable.bank1_normal);
        ((ImageView)this.findViewById(R.id.imgBank2)).setImageResource(R.drawable.bank2_normal);
        ((ImageView)this.findViewById(R.id.imgBank3)).setImageResource(R.drawable.bank3_normal);
        ((ImageView)this.findViewById(R.id.imgBank4)).setImageResource(R.drawable.bank4_normal);

        // All four images are drawn normal first, so exactly one bank is highlighted for "1" to
        // "4" and none for any other value.
        if (currType.equalsIgnoreCase("1"))
        {
            ((ImageView) this.findViewById(R.id.imgBank1)).setImageResource(R.drawable.bank1_hilite);
        }

        if (currType.equalsIgnoreCase("2"))
        {
            ((ImageView) this.findViewById(R.id.imgBank2)).setImageResource(R.drawable.bank2_hilite);
        }

        if (currType.equalsIgnoreCase("3"))
        {
            ((ImageView) this.findViewById(R.id.imgBank3)).setImageResource(R.drawable.bank3_hilite);
        }

        if (currType.equalsIgnoreCase("4"))
        {
            ((ImageView) this.findViewById(R.id.imgBank4)).setImageResource(R.drawable.bank4_hilite);
        }
    }

    public void setNB(View view)
    {
        // Changing currMapCase changes what getCurrApp(1) returns, so later Single-layout taps
        // count for this approach; showStats then refills the shared text boxes with its counts.
        currMapCase = 1;
        showStats("NB", 0);
        resetColors();
    }

    public void setEB(View view)
    {
        currMapCase = 2;
        showStats("EB", 0);
        resetColors();
    }

    public void setSB(View view)
    {
        currMapCase = 3;
        showStats("SB", 0);
        resetColors();
    }

    public void setWB(View view)
    {
        currMapCase = 4;
        showStats("WB", 0);
        resetColors();
    }

    //Multiple application only

    public void displayBgImage()
    {
        // Tries the flexible drawable for the current case and falls back to the scaled one; a
        // null result is turned into an exception so it reaches the same fallback as a failed
        // load.
        Drawable d = null;

        try //Try to load as flexible drawable
        {
            if (currMapCase == 1)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation1f);
            }
            else if (currMapCase == 2)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation2f);
            }
            else if (currMapCase == 3)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation3f);
            }
            else if (currMapCase == 4)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation4f);
            }

            if (d != null )
            {
                masterLayout.setBackground(d);
            }
            else
            {
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            //Load as scaled drawable
            if (currMapCase == 1)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation1s);
            }
            else if (currMapCase == 2)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation2s);
            }
            else if (currMapCase == 3)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation3s);
            }
            else if (currMapCase == 4)
            {
                d = ContextCompat.getDrawable(LogInterface_TMC_1.this, R.drawable.orientation4s);
            }

            // A case outside 1 to 4 leaves d null in both paths, so the background is set to null.
            masterLayout.setBackground(d);
        }
    }

    public void toggleMapCase(View view)
    {
        // Cycles 1, 2, 3, 4 and back to 1; any other value is left as it is.
        if (currMapCase == 1) { currMapCase = 2; }
        else if (currMapCase == 2) { currMapCase = 3; }
        else if (currMapCase == 3) { currMapCase = 4; }
        else if (currMapCase == 4) { currMapCase = 1; }

        vb.vibrate(100);
        displayBgImage();
        // Rebuilding is needed because the text-box group for each approach depends on
        // currMapCase; counts carry over because each comes back from its summary file.
        generateInitialCountStats_Multiple(); //Update the stats store
        showStats("NB", 0);
        showStats("EB", 0);
        showStats("SB", 0);
        showStats("WB", 0);
        // Saved so the next onCreate restores this rotation.
        sManager.writeFile("settingsScreenPos.txt", String.valueOf(currMapCase));
    }

/* $ For event logging */

    //Write observation when button/cell is pressed
    public void logEvent(String app, String movement, String type)
    {
        vb.vibrate(50);

        // Video time takes priority over remote mode; in real-time mode the stamp is the moment of
        // the tap.
        if (videoMode) //For video mode (user must enter a time in advance)
        {
            Date d = dateAndTime.getTime();
            writeObservation(d, app, movement, type);
        }
        else if (remoteMode) //For remote mode (user inputs will be sent to the video player)
        {
            // Sends e.g. "N.L.1$", the approach, movement and type joined by dots and ended by
            // "$"; RetrieveUrl writes the line once the player replies, and a failed send takes
            // back the count the caller raised.
            sendCmd(app+"."+movement+"."+type+"$");
        }
        else //For real-time mode (timestamp will be generated once an input is made)
        {
            Date d = new Date();
            writeObservation(d, app, movement, type);
        }
    }

    //Write the observation to the internal storage
    public void writeObservation(Date currTime, String app, String movement, String type)
    {
        // Produces a line of timestamp, approach, movement and type in NB_Data.txt for approach
        // "N"; removing "$" from the type turns a remote type such as "1$" into "1".
        String dateStr = dateFormat.format(currTime);
        String toAdd = dateStr+","+app+","+movement+","+type.replace("$", "");

        sManager.logData(app+"B_Data.txt", toAdd);

        // logAsLast is tested first, so once the first write has switched the flags, every later
        // write only updates lastobservation.txt.
        if (logAsLast)
        {
            sManager.writeFile("lastobservation.txt", dateStr);
        }
        else if (logAsFirst)
        {
            // The first write for a study with no saved counts stores the same time as both first
            // and last observation, then flips the flags so this branch is not taken again.
            sManager.writeFile("firstobservation.txt", dateStr);
            sManager.writeFile("lastobservation.txt", dateStr);
            logAsFirst = false;
            logAsLast = true;
            //Record the date and time in separate files
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            sManager.writeFile("date.txt", dateFormat.format(currTime));
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            sManager.writeFile("time.txt", timeFormat.format(currTime));
        }
    }

/* $ For remote mode only */

    public void remote_cmd_skip_forward(View v)
    {
        // Control commands are fixed strings ended with "$" and contain no dot, so RetrieveUrl
        // neither writes an observation nor reports a failure for them.
        sendCmd("I6$");
    }

    public void remote_cmd_skip_back(View v)
    {
        sendCmd("I1$");
    }

    public void remote_cmd_faster(View v)
    {
        sendCmd("F$");
    }

    public void remote_cmd_slower(View v)
    {
        sendCmd("S$");
    }

    public void remote_cmd_playpause(View v)
    {
        sendCmd("P$");
    }

    //Run the async class to send command
    public void sendCmd(String cmd)
    {
        // Each call starts a new task; the address is the IPADDRESS extra, which onCreate reads
        // only for MultipleRemote.
        String[] params = {ipAddress, cmd};
        new RetrieveUrl().execute(params);
    }

    //Async class
    class RetrieveUrl extends AsyncTask<String, Void, String>
    {
        /**
         * Taken from params so onPostExecute, which runs on the UI thread after doInBackground
         * finishes, knows which command was sent.
         */
        String cmd;

        @Override
        protected String doInBackground(String... params)
        {
            String toReturn = "";
            cmd = params[1];

            try {
                // The player address and the command go into a GET request on port 4999, with the
                // command as the value query parameter.
                URL url = new URL("http://"+params[0]+":4999/?value="+params[1]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // One-second connect and read limits make a missing or silent player fail quickly
                // instead of holding the task.
                conn.setReadTimeout(1000);
                conn.setConnectTimeout(1000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                InputStream  is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line = reader.readLine();

                // Reply lines are joined with no separator, so a multi-line reply becomes one
                // string before it is split.
                while (line != null) {
                    toReturn += line;
                    line = reader.readLine();
                }

                //Observation commands are logged with the timestamp returned by the video player
                if (params[1].contains("."))
                {
                    // The timestamp is the last comma-separated field of the reply and must match
                    // the yyyy-MM-dd HH:mm:ss.SSS pattern, or parse throws and the tap counts as
                    // failed.
                    String[] parts = toReturn.split(",");

                    Date currTime = dateFormat.parse(parts[parts.length-1]);

                    // Splitting "W.T.2$" on literal dots gives W, T and "2$"; the approach letter
                    // then picks WB_Data.txt in writeObservation.
                    parts = params[1].split("\\.");

                    writeObservation(currTime, parts[0], parts[1], parts[2].split("$")[0]);
                }
            } catch (Exception e) {
                // Any exception ends up here, including no connection or no reply within the 1000
                // ms timeouts. The result is null, and onPostExecute takes back the tap's count.
                toReturn = null;
            }

            // A successful reply with no body returns an empty string; only null marks a failure.
            return toReturn;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A failed observation was not written, so its count is taken back and the user told.
            if (result == null && cmd.contains("."))
            {
                // E.g. cmd "N.L.1$" gives "NBL", the count the tap handler raised before sending,
                // so adding -1 returns it to its earlier value.
                String[] parts = cmd.split("\\.");
                increaseStats(parts[0] + "B" + parts[1], -1);
                Toast.makeText(LogInterface_TMC_1.this, R.string.details_connproblem, Toast.LENGTH_LONG).show();
            }
        }
    }

}
