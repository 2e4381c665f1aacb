/*
 * Lets the user place, move, rename and delete up to four map markers for a study, each keyed by
 * one of the codes NB, SB, EB or WB, and saves them through StudyManager. onCreate reads the study
 * id from the launching intent. onMapReady stores the map, draws the saved markers with
 * drawMapContent and attaches the click, drag and my-location listeners, so every handler relies
 * on mMap being set. Each code's position is kept in "<code>_Location.txt" as "lat,lon" and its
 * name in "<code>.txt". activeApp decides which code a map click moves and which button is
 * highlighted, and every edit also writes an empty value to reportLink.txt.
 */
package com.torberio.datalogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;

public class LocationSelection extends FragmentActivity implements OnMapReadyCallback {

    //declare the google map object
    private GoogleMap mMap;

    //set the local context
    private Context context = this;

    //set the active study variables
    StudyManager sManager;
    String studyId;
    String studyDir;
    /**
     * Code of the marker that map clicks place and that resetColors highlights. It starts as NB
     * and is changed by the four buttons and by clicking or dragging a marker.
     */
    private String activeApp = "NB";

    //declare map markers
    Marker nbMarker;
    /**
     * Each reference stays null until drawMapContent or onMapClick adds that code's marker.
     * drawMapContent sets all four back to null whenever it clears the map.
     */
    Marker wbMarker;
    Marker sbMarker;
    Marker ebMarker;

    //declare map marker titles
    String nbTitle;
    /**
     * Names are held without the "<code>: " prefix and are reset to empty by drawMapContent.
     * onMapClick uses them when it has to create a marker.
     */
    String wbTitle;
    String sbTitle;
    String ebTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        Intent caller = getIntent();
        // The intent must carry a STUDYID extra: getExtras returns null when there are no extras,
        // and the next line would then throw.
        Bundle b = caller.getExtras();
        studyId = b.getString("STUDYID");
        studyDir = new File(getFilesDir().getPath() + File.separator + "Studies" + File.separator + studyId).getAbsolutePath();

        // Every read, write and delete below goes through this manager built for the study id.
        sManager = new StudyManager(getApplicationContext(), studyId);

