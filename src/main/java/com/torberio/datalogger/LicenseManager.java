/*
 * Stores a license key and a license status as text files in the app's internal files directory,
 * and checks a key against a remote HTTPS service. checkLicense first saves the key, resets the
 * status to "invalid" and shows a progress dialog, then starts RetrieveUrl, which posts the API
 * key and license key as form data in the background. On the main thread the response body, or
 * "error", becomes the new status, licStatusValid re-evaluates it, a message is shown in the
 * activity's txtView_LicValid view and the dialog is closed. File reads and writes swallow
 * exceptions, so a missing file reads as an empty string and a failed write returns false.
 */
package com.torberio.datalogger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class LicenseManager {
    String APIKEY = "YOUR_API_KEY";
    /**
     * Set from getFilesDir in the constructor; both the key file and the status file live under
     * it.
     */
    String anchorPath;
    String LICKEYFILE = "lickey.txt";
    String LICSTATUSFILE = "licstatus.txt";
    Context ctx;
    Activity baseActivity;
    ProgressDialog pdialog;

    public LicenseManager(Activity passedActivity)
    {
        this.baseActivity = passedActivity;
        this.ctx = this.baseActivity.getApplicationContext();
        this.anchorPath = this.ctx.getFilesDir().getAbsolutePath();
    }


    /**
     * Replaces the whole file content with toWrite.
     */
    public boolean writeLicStatus(String toWrite) {
        boolean done = false;
        try {
            File toWriteName = new File(anchorPath, LICSTATUSFILE);
            BufferedWriter bw = new BufferedWriter(new FileWriter(toWriteName));
            bw.write(toWrite);
            bw.close();
            done = true;
        } catch (Exception e) {
        }
        return done;
    }

    // Valid only if the stored status holds the activation marker and the cutoff date has not passed
    public boolean licStatusValid()
    {
        String licStatusVal = readLicStatus();
        Date currTime = Calendar.getInstance().getTime();
        boolean isValid = false;
        Calendar calLim01 = Calendar.getInstance();
        // Calendar months are zero-based, and the hour, minute and second fields keep the current
        // time of day from getInstance.
        calLim01.set(2019,8,1);

        // A missing or unreadable status file yields "", which never contains the marker, so the
        // result is false.
        if(licStatusVal.contains("RX13JP"))
        {
            isValid = (currTime.before(calLim01.getTime()));
        }
        return isValid;

    }

    /**
     * Joins lines without separators, so a multi-line server response is checked as one string.
     */
    private String readLicStatus() {
        String result = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(anchorPath, LICSTATUSFILE)));
            String line;
            while ((line = br.readLine()) != null) {
                result += line;
            }
            br.close();
        } catch (Exception e) {
        }
        return result;
    }


    public void checkLicense(String key2test)
    {
        String licKey = key2test;
        String[] params = { APIKEY, licKey };
        // Resetting the status before the request means licStatusValid reports false until the
        // response arrives, and it stays false if no response is ever handled.
        writeLicStatus("invalid");
        writeLicKey(licKey);
        this.pdialog=ProgressDialog.show(this.baseActivity, "",baseActivity.getString(R.string.license_checking), true);


        // execute passes params on as urls, so urls[0] is the API key and urls[1] the license key.
        new RetrieveUrl().execute(params);
    }

    private boolean writeLicKey(String toWrite)
    {
        boolean done=false;
        try
        {
            File toWriteName= new File(anchorPath,LICKEYFILE);
            BufferedWriter bw=new BufferedWriter(new FileWriter(toWriteName));
            bw.write(toWrite);
            bw.close();
            done=true;
        }
        catch(Exception e){}
        return done;
    }

    /**
     * Returns "" when no key has been saved.
     */
    public String readLicKey()
    {
        String result="";
        try
        {
            BufferedReader br= new BufferedReader(new FileReader(new File(anchorPath,LICKEYFILE)));
            String line;
            while((line=br.readLine())!=null)
            {
                result+=line;
            }
            br.close();

        }
        catch(Exception e){}
        return result;
    }

    class RetrieveUrl extends AsyncTask<String,Void,String>
    {


        @Override
        protected String doInBackground(String ... urls)
        {


            try
            {
                // Builds a form-encoded body of the shape apikey=...&lickey=..., with every name
                // and value URL-encoded as UTF-8.
                String data = URLEncoder.encode("apikey", "UTF-8") + "=" + URLEncoder.encode(urls[0], "UTF-8")+"&";
                data += URLEncoder.encode("lickey", "UTF-8") + "=" + URLEncoder.encode(urls[1], "UTF-8");




                URL url = new URL("https://api.license-server.example/lic_valid.php");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Enabling output makes the connection send a request body, so it is sent as a
                // POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream());


                wr.write( data );
                wr.flush();

                // getInputStream sends the request and throws on HTTP error statuses, which lands
                // in the catch below and yields "error".
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));


                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line + "\n");
                }




                // Every line, including the last, ends with "\n".
                String s = sb.toString();
                reader.close();

                return s;

            } catch (Exception e) {
                e.printStackTrace();
                // onPostExecute tests for this literal; any server response containing "error" is
                // treated the same way.
                return  "error";
            }


        }

        @Override
        protected void onPostExecute(String res)
        {
            // The raw response becomes the content of the status file, which licStatusValid then
            // checks for the marker.
            writeLicStatus(res);
            String text2add;

            if(licStatusValid())
            {
                text2add=baseActivity.getString(R.string.license_valid);

            }
            else
            {
                if(res.contains("error"))
                {
                    text2add=baseActivity.getString(R.string.license_activationerror);
                }
                else
                {
                    text2add=baseActivity.getString(R.string.license_invalid);
                }
            }
            // A missing view causes an exception that is caught here, so the dialog is still
            // dismissed.
            try
            {
                ((TextView)baseActivity.findViewById(R.id.txtView_LicValid)).setText(text2add);
            }
            catch(Exception e){}
            pdialog.dismiss();
        }
    }
}
