/*
 * Shows a dialog for choosing who may reach an alias, sends the choice to the backend and, once
 * the backend confirms, stores it locally. The caller sets centralid and profile before show.
 * onStart fills the spinner and installs a positive-button handler that starts an HttpTask with
 * this fragment as its callback, so onTaskCompleted runs after the request. Both steps share
 * profile: the click stores the spinner position in it and the callback writes that same value to
 * the database. On success the aliases list held in Constants.alf is reloaded and the dialog
 * closes; on failure it stays open with a red status line.
 */
package com.talrivio.synchat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class EditAliasPrivacyFragment extends DialogFragment implements OnHttpTaskCompleted {
	
	public ArrayList<Map<String,String>> aliasesdata = new ArrayList<Map<String,String>>();
	/**
	 * Spinner position of the current mode, 0 or 1 from the two choices built in onStart; -1 until
	 * the caller sets it.
	 */
	public Integer profile = -1;
	public Long centralid = 0L;
 	HttpTask httpTask = null;
 	AlertDialog dialog;
	/**
	 * Lets the anonymous click listener pass the fragment, not the listener itself, to HttpTask as
	 * the completion callback.
	 */
	EditAliasPrivacyFragment self = this; 
	Boolean last_was_reclaim = false;

 	@SuppressLint("InflateParams")
	@Override
 	public void onTaskCompleted(HttpResponse response) {
        Constants.Log("http task edit alias profile completed");
 		// Reads the value HttpTask found for lookfor1 "user_ok"; a NOTFOUND result leaves the
 		// dialog open with the failure shown and the database untouched.
 		String user_ok = httpTask.found1;
 		
		if (Constants.DEBUG_HTTP) Constants.Log("user_ok = "+user_ok);
		if (user_ok.contentEquals(Constants.NOTFOUND)) {
			if (getDialog() != null) {
				TextView invalidId = (TextView) getDialog().findViewById(R.id.eap_check);
				invalidId.setText("Change failed!");
				invalidId.setBackgroundColor(Color.RED);
			}
			return;
		}
		if (Constants.DEBUG_HTTP) Constants.Log("Updating alias profile to "+profile);
		// Keeps the stored value non-negative; for example, -1 from a spinner with no selection is
		// stored as 0.
		if (profile < 0) profile = 0;
		SqlConnector db = new SqlConnector(Constants.ctx);
	 	db.open();
	 	db.updateAliasProfile(centralid,profile);
	 	db.close();
	 	// Reloads through the shared aliases fragment so the list shows the new mode; this relies
	 	// on Constants.alf having been set.
	 	Constants.alf.AliasesList_loadFromDB("");
		dismiss();
	}
 	
	public void onStart() {
    	super.onStart();
    	final Spinner spinProfile = (Spinner) getDialog().findViewById(R.id.spinProfile);
        final TextView invalidId = (TextView) getDialog().findViewById(R.id.eap_check);

    	((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonPositive));
    	((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonNegative));
    		
	    AlertDialog d = (AlertDialog) getDialog();
	    if(d != null) {
	    	
	        // Replaces the positive button's listener after the dialog is shown, so a click no
	        // longer closes the dialog; it closes only from onTaskCompleted on success.
	        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
	        positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	    			if (Constants.isInternetConnected(Constants.ctx)) {
		            	// The spinner index is the value sent and stored: 0 for "Anyone", 1 for
		            	// "My Contacts only".
		            	profile = spinProfile.getSelectedItemPosition();
		    			httpTask = new HttpTask(self);    			
		    			httpTask.nameValuePairs.add(new BasicNameValuePair("centralid",centralid.toString()));
		    			httpTask.nameValuePairs.add(new BasicNameValuePair("profile",profile.toString()));
		    			httpTask.url = Constants.BackendHost + "/synchat/updateprofile.php";
		    			invalidId.setText("Please wait...");
		    			invalidId.setBackgroundColor(Color.BLUE);
		    			invalidId.setVisibility(View.VISIBLE);
		    			// Names the reply field whose value onTaskCompleted checks for success.
		    			httpTask.lookfor1 = "user_ok";
		    			httpTask.execute();    	
	    			} else {
	    				// Without a connection nothing is sent and the dialog stays open; the
	    				// status keeps whatever background color it had.
	    				invalidId.setText("No internet connection!");
	    				invalidId.setVisibility(View.VISIBLE);
	    			}
	            }
	        });
	    }
	    // The order of these two entries fixes the meaning of profile values, so adding or
	    // reordering entries changes what is sent to the server.
	    List<String> data = new ArrayList<String>();
	    data.add("Anyone");
	    data.add("My Contacts only");
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),R.layout.spintextitem,data);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinProfile.setAdapter(dataAdapter);
	    // Preselects the mode passed in by the caller; the adapter is set first so the position
	    // exists.
	    spinProfile.setSelection(profile);
	}

	@SuppressLint("InflateParams") @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.editaliasprofile, null))
               .setPositiveButton(R.string.eap_change, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
	    	  	      // replaced in onStart so the dialog stays open
                   }
               })
               .setNegativeButton(R.string.eaf_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   	// Cancel clears the main activity's picture-attached flag.
                   	Constants.mainActivity.userpicattached = false;
                   }
               });

        // Create the AlertDialog object and return it
        dialog = builder.create();
       
        return dialog;
    }

}
