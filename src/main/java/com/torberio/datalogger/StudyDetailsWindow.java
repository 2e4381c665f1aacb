/*
 * Shows one traffic-count study, lets the user edit its name, location, performer, station and
 * remote address, and saves those fields back to per-study text files through StudyManager.
 * onCreate either loads an existing study by id or creates a new one from the type and interface
 * extras. From this screen the study can be exported as a report file and shared, uploaded to a
 * web service, cleared or deleted, or handed on to the logging screen. The logging screen and the
 * instant report are gated by LicenseManager. Uploads, report writing and the remote connection
 * test run as AsyncTasks that share the activity's pdialog field and its StudyManager.
 */
package com.torberio.datalogger;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class StudyDetailsWindow extends AppCompatActivity {

	/**
	 * Set once in onCreate, either from the STUDYID extra or from the record StudyManager has just
	 * created; every later file operation and every Intent extra uses it.
	 */
	String studyId;
	String studyType;
	/**
	 * Compared case-insensitively with "MultipleRemote" to decide whether the IP address field is
	 * shown, saved and connection-tested.
	 */
	String studyInterface;
	/**
	 * Loaded in onCreate and rewritten from the on-screen field by each updateRecord call, so
	 * TestConnection reads the most recently saved address.
	 */
	String ipAddress;
	String stationId;
	StudyManager sManager;
    LicenseManager lm;
	/**
	 * The dialogs are kept in fields only so the most recently built instance stays referenced;
	 * each confirm method builds a new one on every call.
	 */
	AlertDialog confirmDeleteIndividual, confirmClearStudyData;
	/**
	 * Shared with the AsyncTasks: the caller shows it before execute, and each task's
	 * onPostExecute dismisses it, so a new dialog must be assigned before every task starts.
	 */
	ProgressDialog pdialog;
	/**
	 * Filled by setLicRequirementStatus at the end of onCreate; while false, report and logging
	 * actions require lm.licStatusValid().
	 */
	boolean licNotRequired;

	/**
	 * A STUDYID extra selects an existing study, while its absence means a new study is built from
	 * the STUDYTYPE and INTERFACE extras. Both paths leave studyId, studyType and studyInterface
	 * set before the view-hiding and license steps that follow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_details);

		licNotRequired = false;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// When there are no extras, neither branch runs, so studyInterface keeps its default
		// value.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			studyId = extras.getString("STUDYID");
			if (studyId != null) {
				// Update existing record
				sManager = new StudyManager(getApplicationContext(), studyId);
				// These values are read from the study's files instead of the Intent, so an
				// existing study keeps the type and interface it was created with.
				studyType = sManager.readFileValue("type.txt");
				studyInterface = sManager.readFileValue("interface.txt");
				ipAddress = sManager.readFileValue("ipaddress.txt");
				stationId = sManager.readFileValue("StationId.txt");
				setTextValue(R.id.editText_StudyName, "name.txt");
				setTextValue(R.id.editText_StudyLocation, "location.txt");
				setTextValue(R.id.editText_PerformedBy, "performedby.txt");
				setTextValue(R.id.editText_StationId, "StationId.txt");
				// The IP field is filled only for remote studies; for other studies it stays
				// hidden and is left empty.
				if (studyInterface.equalsIgnoreCase("MultipleRemote")) {
					setTextValue(R.id.editText_IpAddress, "ipaddress.txt");
				}
			} else {
				// Create new record
				Log.w("Debug:::", "Need to create new study");
				// The no-id constructor is used here; the id becomes available only after
				// createStudyRecord runs.
				sManager = new StudyManager(getApplicationContext());
				studyType = extras.getString("STUDYTYPE");
				studyInterface = extras.getString("INTERFACE");
				// Name, location and performer start as "Unknown", the same placeholder
				// updateRecord writes when a field is left blank.
				sManager.createStudyRecord(studyType, "Unknown", "Unknown", "Unknown", studyInterface);
				// Read back after creation, because the new id comes from the StudyManager
				// instance rather than from the Intent.
				studyId = sManager.studyId;
			}
		}

		// Hide view if not multiple remote
		if (!studyInterface.equalsIgnoreCase("MultipleRemote")) {
			findViewById(R.id.textView5).setVisibility(View.GONE);
			findViewById(R.id.editText_IpAddress).setVisibility(View.GONE);
			findViewById(R.id.infoText_VideoPlayerVersion).setVisibility(View.GONE);
		}

        // Check license for TMC free application
        lm = new LicenseManager(this);
        // This logs the current status only; the value is not kept, so later checks call
        // licStatusValid again.
        Log.w("LicenseStatus:::", String.valueOf(lm.licStatusValid()));
        // Called last so lm already exists if the gating methods read it.
        licNotRequired = setLicRequirementStatus();
	}

    /**
     * pName is a constant equal to the compared string, so the comparison always succeeds and this
     * returns false, which makes licNotRequired false.
     */
    public boolean setLicRequirementStatus() {
        boolean res = true;
        String pName = "com.torberio.classroom.tmc";
        Log.w("Application Id:::", String.valueOf(pName));
        if (pName.equalsIgnoreCase("com.torberio.classroom.tmc")) {
            res = false;
        }
        return res;
    }

    /**
     * Button handler: runs the instant report when no license is required or the stored license is
     * valid; otherwise it opens LicenseScreen and no report is made.
     */
    public void instantReport(View v) {
        if (licNotRequired) {
            instantReport();
        } else {
            // When valid, the report starts first and the key is then checked again with the
            // stored key.
            if (lm.licStatusValid()) {
                // Show file
                instantReport();
                // Check license key in background
                lm.checkLicense(lm.readLicKey());
            } else {
                // Show license popup
                Intent intent = new Intent(this, LicenseScreen.class);
                startActivity(intent);
            }
        }
	}

	/**
	 * Same gating as instantReport(View), applied to the file export.
	 */
	public void generateReport(View v) {
        if (licNotRequired) {
            generateReport();
        } else {
            if (lm.licStatusValid()) {
                // Show file
                generateReport();
                // Check license key in background
                lm.checkLicense(lm.readLicKey());
            } else {
                // Show license popup
                Intent intent = new Intent(this, LicenseScreen.class);
                startActivity(intent);
            }
        }
	}

	/**
	 * Only study types containing "TMC" produce a report; for any other type, nothing happens and
	 * no dialog is shown.
	 */
	public void generateReport() {
		// The progress dialog is shown before execute because Generate_TMC.onPostExecute dismisses
		// pdialog without checking it.
		if (studyType.contains("TMC")) {
			pdialog = ProgressDialog.show(this, "", getString(R.string.details_generating), true);
			new Generate_TMC().execute(1);
		}
	}

	/**
	 * Copies the four text fields and the IP field from the screen into the study files. Blank
	 * fields are stored as "Unknown", so a blank name is saved as "Unknown" rather than as an
	 * empty string.
	 */
	public void updateRecord() {
		String val_name = getTextValue(R.id.editText_StudyName), val_loc = getTextValue(R.id.editText_StudyLocation),
                val_perf = getTextValue(R.id.editText_PerformedBy), val_statid = getTextValue(R.id.editText_StationId);
		// The IP field is read even when it is hidden; its value is written to a file only for
		// remote studies, but it always replaces the ipAddress field.
		ipAddress = getTextValue(R.id.editText_IpAddress);
		// Only length zero is replaced, so a field holding just spaces is saved as it is.
		if (val_name.length() == 0) val_name = "Unknown";
		if (val_loc.length() == 0) val_loc = "Unknown";
		if (val_perf.length() == 0) val_perf = "Unknown";
        if (val_statid.length() == 0) val_statid = "Unknown";
		// studyInterface is passed through unchanged because this screen has no way to edit it.
		sManager.updateStudyRecord(val_name, val_loc, val_perf, studyInterface, val_statid);
		// For non-remote studies, ipaddress.txt is never touched here.
		if (studyInterface.equalsIgnoreCase("MultipleRemote")) {
			sManager.writeFile("ipaddress.txt", ipAddress);
		}
	}

	/**
	 * Saves the fields first so the logging screen and the connection test see the edited values.
	 * Remote studies must pass TestConnection before the logging screen opens; other studies open
	 * it at once.
	 */
	public void launcLogInterface(View v) {
		updateRecord();
        // The license status is read before the test, so licStatusValid runs even when
        // licNotRequired is true.
        boolean licValid = lm.licStatusValid();
        if (licNotRequired | licValid) {
            // For remote studies, the launch happens in TestConnection.onPostExecute, and only
            // after the address responds.
            if (studyInterface.equalsIgnoreCase("MultipleRemote")) {
                try {
                    pdialog = ProgressDialog.show(this, "", "Testing Connection!", true);
                    new TestConnection().execute(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The local path passes no IPADDRESS extra, unlike the path through
                // TestConnection.
                Intent intent = new Intent(this, LogInterface_TMC_1.class);
                intent.putExtra("STUDYID", studyId);
                intent.putExtra("INTERFACE", studyInterface);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the logging
                // screen does not return here.
                finish();
            }
        } else {
            // Show license popup
            Intent intent = new Intent(this, LicenseScreen.class);
            startActivity(intent);
        }
	}

	/**
	 * Saves the fields before leaving, so changes are kept even if this screen is closed while the
	 * map is open.
	 */
	public void launchMap(View v) {
		updateRecord();
		Intent intent = new Intent(this, LocationSelection.class);
		intent.putExtra("STUDYID", studyId);
		startActivity(intent);
	}

	/**
	 * Unlike launchMap, this does not call updateRecord, so unsaved edits stay only in the fields
	 * until another action saves them.
	 */
	public void launchSettings(View v) {
		Intent intent = new Intent(this, Settings.class);
		intent.putExtra("STUDYID", studyId);
		startActivity(intent);
	}

	/**
	 * Runs from the confirm dialog's Yes button after the study files are removed.
	 */
	public void deleteStudy() {
		sManager.deleteStudy();
		// Calls the superclass directly to skip this class's onBackPressed, so updateRecord does
		// not run for a study that has just been deleted.
		super.onBackPressed();
	}

	/**
	 * Deletion happens only through the Yes button; the dialog cannot be dismissed by Back or by
	 * an outside tap, and No does nothing.
	 */
	public void confirmDelete(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.details_confirmdelete));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.details_yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteStudy();
				}
			});
		builder.setNegativeButton(getString(R.string.details_no),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		confirmDeleteIndividual = builder.create();
		confirmDeleteIndividual.show();
	}

	/**
	 * Only TMC studies can be cleared; for other types the button does nothing.
	 */
	public void confirmClearData(View v) {
		if (studyType.contains("TMC")) clearData_TMC();
	}

	/**
	 * Every back navigation saves the on-screen fields before leaving.
	 */
	@Override
	public void onBackPressed() {
		updateRecord();
		super.onBackPressed();
	}

	/**
	 * Any menu item, including the home-as-up arrow enabled in onCreate, saves and leaves. It
	 * calls super.onBackPressed so the record is written once, not twice through this class's
	 * override.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		updateRecord();
		super.onBackPressed();
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Fills a TextView with the value StudyManager reads for the given study file, for example
	 * name.txt into the study name field.
	 */
	public void setTextValue(int vid, String sourceFile) {
		TextView tvName = (TextView) findViewById(vid);
		tvName.setText(sManager.readFileValue(sourceFile));
	}

	/**
	 * Reads the editable text of an input field; updateRecord uses it for all five inputs.
	 */
	public String getTextValue(int vid) {
		TextView tvName = (TextView) findViewById(vid);
		return (tvName.getEditableText().toString());
	}

	/**
	 * Asks for confirmation, then resets a TMC study's recorded data while keeping its name,
	 * location, performer and station.
	 */
	public void clearData_TMC() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.details_confirmclear));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.details_yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Reset everything
					sManager.writeFile("uploaded.txt", sManager.getUploadHash());
					// An empty report link makes the next instantReport upload again instead of
					// reopening the old link.
					sManager.writeFile("reportLink.txt", "");
					// The raw data files for all four directions are deleted, while the summaries
					// are rewritten as six zero fields, so summary files still exist after a
					// clear.
					sManager.deleteFile("NB_Data.txt");
					sManager.deleteFile("SB_Data.txt");
					sManager.deleteFile("EB_Data.txt");
					sManager.deleteFile("WB_Data.txt");
                    sManager.writeFile("NB_Summary.txt", "0,0,0,0,0,0");
                    sManager.writeFile("SB_Summary.txt", "0,0,0,0,0,0");
                    sManager.writeFile("EB_Summary.txt", "0,0,0,0,0,0");
                    sManager.writeFile("WB_Summary.txt", "0,0,0,0,0,0");
					// The study's date and time are reset to the current device time, in the
					// formats month/day/year and 12-hour with AM/PM.
					Date date = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
					sManager.writeFile("date.txt", dateFormat.format(date));
					SimpleDateFormat dateFormat1 = new SimpleDateFormat("h:mm a");
					sManager.writeFile("time.txt", dateFormat1.format(date));
				}
			});
		builder.setNegativeButton(getString(R.string.details_no),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		confirmClearStudyData = builder.create();
		confirmClearStudyData.show();
	}

    /**
     * Saves the fields first, then reopens the stored report link if there is one; if not, it
     * uploads the study through sendNewData.
     */
    public void instantReport() {
        updateRecord();
        // Check if file has been created
        String webid = sManager.readFileContent("uploaded.txt");
        // The link is read before any upload, so an empty link file always causes a new upload,
        // even for a study uploaded earlier.
        String webLink = sManager.readFileContent("reportLink.txt");
        // An empty uploaded.txt gets a fresh upload hash before sendNewData runs; sendNewData
        // reads the file again and so sends that new hash.
        if (webid.equalsIgnoreCase("")) {
            sManager.writeFile("uploaded.txt", sManager.getUploadHash());
        }
        if (webLink.equalsIgnoreCase("")) {
            sendNewData();
        } else {
            // The report link is shown inside the app through HelpDisplay and is not opened in an
            // external browser.
            Intent intent = new Intent(getApplicationContext(), HelpDisplay.class);
            intent.putExtra("URL", webLink);
            startActivity(intent);
        }
    }

    /**
     * Reads every study file needed for the instant report and sends them to
     * UploadInstantReportData. Unlike uploadToServer, it runs whether or not the study was
     * uploaded before, and it adds the stored web id and the four direction summaries.
     */
    public void sendNewData() {
        // Get file and upload
        // Get all required data
        String toSend_apikey = "YOUR_API_KEY";
        // This is the hash instantReport has just ensured is present.
        String webid = sManager.readFileContent("uploaded.txt");
        // Newlines and carriage returns are removed from the id before sending; the device id is
        // not added here, unlike uploadToServer.
        String toSend_id = studyId.replace("\n", "").replace("\r", "");
        String toSend_name = sManager.readFileValue("name.txt");
        String toSend_location = sManager.readFileValue("location.txt");
        String toSend_performed = sManager.readFileValue("performedby.txt");
        String toSend_nb = sManager.readFileValue("NB.txt");
        String toSend_nbLoc = sManager.readFileValue("NB_Location.txt");
        String toSend_sb = sManager.readFileValue("SB.txt");
        String toSend_sbLoc = sManager.readFileValue("SB_Location.txt");
        String toSend_eb = sManager.readFileValue("EB.txt");
        String toSend_ebLoc = sManager.readFileValue("EB_Location.txt");
        String toSend_wb = sManager.readFileValue("WB.txt");
        String toSend_wbLoc = sManager.readFileValue("WB_Location.txt");
        String toSend_nbData = sManager.readFileContent("NB_Data.txt");
        String toSend_sbData = sManager.readFileContent("SB_Data.txt");
        String toSend_ebData = sManager.readFileContent("EB_Data.txt");
        String toSend_wbData = sManager.readFileContent("WB_Data.txt");
        String toSend_statid = sManager.readFileValue("StationId.txt");
        // The summaries are added to the array in NB, SB, WB, EB order, which differs from the NB,
        // SB, EB, WB order of the data entries.
        String toSend_summaryNB = sManager.readFileContent("NB_Summary.txt");
        String toSend_summarySB = sManager.readFileContent("SB_Summary.txt");
        String toSend_summaryWB = sManager.readFileContent("WB_Summary.txt");
        String toSend_summaryEB = sManager.readFileContent("EB_Summary.txt");
        // Get file name
        String timeStampStr = sManager.readFileValue("firstobservation.txt");
        // The first observation time is reparsed from the full millisecond form into a
        // minute-resolution stamp; seconds and milliseconds are dropped.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmm");
        // If parsing fails, for example because firstobservation.txt is empty, the stamp stays "0"
        // and station S1 gives the file name S1_0_0.txt.
        String dateFileVal = "0";
        try {
            Date tsVal = dateFormat.parse(timeStampStr);
            dateFileVal = dateFormat1.format(tsVal);
        } catch (Exception e) {

        }
        // The trailing _0 is fixed, so two studies with the same station and first minute produce
        // the same name.
        String fileName = toSend_statid + "_" + dateFileVal + "_0.txt";
        // Upload asynchronously
        String[] params = {
                toSend_apikey,
                toSend_id,
                toSend_name,
                toSend_location,
                toSend_performed,
                toSend_nb,
                toSend_nbLoc,
                toSend_sb,
                toSend_sbLoc,
                toSend_eb,
                toSend_ebLoc,
                toSend_wb,
                toSend_wbLoc,
                toSend_nbData,
                toSend_sbData,
                toSend_ebData,
                toSend_wbData,
                toSend_statid,
                fileName,
                webid,
                toSend_summaryNB,
                toSend_summarySB,
                toSend_summaryWB,
                toSend_summaryEB
        };
        // Display progress dialog
        pdialog = ProgressDialog.show(this, "", "Preparing / Uploading", true);
        // Do call to server
        UploadInstantReportData toExecute = new UploadInstantReportData();
        // Need access to pdialog
        toExecute.pdialog = pdialog;
        // The task gets pdialog, sManager and an application context through fields instead of the
        // outer activity, so these must be set before execute.
        toExecute.sManager = sManager;
        toExecute.ctx = getApplicationContext();
        toExecute.execute(params);
    }

	/**
	 * Uploads the study the first time; after that, it opens WebLinks with the stored web id
	 * instead of uploading again.
	 */
	public void uploadToServer(View v) {
		// The fields on screen are saved first, so the upload sends what the user sees.
		updateRecord();
		// Check if file has been created
		String uploadContent = sManager.readFileValue("uploaded.txt");
		// Check if need to upload a file or get the file name
		if (uploadContent.equalsIgnoreCase("")) {
			// Upload new file to server
			// Get all required data
			String toSend_apikey = "YOUR_API_KEY";
			// The device's ANDROID_ID is appended to the study id, so the same study id sent from
			// two devices gives two different server ids.
			String android_id = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// For example, study id "12\n" on a device whose id is "ab" is sent as "12_ab".
			String toSend_id = studyId.replace("\n", "").replace("\r", "") + "_" + android_id;
			String toSend_name = sManager.readFileValue("name.txt");
			String toSend_location = sManager.readFileValue("location.txt");
			String toSend_performed = sManager.readFileValue("performedby.txt");
			String toSend_nb = sManager.readFileValue("NB.txt");
			String toSend_nbLoc = sManager.readFileValue("NB_Location.txt");
			String toSend_sb = sManager.readFileValue("SB.txt");
			String toSend_sbLoc = sManager.readFileValue("SB_Location.txt");
			String toSend_eb = sManager.readFileValue("EB.txt");
			String toSend_ebLoc = sManager.readFileValue("EB_Location.txt");
			String toSend_wb = sManager.readFileValue("WB.txt");
			String toSend_wbLoc = sManager.readFileValue("WB_Location.txt");
			String toSend_nbData = sManager.readFileContent("NB_Data.txt");
			String toSend_sbData = sManager.readFileContent("SB_Data.txt");
			String toSend_ebData = sManager.readFileContent("EB_Data.txt");
			String toSend_wbData = sManager.readFileContent("WB_Data.txt");
			String toSend_statid = sManager.readFileValue("StationId.txt");
			// Get file name
			String timeStampStr = sManager.readFileValue("firstobservation.txt");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmm");
			// The same timestamp-to-file-name rule as in sendNewData, with "0" used when parsing
			// fails.
			String dateFileVal = "0";
			try {
				Date tsVal = dateFormat.parse(timeStampStr);
				dateFileVal = dateFormat1.format(tsVal);
			} catch (Exception e) {

			}
			// The name is not sent as a form field; UploadData only keeps urls[18] to pass it on
			// to WebLinks.
			String fileName = toSend_statid + "_" + dateFileVal + "_0.txt";
			// Upload asynchronously
			String[] params = {
				toSend_apikey,
				toSend_id,
				toSend_name,
				toSend_location,
				toSend_performed,
				toSend_nb,
				toSend_nbLoc,
				toSend_sb,
				toSend_sbLoc,
				toSend_eb,
				toSend_ebLoc,
				toSend_wb,
				toSend_wbLoc,
				toSend_nbData,
				toSend_sbData,
				toSend_ebData,
				toSend_wbData,
				toSend_statid,
				fileName
			};
			// Display progress dialog
			pdialog = ProgressDialog.show(this, "", "Preparing / Uploading", true);
			// Do call to server
			UploadData toExecute = new UploadData();
			// The array is positional: UploadData reads index 0 as the API key through index 18 as
			// the file name, so reordering it changes the meaning of each field.
			toExecute.execute(params);
		} else {
			// File exists, just get filename
			// The stored station, as the upload used, so the name matches the uploaded file.
			String toSend_statid = sManager.readFileValue("StationId.txt");
			// Unlike the upload path, an empty station falls back to the study id.
			if (toSend_statid.length() == 0) toSend_statid = studyId;
			String timeStampStr = sManager.readFileValue("firstobservation.txt");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmm");
			String dateFileVal = "0";
			try {
				Date tsVal = dateFormat.parse(timeStampStr);
				dateFileVal = dateFormat1.format(tsVal);
			} catch (Exception e) {

			}
			// Rebuilt with the same rule as the upload so the name can be passed to WebLinks
			// without keeping it stored.
			String fileName = toSend_statid + "_" + dateFileVal + "_0.txt";
			// The stored uploaded.txt content is passed as the web id, which is the same text
			// UploadData saved from the server response.
			Intent intent = new Intent(getApplicationContext(), WebLinks.class);
			intent.putExtra("webid", uploadContent);
			intent.putExtra("filename", fileName);
			startActivity(intent);
		}
	}

	/**
	 * Posts the study as a URL-encoded form and turns the response into the study's web id. On
	 * success it saves the id and opens WebLinks; on any failure only the progress dialog is
	 * dismissed.
	 */
	class UploadData extends AsyncTask<String, Void, String> {
		String val_webid;
		String val_filename;
		/**
		 * The parameter array must have at least 19 entries; a shorter array throws inside the try
		 * and is returned as "error".
		 */
		protected String doInBackground(String... urls) {
			// Stays "error" on any exception, which is the value onPostExecute treats as failure.
			String text = "error";
			try {
				// Construct data
				String data = URLEncoder.encode("apikey", "UTF-8") + "=" + URLEncoder.encode(urls[0], "UTF-8") + "&";
				data += URLEncoder.encode("studyid", "UTF-8") + "=" + URLEncoder.encode(urls[1], "UTF-8") + "&";
				data += URLEncoder.encode("sname", "UTF-8") + "=" + URLEncoder.encode(urls[2], "UTF-8") + "&";
				data += URLEncoder.encode("location", "UTF-8") + "=" + URLEncoder.encode(urls[3], "UTF-8") + "&";
				data += URLEncoder.encode("performedby", "UTF-8") + "=" + URLEncoder.encode(urls[4], "UTF-8") + "&";
				data += URLEncoder.encode("nbname", "UTF-8") + "=" + URLEncoder.encode(urls[5], "UTF-8") + "&";
				data += URLEncoder.encode("nbloc", "UTF-8") + "=" + URLEncoder.encode(urls[6], "UTF-8") + "&";
				data += URLEncoder.encode("sbname", "UTF-8") + "=" + URLEncoder.encode(urls[7], "UTF-8") + "&";
				data += URLEncoder.encode("sbloc", "UTF-8") + "=" + URLEncoder.encode(urls[8], "UTF-8") + "&";
				data += URLEncoder.encode("ebname", "UTF-8") + "=" + URLEncoder.encode(urls[9], "UTF-8") + "&";
				data += URLEncoder.encode("ebloc", "UTF-8") + "=" + URLEncoder.encode(urls[10], "UTF-8") + "&";
				data += URLEncoder.encode("wbname", "UTF-8") + "=" + URLEncoder.encode(urls[11], "UTF-8") + "&";
				data += URLEncoder.encode("wbloc", "UTF-8") + "=" + URLEncoder.encode(urls[12], "UTF-8") + "&";
				data += URLEncoder.encode("nbdata", "UTF-8") + "=" + URLEncoder.encode(urls[13], "UTF-8") + "&";
				data += URLEncoder.encode("sbdata", "UTF-8") + "=" + URLEncoder.encode(urls[14], "UTF-8") + "&";
				data += URLEncoder.encode("ebdata", "UTF-8") + "=" + URLEncoder.encode(urls[15], "UTF-8") + "&";
				data += URLEncoder.encode("wbdata", "UTF-8") + "=" + URLEncoder.encode(urls[16], "UTF-8") + "&";
				// The last pair has no trailing ampersand, so the body is a well-formed key=value
				// list.
				data += URLEncoder.encode("station", "UTF-8") + "=" + URLEncoder.encode(urls[17], "UTF-8");
				// Send data
				URL url = new URL("https://api.tmc-upload.example/tmc_create.php");
				// setDoOutput makes HttpURLConnection send the body as a POST.
				HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				conn.setDoOutput(true);

				// The writer is flushed but not closed, and it uses the platform default charset,
				// which does not affect the body because URL encoding leaves only ASCII.
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();
				// Get the server response
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Each response line gets a trailing newline, so the stored web id ends with a
				// newline even for a one-line response.
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Read Server Response
				while((line = reader.readLine()) != null)
				{
					// Append server response in string
					sb.append(line + "\n");
				}
				// Append Server Response To Content String
				text = sb.toString();
				// Close the reader
				reader.close();
				// Return response
				val_webid = text;
				// Both values are saved on the task object so onPostExecute on the UI thread can
				// read them after doInBackground returns.
				val_filename = urls[18];
				return text;
			} catch(Exception ex) {
				ex.printStackTrace();
				// Any failure, including a non-2xx status that makes getInputStream throw, yields
				// "error".
				return "error";
			}
		}

		/**
		 * The check is a substring test, so a server reply containing "error" anywhere is also
		 * treated as a failure and is not saved.
		 */
		protected void onPostExecute(String res) {
			pdialog.dismiss();
			if (!res.contains("error")) {
				// Writing the id here makes the next uploadToServer take the WebLinks branch
				// instead of uploading again.
				sManager.writeFile("uploaded.txt", res);
				// Go to next activity
				Intent intent = new Intent(getApplicationContext(), WebLinks.class);
				intent.putExtra("webid", val_webid);
				intent.putExtra("filename", val_filename);
				startActivity(intent);
			}
		}
	}

	/**
	 * Writes a plain-text report to the public Downloads folder and then offers it through a share
	 * chooser. The file has header lines, the raw-data heading, a start marker, and then the four
	 * direction data files concatenated without separators.
	 */
	private class Generate_TMC extends AsyncTask<Integer, Void, Boolean> {
		File destPath;
		boolean cont;
		File toWriteName;
		BufferedWriter bw;

		@Override
		protected Boolean doInBackground(Integer... interval) {
			cont = false;
			// Export
			try {
				// The path is public external storage, so the report is written outside the app's
				// private files.
				destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// The file name depends only on the study id, so a later export of the same study
				// overwrites the earlier file.
				toWriteName = new File(destPath, "Report_TMC_" + studyId + ".tdl");
				// FileWriter without an append flag truncates any existing report before writing.
				bw = new BufferedWriter(new FileWriter(toWriteName));
				// Write header information
				bw.write("FIELDTMC-V1\r\n");
				// Lines end with CRLF; the city line is always written with a fixed value.
				bw.write("Study Name: " + sManager.readFileValue("name.txt") + "\r\n");
				bw.write("Address: " + sManager.readFileValue("location.txt") + "\r\n");
				bw.write("City: Not Available\r\n");
				bw.write("Performed By: " + sManager.readFileValue("performedby.txt") + "\r\n");
				bw.write("Northbound: " + sManager.readFileValue("NB.txt") + "\r\n");
				bw.write("Southbound: " + sManager.readFileValue("SB.txt") + "\r\n");
				bw.write("Eastbound: " + sManager.readFileValue("EB.txt") + "\r\n");
				bw.write("Westbound: " + sManager.readFileValue("WB.txt") + "\r\n");
				// Write raw data heading
				bw.write(getString(R.string.details_heading_rawdata_tmc) + "\r\n");
				// The marker separates the header from the raw rows that follow.
				bw.write("#DATASTARTS\r\n");
				// Read and write specific notation files
				bw.write(sManager.readFileContent("NB_Data.txt"));
				// The data files are written as they are stored; a missing line break at the end
				// of one file joins its last row to the next file's first row.
				bw.write(sManager.readFileContent("SB_Data.txt"));
				bw.write(sManager.readFileContent("EB_Data.txt"));
				bw.write(sManager.readFileContent("WB_Data.txt"));
				bw.close();
				// Set only after close succeeds, so a failed write leaves cont false and no share
				// chooser appears.
				cont = true;
			} catch (IOException e) {
				//Error
				e.printStackTrace();
			}
			// Only IOException is caught; other exceptions are not handled here.
			return cont;
		}

		/**
		 * Dismisses the dialog in both cases; on failure the user gets no message.
		 */
		protected void onPostExecute(Boolean cont) {
			pdialog.dismiss();
			if (cont) {
				// Email the file
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.details_emailsubject));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.details_emailtext));
				Uri uri = Uri.fromFile(toWriteName);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, getString(R.string.details_exportactiontitle)));
			}
		}
	}

	/**
	 * Checks that the remote address answers an HTTP GET on port 4999 before the logging screen
	 * opens for a remote study.
	 */
	private class TestConnection extends AsyncTask<Integer, Void, Boolean> {
		boolean cont;

		protected Boolean doInBackground(Integer... interval) {
			cont = false;
			try {
				// Test remote connectivity
				URL url = new URL( "http://" + ipAddress + ":4999/?value=connect");
				// Both timeouts are 5000 ms, so an unreachable address fails after about five
				// seconds for the connect and five more for the read.
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setReadTimeout(5000 /* milliseconds */);
				conn.setConnectTimeout(5000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				// Start the query
				conn.connect();
				InputStream stream = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(stream));
				// If connected correctly, get the info
				String result = "";
				// The body is read to the end but not used; success means only that no exception
				// occurred.
				String s = r.readLine();
				while (s != null) {
					result += s;
					s = r.readLine();
				}
				// Reached only after the whole response was read without an exception.
				cont = true;
			} catch(Exception ex) {
				ex.printStackTrace();
				cont = false;
			}
			return cont;
		}

		/**
		 * On success this opens the logging screen with the tested address; on failure the screen
		 * stays open with a long Snackbar message.
		 */
		protected void onPostExecute(Boolean cont) {
			pdialog.dismiss();
			if (cont) {
				Intent intent = new Intent(getApplicationContext(), LogInterface_TMC_1.class);
				intent.putExtra("STUDYID", studyId);
				intent.putExtra("INTERFACE", studyInterface);
				// Only this remote path adds IPADDRESS, using the same value that was just tested.
				intent.putExtra("IPADDRESS", ipAddress);
				startActivity(intent);
				// As in the local path, this screen finishes after the logging screen starts.
				finish();
			} else {
				// Show connection problem
				String toDisplay = getString(R.string.details_connproblem);
				// Snackbar needs a view in the layout to attach to; R.id.button is used as that
				// anchor.
				Snackbar snackbar = Snackbar.make(findViewById(R.id.button), toDisplay, Snackbar.LENGTH_LONG);
				snackbar.show();
			}
		}
	}

}
