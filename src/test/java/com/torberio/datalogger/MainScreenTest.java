package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startShowsListOfSavedStudies() {
        MainActivity main = launchMain();
        ListView list = main.findViewById(R.id.list_completed);
        assertNotNull(list);
        assertEquals(0, list.getAdapter().getCount());
    }
}
