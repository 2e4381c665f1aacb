/*
 * Lets the user view and change one study's options, which are kept as small text files in that
 * study's folder and accessed through a StudyManager. onCreate reads the study id from the
 * launching intent and builds the manager. It then loads four switch states and a spinner position
 * from those files. updateRecord writes the current widget states back, and both ways of leaving
 * (the back button and a toolbar item) call it before the screen closes, so edits are saved.
 */
package com.torberio.datalogger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.Switch;

public class Settings extends AppCompatActivity {
    /**
     * Study folder name passed in under the "STUDYID" extra; it selects which study's files are
     * read and written.
     */
    public String studyId;
    StudyManager sManager;
    Switch switchPeds;
    Switch switchUturn;
    Switch switchBanks;
    Switch switchReset;
    Spinner spinnerPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            studyId = extras.getString("STUDYID");
            sManager = new StudyManager(getApplicationContext(), studyId);
        }


        switchPeds = (Switch)findViewById(R.id.switchPeds);
        switchUturn = (Switch)findViewById(R.id.switchUturns);
        switchBanks = (Switch)findViewById(R.id.switchVehBanks);
        switchReset = (Switch)findViewById(R.id.switchVehTypeReset);
        spinnerPosition = (Spinner)findViewById(R.id.spinnerScreenPosition);
        // readSettingValue returns "1" when the file cannot be read, so a missing setting shows as
        // switched on; any content containing "1" counts as on.
        switchPeds.setChecked(sManager.readSettingValue("settingsPed.txt").contains("1") ? true : false);
        switchUturn.setChecked(sManager.readSettingValue("settingsUturn.txt").contains("1") ? true : false);
        switchBanks.setChecked(sManager.readSettingValue("settingsBanks.txt").contains("1") ? true : false);
        switchReset.setChecked(sManager.readSettingValue("settingsVehReset.txt").contains("1") ? true : false);
        // Stored positions are 1-based and the spinner is 0-based, so a stored "1" selects the
        // first entry; updateRecord adds the 1 back when saving.
        spinnerPosition.setSelection(Integer.parseInt(sManager.readFileValue("settingsScreenPos.txt")) - 1);


    }

    public void updateRecord()
    {

        // Switch states are saved as "1" or "0", the values that onCreate checks for when loading.
        sManager.writeFile("settingsPed.txt", switchPeds.isChecked()?"1":"0");
        sManager.writeFile("settingsUturn.txt", switchUturn.isChecked()?"1":"0");
        sManager.writeFile("settingsBanks.txt", switchBanks.isChecked()?"1":"0");
        sManager.writeFile("settingsVehReset.txt", switchReset.isChecked()?"1":"0");
        sManager.writeFile("settingsScreenPos.txt", String.valueOf(spinnerPosition.getSelectedItemPosition() + 1));
        return;

    }

    @Override
    public void onBackPressed() {
        // Saves before the activity finishes, while the widgets can still be read.
        updateRecord();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        updateRecord();
        super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }


}
