/*
 * Lists the saved studies, newest first, and lets the user export one as a report file or delete
 * it. onResume opens the database adapter and binds its study cursor to the list, and
 * styleFormatter reformats the performed-date column. Tapping a row stores that row's id in
 * studyId and opens an action dialog whose buttons go through executeAction. Export and delete
 * each show the shared progress dialog and run an AsyncTask that reads studyId in the background
 * and finishes on the UI thread, so db, adapter and studyId must be set before either task starts.
 */
package com.torberio.datalogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

	public class Z_CompletedCounts extends AppCompatActivity {
		/**
		 * Pattern of the dates as stored in the performed column; styleFormatter parses with it
		 * before reformatting them for display.
		 */
		static final String dfstr = "yyyy-MM-dd HH:mm:ss";
		static final ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		/**
		 * Shared by both background tasks: it is shown just before a task starts and dismissed in
		 * that task's onPostExecute.
		 */
		ProgressDialog pdialog;
		String theMessage = "";
		TextView emailStudy;
		Z_DBAdapter db;
		/**
		 * Id of the study last tapped, written by studySelected and read by both tasks, so a task
		 * acts on whichever study was tapped before its dialog button was pressed.
		 */
		long studyId;
		public Dialog actionDialog;
		SimpleCursorAdapter adapter;

		String whereFrom="";
		ListView lp;


		AlertDialog confirmDelete;
		AlertDialog confirmDeleteIndividual;

		TextView intSelector;


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_previous_data);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}



		@Override
		public void onResume() {
			super.onResume();
			try {
				// One connection per screen: open() hands back the one already open on a later
				// resume, and onDestroy closes it.
				if (db == null) db = new Z_DBAdapter(this);
				db.open();
				lp		= (ListView)findViewById(R.id.oldcounts);

				// A new adapter with a fresh study cursor is built on every resume, so the list
				// reflects studies added or removed while this screen was away.
				adapter = new SimpleCursorAdapter(
						this, R.layout.listelement_completed_studies_old,
						db.getAllStudies(),
						new String[]{Z_DBAdapter.KEY_ROWID,Z_DBAdapter.KEY_NAME,Z_DBAdapter.KEY_DATEPERFORMED,Z_DBAdapter.KEY_ADDRESS },
						new int[]{R.id.i_studyid,R.id.i_title,R.id.i_description,R.id.i_location});
				adapter.setViewBinder(styleFormatter);

				lp.setAdapter(adapter);
				lp.setTextFilterEnabled(true);
				lp.setVerticalScrollBarEnabled(false);
				lp.setOnItemClickListener(studySelected);
			} catch (Exception e) {
				// Any failure while opening or querying ends here with a toast and leaves the list
				// unbound, but the confirm dialog below is still built.
				DisplayToast(getString(R.string.edatabaseaccess));
			}
			// Built on every resume so that confirmDeleteIndividual exists before any tap can
			// reach executeAction(2).
			createConfirmDeleteDialog2();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (db != null) db.close();
		}




		/**
		 * Only the performed-date column is handled here. Its stored text is parsed with dfstr and
		 * rewritten with one pattern made by joining the resource date format and time format.
		 * Returning false for every other column lets SimpleCursorAdapter set that text itself.
		 */
		SimpleCursorAdapter.ViewBinder styleFormatter = new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
				boolean status = false;
				TextView tv = (TextView) aView;

				if (aColumnIndex == aCursor.getColumnIndex(Z_DBAdapter.KEY_DATEPERFORMED)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(dfstr);
					try {
						Date myDate = dateFormat.parse(aCursor.getString(aColumnIndex));
						dateFormat = new SimpleDateFormat(getResources().getString(R.string.format_date)+getResources().getString(R.string.format_time));
						String finalDate = dateFormat.format(myDate);
						tv.setText(finalDate);
					} catch (java.text.ParseException e) {
					}
					// the date column is handled here even when it cannot be parsed
					status = true;
				}
				return status;
			}
		};



		/**
		 * The id comes from the row's i_studyid view, which is bound to the _id column, so studyId
		 * matches the database row whatever the list order.
		 */
		AdapterView.OnItemClickListener studySelected = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, final View view, int position, long id){
				actionDialog = new Dialog(Z_CompletedCounts.this);
				actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				actionDialog.setContentView(R.layout.study_action_dialog);
				TextView tx = ((TextView)view.findViewById(R.id.i_studyid));
				studyId = Long.parseLong(tx.getText().toString());

				View exportButton = actionDialog.findViewById(R.id.exportTDL);
				exportButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						executeAction(0);
					}
				});

				View deleteButton = actionDialog.findViewById(R.id.DeleteCount);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						executeAction(2);
					}
				});

				actionDialog.show();
				return;
			}
		};

		/**
		 * The action dialog is dismissed first. Code 0 shows progress and starts the export, code
		 * 2 shows the prebuilt confirm dialog, and any other value only closes the dialog.
		 */
		public void executeAction(int item) {
			actionDialog.dismiss();
			if (item == 0){
				pdialog = ProgressDialog.show(this, "", getString(R.string.details_generating), true);
				new ConstructResults_RawCSV().execute(1);
			}
			if (item == 2){
				confirmDeleteIndividual.show();
			}

		}

		/**
		 * Builds the confirm dialog without showing it. Yes shows progress and starts the delete
		 * task, No only closes it. Because it is not cancelable, one of the two buttons must be
		 * pressed.
		 */
		public void createConfirmDeleteDialog2() {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.details_confirmdelete));
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					pdialog = ProgressDialog.show(
							Z_CompletedCounts.this, "",
							getResources().getString(R.string.completed_deleting), true);
					new delete().execute();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});

			confirmDeleteIndividual = builder.create();
		}

		public void DisplayToast(String message) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}



		
		/**
		 * Removes the study row and then its vehicle rows, off the UI thread. onPostExecute runs
		 * on the UI thread, so that is where progress is dismissed and the list gets a new study
		 * cursor; changeCursor closes the old one.
		 */
		private class delete extends AsyncTask<Void, Void,Boolean> {
			@Override 
			protected Boolean doInBackground(Void... params) {
				db.deleteStudy(studyId);
				db.deleteVehiclesInStudy(studyId);
				return true;
			}
			 
			@Override 
			protected void onPostExecute(Boolean res) {
				pdialog.dismiss();
				adapter.changeCursor(db.getAllStudies());
				DisplayToast(getResources().getString(R.string.countDeleted));
			}
		}

		/**
		 * Builds the whole report in memory and writes it to the public Downloads folder. The
		 * returned flag tells onPostExecute whether to attach the file or to paste fileContent
		 * into the mail body. That is why fileName, file, fileContent and out are activity fields.
		 */
		private class ConstructResults_RawCSV extends AsyncTask<Integer, Void, Boolean> {
			@Override 
			protected Boolean doInBackground(Integer... interval) {
				boolean cont = true;
				
				// Header block: a fixed first line, then one "Label: value" line per study field
				// and approach name, each fetched by its own query on studyId.
				fileContent = "FIELDTMC-V1\n";
				fileContent = fileContent + "Study Name: " + db.getName(studyId) + "\n";
				fileContent = fileContent + "Address: " + db.getAddress(studyId) + "\n";
				fileContent = fileContent + "City: " + db.getCityInfo(studyId) + "\n";
				fileContent = fileContent + "Performed By: " + db.getAnalyst(studyId) + "\n";
				fileContent = fileContent + "Northbound: " + db.getNameNB(studyId) + "\n";
				fileContent = fileContent + "Southbound: "   + db.getNameSB(studyId) + "\n";
				fileContent = fileContent + "Eastbound: "    + db.getNameEB(studyId) + "\n";
				fileContent = fileContent + "Westbound: "    + db.getNameWB(studyId) + "\n";

				fileContent = fileContent + getString(R.string.details_heading_rawdata_tmc) + "\n";
				fileContent = fileContent + "#DATASTARTS" + "\n";
				// The cursor comes back already on its first row, so the do-while reads that row
				// before advancing, and the count check keeps an empty study from reading a row
				// that is not there. Each row becomes "timestamp,approach,movement,vehtype" in the
				// column order getAllVehicles selects.
				Cursor myCursor = db.getAllVehicles(studyId);
				if (myCursor.getCount() > 0) {
					do {

						String linerawdata = myCursor.getString(0) +","+myCursor.getString(1)+","+myCursor.getString(2)+","+myCursor.getString(3) + "\n";
						fileContent = fileContent + linerawdata;
					} while (myCursor.moveToNext());
				}
				myCursor.close();

					// The name depends only on the id (study 7 gives Report_TMC_7.tdl), so
					// exporting the same study again overwrites the earlier file.
					fileName = "Report_TMC_" + String.valueOf(studyId) + ".tdl";
					try { 
						file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
						out = new FileWriter(file);
						out.write(fileContent);
						out.close();
						cont = true;
					} catch (final Exception e) {
						e.printStackTrace();
						cont = false;
						// A failed write skipped close above, so the writer is closed here.
						try { if (out != null) out.close(); } catch (Exception ce) { }
					}

				return cont;
			}
			 
			@Override 
			protected void onPostExecute(Boolean cont) {
				pdialog.dismiss();
				if (cont) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.details_emailsubject) + ": " + db.getName(studyId));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.details_emailtext));
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
					emailIntent.setType("application/octet-stream");
					startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.sendEmail)), 1);
				} else {
					// Without a file to attach, the body carries instructions, a separator line
					// and then the full report text, so the recipient can save it by hand.
					String explanation = "";
					explanation = explanation + "Sorry, there was a problem when trying to attach the count data as a TDL file. However, the content of the file is attached.";
					explanation = explanation + "Copy the text below the 'Content of File Starts Below' line to a text editor such as Notepad and save the files as a TDL file.";
					explanation = explanation + "Do not include any automatically generated content by the email program such as Signatures or extra lines.";
					explanation = explanation + "This can be achieved in Notepad by starting the program, copying the content to the program then selecting Save As from the file menu.";
					explanation = explanation + "One the 'Save As' window appears go ahead and select 'All Files (*.*)' in the 'Save as type' box and then enter a name for the count followed by '.tdl'.";
					explanation = explanation + "The file that is saved will be compatible with the Report Generator.\n\n";
					explanation = explanation + "If you have problems with this process feel free to forward this email to support@vendor.example and the corresponding TDL for your study will be emailed back to you.\n\n";
					explanation = explanation + "-------------- Content of File Starts Below --------------\n";
					explanation = explanation + fileContent;

					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Problem with Count: Raw TDL File Content Included");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, explanation);
					startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.sendEmail)), 1);
				}

			}
		}

		String    fileName;
		File      file;
		String    fileContent;
		FileWriter    out;
	}
