/*
 * Shows the saved license key in an editable field and whether the stored status currently counts
 * as valid, and lets the user submit a key for checking. The LicenseManager is created in onCreate
 * and bound to this activity, so the check result later updates txtView_LicValid on this screen.
 */
package com.torberio.datalogger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LicenseScreen extends AppCompatActivity {
    LicenseManager lm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.lm = new LicenseManager(this);


        ((EditText)findViewById(R.id.editText_LicKey)).setText(this.lm.readLicKey());

        if(this.lm.licStatusValid())
        {
            ((TextView)findViewById(R.id.txtView_LicValid)).setText(getString(R.string.license_valid));
        }
        else
        {
            ((TextView)findViewById(R.id.txtView_LicValid)).setText(getString(R.string.license_invalid));
        }

    }

    /**
     * Takes a View so the layout can use it as a click handler; the field's current text, which
     * may be empty, is sent as is.
     */
    public void checkLicense(View v)
    {

        String licKey = ((EditText)findViewById(R.id.editText_LicKey)).getText().toString();
        lm.checkLicense(licKey);
    }




}
