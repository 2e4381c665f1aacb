/*
 * Background task that posts one study's report data to a remote HTTPS endpoint and stores the
 * server's reply as the study's report link. doInBackground builds a form-encoded body from 24
 * string arguments in a fixed order, sends it, and returns the trimmed response, or "error" on any
 * exception. onPostExecute runs on the UI thread: it closes the progress dialog, then either
 * clears reportLink.txt or saves the link and opens it in HelpDisplay. The caller sets ctx,
 * sManager and pdialog before calling execute.
 */
package com.torberio.datalogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class UploadInstantReportData extends AsyncTask<String,Void,String> {

    /**
     * Context used to start the viewer activity after a successful upload.
     */
    Context ctx;
    /**
     * Must point at the uploaded study, because the result is written to that study's
     * reportLink.txt.
     */
    public StudyManager sManager;
    public ProgressDialog pdialog;

    @Override
    protected String doInBackground(String... arg) {

        String result;
        String data;

        try {
            // Each name and value is URL-encoded as UTF-8 and the pairs are joined with "&", as in
            // apikey=k&studyid=s. Passing fewer than 24 arguments throws inside this try block, so
            // the task returns "error".
            data = URLEncoder.encode("apikey", "UTF-8") + "="
                    + URLEncoder.encode(arg[0], "UTF-8");

            data += "&" + URLEncoder.encode("studyid", "UTF-8") + "="
                    + URLEncoder.encode(arg[1], "UTF-8");


            data += "&" + URLEncoder.encode("sname", "UTF-8") + "="
                    + URLEncoder.encode(arg[2], "UTF-8");

            data += "&" + URLEncoder.encode("location", "UTF-8") + "="
                    + URLEncoder.encode(arg[3], "UTF-8");

            data += "&" + URLEncoder.encode("performedby", "UTF-8") + "="
                    + URLEncoder.encode(arg[4], "UTF-8");

            data += "&" + URLEncoder.encode("nbname", "UTF-8") + "="
                    + URLEncoder.encode(arg[5], "UTF-8");

            data += "&" + URLEncoder.encode("nbloc", "UTF-8") + "="
                    + URLEncoder.encode(arg[6], "UTF-8");

            data += "&" + URLEncoder.encode("sbname", "UTF-8") + "="
                    + URLEncoder.encode(arg[7], "UTF-8");
            data += "&" + URLEncoder.encode("sbloc", "UTF-8") + "="
                    + URLEncoder.encode(arg[8], "UTF-8");
            data += "&" + URLEncoder.encode("ebname", "UTF-8") + "="
                    + URLEncoder.encode(arg[9], "UTF-8");
            data += "&" + URLEncoder.encode("ebloc", "UTF-8") + "="
                    + URLEncoder.encode(arg[10], "UTF-8");
            data += "&" + URLEncoder.encode("wbname", "UTF-8") + "="
                    + URLEncoder.encode(arg[11], "UTF-8");
            data += "&" + URLEncoder.encode("wbloc", "UTF-8") + "="
                    + URLEncoder.encode(arg[12], "UTF-8");
            /*
                arg list

                arg[0] = APIKEY
                arg[1] = STUDYID
                arg[2] = STUDY NAME
                arg[3] = LOCATION
                arg[4] = PERFORMEDBY
                arg[5] = NBNAME
                arg[6] = NBLOC
                arg[7] = SBNAME
                arg[8] = SBLOC
                arg[9] = EBNAME
                arg[10] = EBLOC
                arg[11] = WBNAME
                arg[12] = WBLOC

                arg[13] = NBDATA
                arg[14] = SBDATA
                arg[15] = EBDATA
                arg[16] = WBDATA

                arg[17] = STATIONID
                arg[18] = FILENAME
                arg[19] = WEBID

                arg[20] = NB SUMMARY
                arg[21] = SB SUMMARY
                arg[22] = WB SUMMARY
                arg[23] = EB SUMMARY
            */

            data += "&" + URLEncoder.encode("nbdata", "UTF-8") + "="
                    + URLEncoder.encode(arg[13], "UTF-8");
            data += "&" + URLEncoder.encode("sbdata", "UTF-8") + "="
                    + URLEncoder.encode(arg[14], "UTF-8");
            data += "&" + URLEncoder.encode("ebdata", "UTF-8") + "="
                    + URLEncoder.encode(arg[15], "UTF-8");
            data += "&" + URLEncoder.encode("wbdata", "UTF-8") + "="
                    + URLEncoder.encode(arg[16], "UTF-8");

            //Station Id and File Name
            data += "&" + URLEncoder.encode("station", "UTF-8") + "="
                    + URLEncoder.encode(arg[17], "UTF-8");
            data += "&" + URLEncoder.encode("filename", "UTF-8") + "="
                    + URLEncoder.encode(arg[18], "UTF-8");

            data += "&" + URLEncoder.encode("webid", "UTF-8")
                    + "="
                    + URLEncoder.encode(arg[19], "UTF-8");

            //Include application version
            data += "&" + URLEncoder.encode("appversion", "UTF-8")
                    + "="
                    + URLEncoder.encode("3.0.6", "UTF-8");


            // Summaries are sent in NB, SB, WB, EB order to match arg[20] to arg[23], where index
            // 22 is WB and 23 is EB, unlike the NB, SB, EB, WB order of the data fields.
            data += "&" + URLEncoder.encode("summary_nb", "UTF-8")
                    + "="
                    + URLEncoder.encode(arg[20], "UTF-8");


            data += "&" + URLEncoder.encode("summary_sb", "UTF-8")
                    + "="
                    + URLEncoder.encode(arg[21], "UTF-8");


            data += "&" + URLEncoder.encode("summary_wb", "UTF-8")
                    + "="
                    + URLEncoder.encode(arg[22], "UTF-8");

            data += "&" + URLEncoder.encode("summary_eb", "UTF-8")
                    + "="
                    + URLEncoder.encode(arg[23], "UTF-8");


            // Defined URL where to send data
            URL url = new URL("https://reports.studyserver.example/tmc/upload.py");

            // Send POST data request
            HttpsURLConnection conn = (HttpsURLConnection) url
                    .openConnection();
            // Enabling output makes the connection send a request body, which it sends as a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(data);
            // Flushing pushes the body out before the response is read; getInputStream then
            // completes the request and throws on an HTTP error status, which leads to "error".
            wr.flush();

            // Get the server response

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line + "\n");
            }


            result = sb.toString();
            // Trimming removes the newline added after each line, so a one-line reply becomes
            // exactly the link text.
            result = result.trim();

            reader.close();

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only after an exception in the request or while building the body.
        result = "error";
        return result;
    }


    @Override
    protected void onPostExecute(String res) {
        String viewLink = "";
        pdialog.dismiss();

        //Check for an error response
        if (res.contains("error")) {
            // Any response containing "error", whether the fallback value or server text, counts
            // as failure; clearing the link keeps the study marked as needing upload.
            sManager.writeFile("reportLink.txt", "");
        } else {
            viewLink = res;
            sManager.writeFile("reportLink.txt", viewLink);


            // On success the server's reply is used directly as the URL to display.
            Intent i = new Intent(ctx, HelpDisplay.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("URL", viewLink);
            ctx.startActivity(i);

        }
    }
}