        // Highlights the default NB button before the map is ready.
        resetColors();
    }

    /**
     * Puts all four buttons on their normal colour, then gives the active code's button and the
     * info text the active colour. activeApp is set to one of the four two-letter codes, so one
     * contains check in each group matches. For example, "SB" leaves NB, WB and EB normal and
     * colours btn_sb and txtMapInfo with button_sb_active.
     */
    public void resetColors() {
        ((Button) findViewById(R.id.btn_nb)).setBackgroundResource(R.color.button_nb_normal);
        ((Button) findViewById(R.id.btn_wb)).setBackgroundResource(R.color.button_wb_normal);
        ((Button) findViewById(R.id.btn_sb)).setBackgroundResource(R.color.button_sb_normal);
        ((Button) findViewById(R.id.btn_eb)).setBackgroundResource(R.color.button_eb_normal);
        if (activeApp.contains("NB")) {
            ((Button) findViewById(R.id.btn_nb)).setBackgroundResource(R.color.button_nb_active);
        }
        if (activeApp.contains("WB")) {
            ((Button) findViewById(R.id.btn_wb)).setBackgroundResource(R.color.button_wb_active);
        }
        if (activeApp.contains("SB")) {
            ((Button) findViewById(R.id.btn_sb)).setBackgroundResource(R.color.button_sb_active);
        }
        if (activeApp.contains("EB")) {
            ((Button) findViewById(R.id.btn_eb)).setBackgroundResource(R.color.button_eb_active);
        }

        if (activeApp.contains("NB")) {
            ((TextView) findViewById(R.id.txtMapInfo)).setBackgroundResource(R.color.button_nb_active);
        }
        if (activeApp.contains("WB")) {
            ((TextView) findViewById(R.id.txtMapInfo)).setBackgroundResource(R.color.button_wb_active);
        }
        if (activeApp.contains("SB")) {
            ((TextView) findViewById(R.id.txtMapInfo)).setBackgroundResource(R.color.button_sb_active);
        }
        if (activeApp.contains("EB")) {
            ((TextView) findViewById(R.id.txtMapInfo)).setBackgroundResource(R.color.button_eb_active);
        }
    }

    /**
     * Each of the four button handlers switches the code that later map clicks will place, then
     * refreshes the highlight.
     */
    public void activateNB(View v) {
        activeApp = "NB";
        resetColors();
    }

    public void activateWB(View v) {
        activeApp = "WB";
        resetColors();
    }

    public void activateSB(View v) {
        activeApp = "SB";
        resetColors();
    }

    public void activateEB(View v) {
        activeApp = "EB";
        resetColors();
    }

    /**
     * Rebuilds every marker from storage and needs mMap to be set. For each code in the order NB,
     * SB, EB, WB that has a location file, it parses the position, adds it to the bounds and adds
     * a draggable marker titled "<code>: <name>" with that code's icon.
     */
    public void drawMapContent() {
        ArrayList apps = new ArrayList();
        apps.add("NB");
        apps.add("SB");
        apps.add("EB");
        apps.add("WB");

        // Set to null because mMap.clear() below removes the old markers, so onMapClick creates
        // new markers instead of moving removed ones.
        nbMarker = null;
        sbMarker = null;
        ebMarker = null;
        wbMarker = null;

        // A code with no saved location keeps an empty name, so a marker that onMapClick creates
        // for it later is titled, for example, "SB: ".
        nbTitle = "";
        sbTitle = "";
        ebTitle = "";
        wbTitle = "";

        mMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Counts the codes with a saved location, because the bounds can only be built when at
        // least one point was included.
        Integer appCount = 0;
        for (int i = 0; i < apps.size(); i++) {
            String myApp = apps.get(i).toString();
            if (sManager.fileExists(myApp + "_Location.txt")) {
                String posInfo = sManager.readFileValue(myApp + "_Location.txt");
                LatLng pos = convertPositionString(posInfo);
                builder.include(pos);

                String mTitle = myApp + ": " + sManager.readFileValue(myApp + ".txt");

                if (myApp.contains("NB")) {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(pos).title(mTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_nb));
                    nbMarker = mMap.addMarker(opts);
                    nbTitle = sManager.readFileValue(myApp + ".txt");
                    nbMarker.setDraggable(true);
                } else if (myApp.contains("SB")) {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(pos).title(mTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_sb));
                    sbMarker = mMap.addMarker(opts);
                    sbTitle = sManager.readFileValue(myApp + ".txt");
                    sbMarker.setDraggable(true);
                } else if (myApp.contains("WB")) {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(pos).title(mTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_wb));
                    wbMarker = mMap.addMarker(opts);
                    wbTitle = sManager.readFileValue(myApp + ".txt");
                    wbMarker.setDraggable(true);
                } else if (myApp.contains("EB")) {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(pos).title(mTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_eb));
                    ebMarker = mMap.addMarker(opts);
                    ebTitle = sManager.readFileValue(myApp + ".txt");
                    ebMarker.setDraggable(true);
                }
                appCount++;
            }
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
        // hence the count check. With saved points, the camera fits all of them with 25 pixels of
        // padding; a single point gives a zero-size box centred on it.
        if (appCount > 0) {
            LatLngBounds bounds = builder.build();
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25));
        } else {
            // With nothing saved, the camera goes to a fixed default point at zoom 15 and the
            // my-location layer is turned on. setMyLocationEnabled needs the location permission
            // to be granted.
            LatLng mendota = new LatLng(43.108189, -89.414166);
            mMap.setMyLocationEnabled(true);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mendota, 15));
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the saved markers are drawn, the map type is set and the listeners are attached.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because drawMapContent and every listener read this field.
        mMap = googleMap;

        drawMapContent();

        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        mMap.setOnMapClickListener(handleMapClick);
        mMap.setOnMarkerDragListener(handleMarkerDrag);

        mMap.setOnMarkerDragListener(handleMarkerDrag);
        mMap.setOnMarkerClickListener(handleMarkerClick);
        mMap.setOnMyLocationButtonClickListener(myLocListener);
    }

    //handle user selecting a new position for a given app
    GoogleMap.OnMarkerDragListener handleMarkerDrag = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
        }

        @Override
        public void onMarkerDrag(Marker marker) {
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            //get the marker name
            String titleVal = marker.getTitle().toString();
            // Titles have the form "<code>: <name>", so their first two characters give the code;
            // for example, "EB: Gate 2" makes EB active. A title of two characters or fewer leaves
            // activeApp unchanged.
            if (titleVal.length() > 2) {
                activeApp = marker.getTitle().substring(0, 2);
            }

            double latVal = marker.getPosition().latitude;
            double lonVal = marker.getPosition().longitude;

            // Saves the dropped position as "lat,lon" in Double's string form, which
            // convertPositionString parses back; for example, 12.5 and -3.25 give "12.5,-3.25".
            sManager.writeFile(activeApp + "_Location.txt", String.valueOf(latVal) + "," + String.valueOf(lonVal));

            sManager.writeFile("reportLink.txt", "");
        }
    };

    //let the user rename or delete the app of the selected marker
    GoogleMap.OnMarkerClickListener handleMarkerClick = new GoogleMap.OnMarkerClickListener() {
        // Makes the clicked marker's code active, then opens a dialog, prefilled with that code's
        // saved name, that offers to rename or delete it.
        @Override
        public boolean onMarkerClick(Marker marker) {

            //get the marker name
            String titleVal = marker.getTitle().toString();
            if (titleVal.length() > 2) {
                activeApp = marker.getTitle().substring(0, 2);
            }

            AlertDialog.Builder inputAlert = new AlertDialog.Builder(context);
            inputAlert.setTitle(getString(R.string.location_setappname));
            inputAlert.setMessage(getString(R.string.location_setappnamedesc));

            // The current name goes into the text box so the user edits it rather than retyping
            // it.
            String valToWrite = sManager.readFileValue(activeApp + ".txt"); //file name
            final EditText userInput = new EditText(context);
            userInput.setText(valToWrite);

            inputAlert.setView(userInput);
            inputAlert.setPositiveButton(getString(R.string.location_btn_setname), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // activeApp is read when the button is pressed. Only the matching marker gets
                    // the new title, for example "WB: Main", and then the name is saved.
                    if (activeApp.contains("NB")) {
                        nbMarker.setTitle(activeApp + ": " + userInput.getText().toString());
                    }
                    if (activeApp.contains("WB")) {
                        wbMarker.setTitle(activeApp + ": " + userInput.getText().toString());
                    }
                    if (activeApp.contains("SB")) {
                        sbMarker.setTitle(activeApp + ": " + userInput.getText().toString());
                    }
                    if (activeApp.contains("EB")) {
                        ebMarker.setTitle(activeApp + ": " + userInput.getText().toString());
                    }

                    sManager.writeFile(activeApp + ".txt", userInput.getText().toString());
                    sManager.writeFile("reportLink.txt", "");
                }
            });

            inputAlert.setNeutralButton(getString(R.string.location_btn_deleteapp), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removes both the name file and the location file, then redraws. Redrawing
                    // clears the map and rebuilds markers only for codes that still have a
                    // location.
                    sManager.deleteFile(activeApp + ".txt");
                    sManager.deleteFile(activeApp + "_Location.txt");
                    sManager.writeFile("reportLink.txt", "");
                    drawMapContent();
                }
            });

            AlertDialog alertDialog = inputAlert.create();
            alertDialog.show();

            // Highlights the clicked marker's code at once, while the dialog is still open.
            resetColors();

            // Returning false lets the map also run its default marker-click behaviour, which
            // centres the marker and shows its info window.
            return false;
        }
    };

    //handle map click events
    GoogleMap.OnMapClickListener handleMapClick = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // Turns off the my-location layer once the user picks a point by hand.
            mMap.setMyLocationEnabled(false);
            double latVal = latLng.latitude;
            double lonVal = latLng.longitude;

            // Saves the tapped point for the active code in "lat,lon" form before the marker is
            // updated.
            sManager.writeFile(activeApp + "_Location.txt", String.valueOf(latVal) + "," + String.valueOf(lonVal));
            sManager.writeFile("reportLink.txt", "");

            // Moves the active code's marker if it exists, otherwise creates one titled
            // "<code>: <name>" with the last name loaded for that code, as drawMapContent does.
            if (activeApp.contains("NB")) {
                // A non-null reference means the marker is still on the map, since drawMapContent
                // sets these to null whenever it clears the map.
                if (nbMarker != null) {
                    nbMarker.setPosition(latLng);
                } else {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(latLng).title("NB: " + nbTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_nb));
                    nbMarker = mMap.addMarker(opts);
                    nbMarker.setDraggable(true);
                }
            } else if (activeApp.contains("SB")) {
                if (sbMarker != null) {
                    sbMarker.setPosition(latLng);
                } else {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(latLng).title("SB: " + sbTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_sb));
                    sbMarker = mMap.addMarker(opts);
                    sbMarker.setDraggable(true);
                }
            } else if (activeApp.contains("EB")) {
                if (ebMarker != null) {
                    ebMarker.setPosition(latLng);
                } else {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(latLng).title("EB: " + ebTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_eb));
                    ebMarker = mMap.addMarker(opts);
                    ebMarker.setDraggable(true);
                }
            } else if (activeApp.contains("WB")) {
                if (wbMarker != null) {
                    wbMarker.setPosition(latLng);
                } else {
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(latLng).title("WB: " + wbTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_wb));
                    wbMarker = mMap.addMarker(opts);
                    wbMarker.setDraggable(true);
                }
            }
        }
    };

    //turn off the my-location layer when its button is clicked
    public GoogleMap.OnMyLocationButtonClickListener myLocListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
            // Turns the layer off and returns true, which consumes the click so the map does not
            // move the camera to the user's location.
            mMap.setMyLocationEnabled(false);
            return true;
        }
    };

    /**
     * Parses the "lat,lon" text the handlers write; for example, "12.5,-3.25" gives LatLng(12.5,
     * -3.25). A string with no comma throws ArrayIndexOutOfBoundsException, a non-numeric part
     * throws NumberFormatException, and parts after the second are ignored.
     */
    public LatLng convertPositionString(String posInfo) {
        String[] components = posInfo.split(",");
        double latVal = Double.parseDouble(components[0]);
        double lonVal = Double.parseDouble(components[1]);

        LatLng pos = new LatLng(latVal, lonVal);

        return pos;
    }
}
