/*
 * Tests the map screen, LocationSelection, opened from a new study's details screen. Direction
 * buttons choose an approach, a tap on the map places that approach's marker, and marker drags,
 * renames and deletes write or remove the approach's <code>_Location.txt and <code>.txt files.
 * Before each edit reportLink.txt is set to "x" and afterwards it must read empty, so every edit
 * is shown to clear it. The marker listeners are called directly with the marker to act on.
 */
package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
public class MapTest extends AppTestBase {
    /**
     * CODES, BUTTONS, ACTIVE and NORMAL share one index per approach.
     */
    static final String[] CODES = {"NB", "WB", "SB", "EB"};
    static final int[] BUTTONS = {R.id.btn_nb, R.id.btn_wb, R.id.btn_sb, R.id.btn_eb};
    static final int[] ACTIVE = {R.color.button_nb_active, R.color.button_wb_active,
            R.color.button_sb_active, R.color.button_eb_active};
    static final int[] NORMAL = {R.color.button_nb_normal, R.color.button_wb_normal,
            R.color.button_sb_normal, R.color.button_eb_normal};
    /**
     * The position a tap on the map yields for a study with no saved markers.
     */
    static final LatLng DEFAULT = new LatLng(43.108189, -89.414166);
    /**
     * Study of the current test, set by openMap and used by the file helpers.
     */
    String id;

    @Test
    public void buttonsTapsRenameDragAndDeleteEditTheMarkersApproach() {
        LocationSelection m = openMap(null);
        // The map view's first child is visible for a study without markers and is hidden once
        // clicked.
        View myLocation = ((ViewGroup) mapView(m)).getChildAt(0);
        assertEquals(View.VISIBLE, myLocation.getVisibility());
        myLocation.performClick();
        assertEquals(View.GONE, myLocation.getVisibility());
        for (int i = 0; i < 4; i++) {
            m.findViewById(BUTTONS[i]).performClick();
            for (int j = 0; j < 4; j++) {
                int c = ((ColorDrawable) m.findViewById(BUTTONS[j]).getBackground()).getColor();
                // Only the button just pressed shows its active colour; the other three show
                // normal.
                assertEquals(m.getColor(i == j ? ACTIVE[j] : NORMAL[j]), c);
            }
            dirty();
            mapView(m).performClick();
            // Locations are saved as "lat,lng" in the chosen approach's file, and the matching
            // marker field moves there.
            assertEquals("43.108189,-89.414166", read(id, CODES[i] + "_Location.txt"));
            assertEquals(DEFAULT, new Marker[] {m.nbMarker, m.wbMarker, m.sbMarker, m.ebMarker}[i].getPosition());
            clean();
        }
        // EB is lit: the NB marker placed by a tap is still dragged and renamed as NB.
        dirty();
        m.nbMarker.setPosition(new LatLng(43.5, -89.5));
        // The drag end uses the dragged marker's own approach, not the lit EB button, so only
        // NB_Location.txt changes.
        m.handleMarkerDrag.onMarkerDragEnd(m.nbMarker);
        assertEquals("43.5,-89.5", read(id, "NB_Location.txt"));
        assertEquals("43.108189,-89.414166", read(id, "EB_Location.txt"));
        clean();

        dirty();
        AlertDialog dialog = clickMarker(m, m.nbMarker);
        ((EditText) shadowOf(dialog).getView()).setText("Main St");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Main St", read(id, "NB.txt"));
        assertEquals("NB: Main St", m.nbMarker.getTitle());
        // A marker without a saved name keeps an empty name after its code.
        assertEquals("EB: ", m.ebMarker.getTitle());
        clean();

        dirty();
        // The neutral button deletes EB's name and location files and clears its marker field,
        // leaving the others.
        clickMarker(m, m.ebMarker).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(new File(studyDir(id), "EB.txt").exists() || new File(studyDir(id), "EB_Location.txt").exists());
        assertNull(m.ebMarker);
        assertEquals(DEFAULT, m.wbMarker.getPosition());
        clean();
    }

    @Test
    public void savedMarkersAreDrawnWithTheirNamesAndFramed() {
        // Entries come in threes: code, "lat,lng" and name.
        LocationSelection m = openMap(new String[] {"NB", "43.0,-89.0", "North", "SB", "43.5,-89.5", "South"});
        assertEquals("NB: North", m.nbMarker.getTitle());
        assertEquals("SB: South", m.sbMarker.getTitle());
        assertNull(m.wbMarker);
        assertEquals(View.GONE, ((ViewGroup) mapView(m)).getChildAt(0).getVisibility());
        mapView(m).performClick();
        // The tap lands on the midpoint of the two saved markers (43.0 and 43.5 give 43.25; -89.0
        // and -89.5 give -89.25), showing the view was framed on them.
        assertEquals("43.25,-89.25", read(id, "NB_Location.txt"));
        assertEquals(new LatLng(43.25, -89.25), m.nbMarker.getPosition());
    }

    /** Opens the map from a new study's details screen, with {code, location, name} saved first. */
    private LocationSelection openMap(String[] saved) {
        StudyDetailsWindow details = newStudy("Single");
        id = details.studyId;
        // Files are written before the map opens so it draws them at start.
        for (int i = 0; saved != null && i < saved.length; i += 3) {
            write(id, saved[i] + "_Location.txt", saved[i + 1]);
            write(id, saved[i] + ".txt", saved[i + 2]);
        }
        tap(details, R.string.details_btn_map);
        LocationSelection m = next(LocationSelection.class);
        // Idles once more so work the map posts while starting has run before the test reads it.
        idle();
        return m;
    }

    private View mapView(LocationSelection m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private AlertDialog clickMarker(LocationSelection m, Marker marker) {
        m.handleMarkerClick.onMarkerClick(marker);
        // Returns the newest alert dialog, the one the marker click opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void dirty() {
        write(id, "reportLink.txt", "x");
    }

    private void clean() {
        assertEquals("", read(id, "reportLink.txt"));
    }
}
