/*
 * Checks that the Settings screen loads a study's switch and screen-position files and writes them
 * back when it is left by Back or by Up. FILES and SWITCHES are parallel arrays, with entry i of
 * each belonging to the same setting, so states() and saved() build strings in the same order that
 * can be compared directly.
 */
package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
public class SettingsTest extends AppTestBase {
    static final String[] FILES = {"settingsPed.txt", "settingsUturn.txt", "settingsBanks.txt", "settingsVehReset.txt"};
    static final int[] SWITCHES = {R.id.switchPeds, R.id.switchUturns, R.id.switchVehBanks, R.id.switchVehTypeReset};

    @Test
    public void loadsStudySettingsAndSavesThemOnBackAndUp() {
        StudyDetailsWindow details = newStudy("Single");
        String id = details.studyId;
        write(id, "settingsPed.txt", "0");
        write(id, "settingsBanks.txt", "0");
        // With its file deleted, the vehicle-type reset switch still loads as on, as the expected
        // 0101 shows.
        new File(studyDir(id), "settingsVehReset.txt").delete();
        write(id, "settingsScreenPos.txt", "3");

        Settings s = open(details);
        assertEquals("0101", states(s));
        // Stored positions are one-based: the file's 3 selects spinner item 2, and choosing item 3
        // below saves 4.
        assertEquals(2, ((Spinner) s.findViewById(R.id.spinnerScreenPosition)).getSelectedItemPosition());
        s.findViewById(R.id.switchPeds).performClick();
        s.findViewById(R.id.switchVehTypeReset).performClick();
        ((Spinner) s.findViewById(R.id.spinnerScreenPosition)).setSelection(3);
        s.onBackPressed();
        assertTrue(s.isFinishing());
        // Peds went from 0 to 1 and vehicle reset from 1 to 0, so the files read 1, 1, 0, 0.
        assertEquals("1100", saved(id));
        assertEquals("4", read(id, "settingsScreenPos.txt"));

        s = open(details);
        assertEquals("1100", states(s));
        s.findViewById(R.id.switchUturns).performClick();
        s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(s.isFinishing());
        // Only U-turns changed, from 1 to 0, giving 1000; the screen position stays 4 although the
        // spinner was not touched.
        assertEquals("1000", saved(id));
        assertEquals("4", read(id, "settingsScreenPos.txt"));
    }

    private Settings open(StudyDetailsWindow details) {
        tap(details, R.string.details_btn_settings);
        return next(Settings.class);
    }

    private String states(Settings s) {
        String out = "";
        for (int sw : SWITCHES) {
            out += ((Switch) s.findViewById(sw)).isChecked() ? "1" : "0";
        }
        return out;
    }

    private String saved(String id) {
        String out = "";
        for (String f : FILES) {
            out += read(id, f);
        }
        return out;
    }
}
