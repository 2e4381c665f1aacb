/*
 * Stores each study as a folder of small text files, named by the study id, under a "Studies"
 * directory in the app's private files area. The one-argument constructor only makes sure the
 * parent folder exists. The two-argument constructor also sets studyPath for an existing study,
 * and createStudyRecord or createManualStudyRecord set it for a new one. Every per-study read,
 * write, append, delete and existence check resolves file names against studyPath, so one of those
 * must run first. Readers swallow errors and return an empty string (or "1" for settings), while
 * writers report success as a boolean.
 */
package com.torberio.datalogger;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class StudyManager {
    /**
     * Absolute path of the shared Studies folder; set by both constructors.
     */
    String studiesPath;
    /**
     * Folder of the current study; it stays null after the one-argument constructor until a create
     * method runs, and every per-study file operation depends on it.
     */
    String studyPath;
    String studyId;
    Context ctx;

    /**
     * Only ensures the Studies folder exists; use it for creating studies, not for reading an
     * existing one.
     */
    public StudyManager(Context appContext)
    {
        ctx = appContext;
        //Check parent folder
        //central dir is called Studies under Files (personal files)
        File studyFolder = new File(ctx.getFilesDir().getPath() + File.separator + "Studies");
        if (!studyFolder.exists()) {
            // mkdir creates only the last directory level, so this relies on the app files
            // directory already existing.
            studyFolder.mkdir();
        }
        this.studiesPath = studyFolder.getAbsolutePath();
    }

    public StudyManager(Context appContext, String passedId)
    {
        ctx = appContext;

        //Check parent folder
        //central dir is called Studies under Files (personal files)
        File studyFolder = new File(ctx.getFilesDir().getPath() + File.separator + "Studies");
        if (!studyFolder.exists()) {
            studyFolder.mkdir();
        }
        this.studiesPath = studyFolder.getAbsolutePath();


        studyId = passedId;
        // The path is built from the id without checking that the folder exists; a missing folder
        // shows up later as empty reads or failed writes.
        studyPath = ctx.getFilesDir().getPath() + File.separator + "Studies" + File.separator + studyId;
    }

    public void deleteStudy()
    {
        Log.d("Debug", this.studyPath);
        File studyFolder = new File(this.studyPath);
        deleteDir(studyFolder);
        return;
    }

    /**
     * Deletes children depth first, because File.delete only removes empty directories. It stops
     * and returns false at the first entry that cannot be deleted, leaving the remaining entries
     * in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public String generateId(Date date)
    {
        // Produces 14 digits (year, month, day, then hour, minute and second on a 24-hour clock),
        // so ids sort chronologically as strings; two studies created within the same second get
        // the same id and folder.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String newDate = dateFormat.format(date);
        return newDate;

    }

    /**
     * Rewrites the editable fields of an existing study. If the name, location, performer or
     * station id differs, ignoring case, from what is stored, the report link is cleared so the
     * study counts as not yet uploaded; a change to the interface alone does not do this.
     */
    public void updateStudyRecord(String studyName, String studyLocation, String performedBy, String studyInterface, String stationId)
    {
        //Case of edit study.
        //Update record.
        boolean mustUploadAgain = false;

        String cVal_studyName = readFileValue("name.txt");
        String cVal_studyLocation = readFileValue("location.txt");
        String cVal_performedBy = readFileValue("performedby.txt");

        //Additional info
        String cVal_stationId = readFileValue("StationId.txt");


        // A missing file reads as "", so any non-empty new value then counts as a change.
        if(!studyName.equalsIgnoreCase(cVal_studyName))mustUploadAgain = true;
        if(!studyLocation.equalsIgnoreCase(cVal_studyLocation))mustUploadAgain = true;
        if(!performedBy.equalsIgnoreCase(cVal_performedBy))mustUploadAgain = true;

        //Check addt'l values
        if(!stationId.equalsIgnoreCase(cVal_stationId))mustUploadAgain = true;

        writeFile("name.txt", studyName);
        writeFile("location.txt", studyLocation);
        writeFile("performedby.txt", performedBy);
        writeFile("interface.txt", studyInterface);

        //Station Id - Optional
        writeFile("StationId.txt", stationId);

        //Force upload again?
        if(mustUploadAgain)
        {
            //Set report link to empty.. this sets the condition of upload.
            writeFile("reportLink.txt","");
        }
    }

    /**
     * Builds a random lowercase upload identifier from SecureRandom letters, the current time and
     * a SHA-256 digest. The result is two random letters, then the digest array's toString text
     * with non-alphanumerics removed, then a five-letter seed, all lower-cased, with the first "b"
     * swapped for a random letter. If any step throws, only the five seed letters are returned.
     */
    public String getUploadHash()
    {
        Random r = new SecureRandom();
        // nextInt(26) yields 0 to 25, which is added to 'a' to give a letter from a to z.
        String s1 = Character.toString((char)(r.nextInt(26) + 'a'));
        String s2 = Character.toString((char)(r.nextInt(26) + 'a'));
        String s3 = Character.toString((char)(r.nextInt(26) + 'a'));
        String s4 = Character.toString((char)(r.nextInt(26) + 'a'));
        String s5 = Character.toString((char)(r.nextInt(26) + 'a'));
        Date cDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String cTime = sdf.format(cDate);
        String cInitHash = s1 + s2 + s3 + s4 + s5;
        String xVal = Character.toString((char)(r.nextInt(26) + 'a'));
        String yVal = Character.toString((char)(r.nextInt(26) + 'a'));
        String prefix = xVal + yVal;

        String cReturn = cInitHash;

        try {
            MessageDigest md = MessageDigest
                    .getInstance("SHA-256");
            md.update((cInitHash+cTime+prefix).getBytes("UTF-8"));

            byte[] digest = md.digest();

            cReturn = digest.toString().replaceAll("[^A-Za-z0-9]", "");

            cReturn = cReturn + cInitHash;
            cReturn = prefix + cReturn.toLowerCase();
            // replaceFirst treats "b" as a regex that matches literally; if there is no "b" the
            // string is unchanged, and the replacement letter may itself be "b".
            cReturn = cReturn.replaceFirst("b", Character.toString((char)(r.nextInt(26) + 'a')));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cReturn;
    }

    /**
     * Creates a new study folder named from the current time and points studyId and studyPath at
     * it. It then writes the upload identifier, descriptive fields, default settings, and the date
     * and time. Calling it again on the same instance switches the instance to the newer study.
     */
    public void createStudyRecord(String studyType, String studyName, String studyLocation, String performedBy, String studyInterface)
    {
        //Set the folder
        //Generate ID
        Date cDate = new Date();
        studyId = generateId(cDate);

        //Create folder path
        studyPath = ctx.getFilesDir().getPath() + File.separator + "Studies" + File.separator + studyId;
        Log.w("StudyPath:::", studyPath);

        //Create study folder
        File studyFolder = new File(studyPath);
        // If a folder with this id already exists, as happens with two studies created in the same
        // second, it is reused and its files overwritten.
        if(!studyFolder.exists())
        {
            //Create study directory
            studyFolder.mkdir();
        }
        //Write study info..
        //Add identifier for cloud upload:

        writeFile("uploaded.txt", getUploadHash());
        writeFile("name.txt", studyName);
        writeFile("location.txt", studyLocation);
        writeFile("type.txt", studyType);
        writeFile("performedby.txt", performedBy);
        writeFile("interface.txt", studyInterface);

        //CREATE DEFAULT RECORDS FOR SETTINGS
        writeFile("NB_Summary.txt","0,0,0,0,0,0");
        writeFile("SB_Summary.txt","0,0,0,0,0,0");
        writeFile("EB_Summary.txt","0,0,0,0,0,0");
        writeFile("WB_Summary.txt","0,0,0,0,0,0");
        // Defaults: every switch on ("1") and screen position 1, which Settings shows as the first
        // spinner entry.
        writeFile("settingsPed.txt","1");
        writeFile("settingsUturn.txt","1");
        writeFile("settingsBanks.txt","1");
        writeFile("settingsVehReset.txt","1");
        writeFile("settingsScreenPos.txt","1");
        writeFile("firstobservation.txt","");
        writeFile("lastobservation.txt","");
        //END DEFAULT RECORDS

        //Date and time.
        writeFile("date.txt", new SimpleDateFormat("MM/dd/yyyy").format(cDate));
        writeFile("time.txt", new SimpleDateFormat("h:mm a").format(cDate));
    }

    /**
     * Same layout as createStudyRecord, but with an id and date supplied by the caller and no
     * uploaded.txt. An existing folder with this id is reused, and its summaries and settings are
     * reset to the defaults.
     */
    public void createManualStudyRecord(String manualStudyId, String studyType, String studyName, String studyLocation, String performedBy, String studyInterface, Date studyDate)
    {
        //Set the folder
        //Use passed ID
        this.studyId = manualStudyId;

        //Create folder path
        studyPath = ctx.getFilesDir().getPath() + File.separator + "Studies" + File.separator + studyId;

        //Create study folder
        File studyFolder = new File(studyPath);
        if(!studyFolder.exists())
        {
            //Create study directory
            studyFolder.mkdir();
        }
        //Write study info..

        writeFile("name.txt", studyName);
        writeFile("location.txt", studyLocation);
        writeFile("type.txt", studyType);
        writeFile("performedby.txt", performedBy);
        writeFile("interface.txt", studyInterface);

        //CREATE DEFAULT RECORDS FOR SETTINGS
        writeFile("NB_Summary.txt","0,0,0,0,0,0");
        writeFile("SB_Summary.txt","0,0,0,0,0,0");
        writeFile("EB_Summary.txt","0,0,0,0,0,0");
        writeFile("WB_Summary.txt","0,0,0,0,0,0");
        writeFile("settingsPed.txt","1");
        writeFile("settingsUturn.txt","1");
        writeFile("settingsBanks.txt","1");
        writeFile("settingsVehReset.txt","1");
        writeFile("settingsScreenPos.txt","1");
        writeFile("firstobservation.txt","");
        writeFile("lastobservation.txt","");
        //END DEFAULT RECORDS

        //Date and time.
        writeFile("date.txt", new SimpleDateFormat("MM/dd/yyyy").format(studyDate));
        writeFile("time.txt", new SimpleDateFormat("h:mm a").format(studyDate));
        return;
    }


    /**
     * Replaces the whole file content, since FileWriter is opened without append mode; returns
     * false and logs if the folder is missing or the write fails.
     */
    public boolean writeFile(String fname, String toWrite)
    {
        boolean done = false;
        try {
            // open the file for writing
            File toWriteName = new File(this.studyPath, fname);

            BufferedWriter bw = new BufferedWriter(new FileWriter(toWriteName));
            bw.write(toWrite);
            // close flushes the buffer; without it the text could stay unwritten.
            bw.close();

            done = true;
        } catch (Exception e) {
            Log.w("Debug:::", "Error");
            e.printStackTrace();
        }
        return done;
    }


    /**
     * Appends one line per call, with newLine adding the platform line separator; a failure is
     * reported only through the false return.
     */
    public boolean logData(String fName, String toWrite)
    {
        boolean done = false;
        try {
            // open the file for appending
            File toWriteName = new File(this.studyPath, fName);

            BufferedWriter bw = new BufferedWriter(new FileWriter(toWriteName, true));
            bw.write(toWrite);
            bw.newLine();
            bw.close();

            done = true;
        } catch (Exception e) {

        }
        return done;
    }

    /**
     * Joins all lines with no separator, so a file holding "a" and "b" on two lines returns "ab".
     * A missing or unreadable file returns "", the same as an empty file.
     */
    public String readFileValue(String fname)
    {
        String fData = "";
        String fLine;
        try
        {
            File toRead = new File(this.studyPath, fname);
            BufferedReader br = new BufferedReader(new FileReader(toRead));
            while ((fLine = br.readLine()) != null) {
                fData += fLine;
            }
            br.close();
        }
        catch(Exception e)
        {

        }
        return fData;

    }

    /**
     * Same as readFileValue except that a missing or unreadable file yields "1", so settings
     * default to on; an existing empty file still returns "".
     */
    public String readSettingValue(String fname)
    {
        String fData = "";
        String fLine;
        try
        {
            File toRead = new File(this.studyPath, fname);
            BufferedReader br = new BufferedReader(new FileReader(toRead));
            while ((fLine = br.readLine()) != null) {
                fData += fLine;
            }
            br.close();
        }
        catch(Exception e)
        {
            // Any lines already read are discarded here, so a failure partway through also gives
            // "1".
            fData = "1";
        }
        return fData;

    }


    /**
     * Keeps the line structure by adding CRLF after every line, including the last: a file holding
     * "a" and "b" returns "a\r\nb\r\n".
     */
    public String readFileContent(String fname)
    {
        //Include line break
        String fData = "";
        String fLine;
        try
        {
            File toRead = new File(this.studyPath, fname);
            BufferedReader br = new BufferedReader(new FileReader(toRead));
            while ((fLine = br.readLine()) != null) {
                fData += fLine + "\r\n";
            }
            br.close();
        }
        catch(Exception e)
        {

        }
        return fData;

    }

    /**
     * Same as readFileContent but reads from an explicit folder, so it works without studyPath
     * being set.
     */
    public String readFileContent(String path, String fname)
    {
        //Include line break
        String fData = "";
        String fLine;
        try
        {
            File toRead = new File(path, fname);
            BufferedReader br = new BufferedReader(new FileReader(toRead));
            while ((fLine = br.readLine()) != null) {
                fData += fLine + "\r\n";
            }
            br.close();
        }
        catch(Exception e)
        {

        }
        return fData;

    }

    /**
     * Explicit-folder version of readFileValue: lines are joined with no separator, and any
     * failure gives "".
     */
    public String readFileValue(String path, String fname)
    {
        //No line break
        String fData = "";
        String fLine;
        try
        {
            File toRead = new File(path, fname);
            BufferedReader br = new BufferedReader(new FileReader(toRead));
            while ((fLine = br.readLine()) != null) {
                fData += fLine;
            }
            br.close();
        }
        catch(Exception e)
        {

        }
        return fData;

    }

    /**
     * Returns false if the file is absent or cannot be removed.
     */
    public boolean deleteFile(String fname)
    {
        File myFile = new File(this.studyPath, fname);
        return myFile.delete();

    }

    public boolean fileExists(String fname)
    {
        File myFile = new File(this.studyPath, fname);

        return myFile.exists();

    }

    /**
     * Writes seven sample studies with fixed ids, all dated now; afterwards studyId and studyPath
     * point at the last one written.
     */
    public void createDummyData()
    {
        //Create Dummy Records for Testing Purpose
        createManualStudyRecord("TC001FR4", "TMC", "Sample Study 01", "Madison, WI", "Sample Surveyor", "Single", new Date());
        createManualStudyRecord("TC001FR5", "MID", "Sample Study 02", "Sun Prairie, WI", "Sample Surveyor", "1", new Date());
        createManualStudyRecord("TC001FR6", "MID", "Sample Study 03", "Monona, WI", "Sample Surveyor", "1", new Date());

        createManualStudyRecord("TC001AR4", "PED", "Sample Study 04", "Milwaukee, WI", "Sample Surveyor", "1", new Date());
        createManualStudyRecord("TC001BR5", "TMC", "Sample Study 05", "Sun Prairie, WI", "Sample Surveyor", "Multiple", new Date());
        createManualStudyRecord("TC001CR6", "PED", "Sample Study 06", "Middleton, WI", "Sample Surveyor", "1", new Date());

        createManualStudyRecord("TC002FR4", "MID", "Sample Study 07", "Madison, WI", "Sample Surveyor", "1", new Date());

        return;
    }



}
