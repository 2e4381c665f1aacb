/*
 * Shows two report addresses for an uploaded study, built from the "webid" and "filename" intent
 * extras, and lets the user copy either one to the clipboard. Each copy method reads the field's
 * current text, so any edit the user makes in the field is what gets copied.
 */
package com.torberio.datalogger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class WebLinks extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_links);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Bundle extras = getIntent().getExtras();
        // Both extras are trimmed so stray whitespace around the stored values does not end up
        // inside the addresses.
        String webID = extras.getString("webid").trim();
        String fileName = extras.getString("filename").trim();

        String url1 = "http://api.studyserver.example/Report.php?id=" + webID;
        // The same web id is shared by both addresses; the second also carries the file name as a
        // query parameter.
        String url2 = "http://api.studyserver.example/GeoCounts.php?id=" + webID + "&filename=" + fileName;

        ((EditText)findViewById(R.id.txtWebId)).setText(url1);
        ((EditText)findViewById(R.id.txtGeoCounts)).setText(url2);

    }

    /**
     * Takes a View, as a layout click handler needs, and copies the first address field under the
     * clip label "WebLink".
     */
    public void copy2clipboard(View v)
    {
        String text2copy = ((EditText)findViewById(R.id.txtWebId)).getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("WebLink", text2copy);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Same as copy2clipboard but for the second field, labelled "GeocountsLink".
     */
    public void copy2clipboard1(View v)
    {
        String text2copy = ((EditText)findViewById(R.id.txtGeoCounts)).getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("GeocountsLink", text2copy);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Any toolbar menu item, including the up arrow, closes the screen, and the method returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.onBackPressed();
        super.onBackPressed();
        Log.w("Log:::", "Exiting!");
        return false;
    }

}
