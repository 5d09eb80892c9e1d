/*
 * Sends the form fields in nameValuePairs as a UTF-8 POST with HTTP Basic credentials to url on a
 * background thread, then scans the reply line by line. Up to five marker strings, lookfor1 to
 * lookfor5, pick values out of the reply into found1 to found5. Markers never seen leave
 * Constants.NOTFOUND. doInBackground always returns null, so the listener's onTaskCompleted gets
 * null and the parsed values stay in the public found fields.
 */
package com.talrivio.synchat;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpTask extends AsyncTask<HttpResponse, HttpResponse, HttpResponse>  {
    /**
     * Called on the UI thread once doInBackground finishes, including after failures.
     */
    private OnHttpTaskCompleted listener;
    public String url="";
    /**
     * Each lookforN is paired with foundN; both are public so the caller sets markers before
     * execute and reads results afterwards.
     */
    public String lookfor1=Constants.SCRAMBLED;
    public String found1=Constants.NOTFOUND;
    public String lookfor2=Constants.SCRAMBLED;
    public String found2=Constants.NOTFOUND;
    public String lookfor3=Constants.SCRAMBLED;
    public String found3=Constants.NOTFOUND;
    public String lookfor4=Constants.SCRAMBLED;
    public String found4=Constants.NOTFOUND;
    public String lookfor5=Constants.SCRAMBLED;
    public String found5=Constants.NOTFOUND;
    public File attachment=null;
    public List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    public HttpTask(OnHttpTaskCompleted listener){
        this.listener=listener;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
        // result is always null here, because doInBackground returns null on every path.
        listener.onTaskCompleted(result);
    }

    @Override
    protected HttpResponse doInBackground(HttpResponse... params) {
        if (Constants.DEBUG_HTTP) Constants.Log("http task started");
        try {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 5000;
            // Connecting times out after 5 seconds and a stalled read after 10; either throws and
            // is logged by the outer catch.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(url);

            String encoded = Base64.encodeToString((Constants.httpUsername+":"+Constants.httpPassword).getBytes("UTF-8"), Base64.NO_WRAP);
            httppost.addHeader("AUTHORIZATION", "Basic " + encoded);
            // The form is sent UTF-8 encoded.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // Blocks until the server replies or a timeout throws.
            HttpResponse response = httpclient.execute(httppost);
            String inputLine="";
            try {
                if (response != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    if (in != null) {
                        while ((inputLine = in.readLine()) != null) {
                            if (Constants.DEBUG_HTTP) Constants.Log("Http response: " + inputLine);
                            if (inputLine.contains(lookfor1)) {
                                // Drops as many leading characters as the marker has, e.g. marker
                                // "ID:" and line "ID:42" give "42"; a later matching line
                                // overwrites an earlier value.
                                found1 = inputLine.substring(lookfor1.length(), inputLine.length());
                            }
                            if (inputLine.contains(lookfor2)) {
                                found2 = inputLine.substring(lookfor2.length(), inputLine.length());
                            }
                            if (inputLine.contains(lookfor3)) {
                                found3 = inputLine.substring(lookfor3.length(), inputLine.length());
                            }
                            if (inputLine.contains(lookfor4)) {
                                found4 = inputLine.substring(lookfor4.length(), inputLine.length());
                            }
                            if (inputLine.contains(lookfor5)) {
                                found5 = inputLine.substring(lookfor5.length(), inputLine.length());
                            }

                        }
                    } else {
                        if (Constants.DEBUG_HTTP) Constants.Log("http task null response");
                    }
                } else {
                    if (Constants.DEBUG_HTTP) Constants.Log("http task error connecting to server!");
                }
            } catch (Exception e) {
                // Errors while reading are logged, and the found fields keep whatever was parsed
                // before the failure.
                Constants.Log("http task exception " + e.toString());
            }
            // Reached after reading has ended, including when a read error was caught and logged
            // above.
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            Constants.Log("HttpTask timeout "+e.toString());
        }

        return null;
    }
}
