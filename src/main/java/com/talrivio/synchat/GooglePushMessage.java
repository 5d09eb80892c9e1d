/*
 * Registers the device with Google Cloud Messaging and keeps the registration id in shared
 * preferences, keyed together with the app's version code. onCreate checks for Play Services and
 * then reads the stored id through getRegistrationId. A usable id is published to Constants.REGID
 * and saved through SqlConnector the first time; otherwise registerInBackground loops on a worker
 * thread until registration succeeds. It then stores the id with storeRegistrationId and announces
 * it with a local broadcast.
 */
package com.talrivio.synchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GooglePushMessage extends ActionBarActivity {
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Used as the SharedPreferences key under which the version code is saved next to the id, not
	 * as a version value itself.
	 */
	private final static String PROPERTY_APP_VERSION = "200";
	public static final String PROPERTY_REG_ID = "registration_id";

	GoogleCloudMessaging gcm;
	Context context;
	/**
	 * onCreate overwrites this with the stored id, or with "" when Play Services are missing; the
	 * background task fills it in later when registration is needed.
	 */
	String regid="EMPTY";
	AtomicInteger msgId = new AtomicInteger();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set first because registerInBackground's broadcast, and other code reading
        // Constants.ctx, need the application context.
        Constants.ctx=getApplicationContext();
        
		DisplayMetrics metrics = getApplication().getResources().getDisplayMetrics();
        // List rows get 90% of the screen width, e.g. a 1080-pixel-wide screen gives 972.
        Constants.LIST_WIDTH = (int) (metrics.widthPixels*0.9);
		if (Constants.DEBUG_ACTIVITY) Constants.Log("LIST_WIDTH = " + Constants.LIST_WIDTH);
        
        
        context = getApplicationContext();

        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        
        if (checkPlayServices()) {
            // gcm must be assigned before getRegistrationId runs, because that method's
            // version-mismatch path calls gcm.unregister().
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            // Empty means no id is stored or it belongs to an older app version, so a fresh
            // registration is started instead.
            if (!regid.isEmpty()) {
            	Constants.REGID=regid;
            	// verify if regid has changed
            	if (Constants.settingsREGID.trim().length()==0) // empty settings regid -> first time saving regid
            	{
            		// The SqlConnector is opened, used and closed within this block.
            		SqlConnector db = new SqlConnector(context);
                	db.open();
                	db.saveRegid();
                	db.close();
            	} else if (!Constants.settingsREGID.matches(Constants.REGID)) {
	        		// only logged, nothing else is done here
                	Log.e("SYNchat","REGID CHANGED");
	        	}
            } else{
            	// Returns at once; regid and Constants.REGID are only set later, on the worker
            	// thread.
            	registerInBackground();
            	if (Constants.DEBUG_GCM) Constants.Log("Registering in background.");
            }
        } else {
            if (Constants.DEBUG_GCM) Constants.Log("No Play Services.");
            regid="";
        }
    }
	
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // Rechecked on each resume, so returning from the Play Services error dialog is evaluated
		 // again; the result is not used here.
		 checkPlayServices();
	 }

	 public boolean checkPlayServices() {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	
        // Any code other than SUCCESS returns false: a recoverable error shows the resolution
        // dialog, any other error closes the activity.
        if (resultCode !=  ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    public String getRegid(){
    	return regid;
    }

    private SharedPreferences getGCMPreferences(Context c) {
        // One fixed preferences file, named after MainActivity's simple class name, serves both
        // reading and storing the id.
        return getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context c) {
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // The version code stored with the id; an app update changes it, and getRegistrationId
            // then treats the stored id as stale.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	// should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Returns "" when no id is stored or when it was stored under a different app version code; in
     * the second case it also unregisters. onCreate then starts a new registration.
     */
    private String getRegistrationId(Context c) {
        final SharedPreferences prefs = getGCMPreferences(c);
        
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            if (Constants.DEBUG_GCM) Constants.Log("Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(c);
        if (registeredVersion != currentVersion) {
            try {
				gcm.unregister();
			} catch (IOException e) {
				Constants.Log("Unregistering error " + e.toString());
			}
        	if (Constants.DEBUG_GCM) Constants.Log("App version changed.");
        	return "";
        }
        return registrationId;
    }
    
    public void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
    	if (Constants.DEBUG_GCM) Constants.Log("Saving regId on app version "+appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the id and its version code are saved together before
        // the method returns.
        editor.commit();
    }
    
    public void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
			@Override
    		protected String doInBackground(Void... params) {
                String msg = "";
                regid="";
                // retry until a registration id is obtained
                while (regid.matches("")) {
                    try {
                        if (gcm == null) gcm = GoogleCloudMessaging.getInstance(context);
                        
                        // Blocking network call, allowed here because doInBackground runs off the
                        // UI thread.
                        regid = gcm.register(Constants.SenderID);
                        
                    	// make regID available for all listeners in the app
                    	Constants.REGID=regid;
                        
                        msg = "Device registered, registration ID=" + regid;

                        // persist the regID - no need to register again.
                        storeRegistrationId(context, regid);
                        
                        if (Constants.DEBUG_GCM) Constants.Log("Registration OK.");
                    } catch (IOException ex) {
                    	regid="";
                    }
                }
            	// Sent only after the loop has ended, so listeners can read the new id from
            	// Constants.REGID.
            	Intent broadcast = new Intent("SYNchat_registration");
	            LocalBroadcastManager.getInstance(Constants.ctx).sendBroadcast(broadcast);
                return msg;
            }
        }.execute(null, null, null);
    }
}
