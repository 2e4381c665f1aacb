package com.torberio.datalogger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the web page at the "URL" extra: a help page or a study's report link. Without the extra
 * it shows the general help page.
 */
public class HelpDisplay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_display);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra("URL");
        if (url == null) {
            url = getString(R.string.help_general);
        }
        ((WebView) findViewById(R.id.webView)).loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the page.
        super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
