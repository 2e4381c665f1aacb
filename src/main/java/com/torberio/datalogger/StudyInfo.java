/*
 * Holds one study's descriptive fields and orders studies by their recorded date and time. The
 * constructor parses that moment once from the "MM/dd/yyyy" and "h:mm a" strings that StudyManager
 * writes to date.txt and time.txt.
 */
package com.torberio.datalogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StudyInfo implements Comparable<StudyInfo>{
    String id;
    String type;
    String name;
    String location;
    String iface;
    String datestr;
    String timestr;
    Date dateVal;

    public StudyInfo(String val_id, String val_type, String val_name, String val_location, String val_iface, String val_date, String val_time){
        id = val_id;
        type = val_type;
        name = val_name;
        location = val_location;
        iface = val_iface;
        datestr = val_date;
        timestr = val_time;

        try {
            // The date and time strings are joined with a space to match this pattern; if parsing
            // fails, the study gets the current time and so sorts as if just created.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm a");
            dateVal = sdf.parse(datestr + " " + timestr);
        }
        catch(Exception e)
        {
            dateVal = new Date();
        }
    }
    @Override
    public int compareTo(StudyInfo another) {
        // Ascending order, so earlier studies compare as less.
        return dateVal.compareTo(another.dateVal);
    }
}
