/*
 * Adds a contact by name: the typed name is checked against the backend, and a confirmed contact
 * is saved locally under the alias picked in the spinner. onStart loads the alias spinner from the
 * database and installs a positive-button handler that starts an HttpTask with this fragment as
 * callback. onTaskCompleted then reads four reply values, rejects the contact if a required one is
 * empty or NOTFOUND, and otherwise writes through SqlConnector and inserts the row into
 * contactsdata shown in listContacts. aliasname is set at click time and read by the callback.
 * After each accepted reply it also calls Constants.receiveMessages.
 */
package com.talrivio.synchat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class EditContactFragment extends DialogFragment implements OnHttpTaskCompleted {
	
	/**
	 * Supplied by the caller; ContactsList_addItem sets a new adapter on it, so it has to be
	 * non-null before a contact is added.
	 */
	public ListView listContacts = null;
	private CountDownTimer tmr = null;
	public Boolean tmrrunning = false;
	private List<String> aliasspindata = new ArrayList<String>();
	/**
	 * Kept sorted by name; ContactsList_addItem inserts into this list object in place, so a list
	 * the caller assigned here is changed too.
	 */
	public ArrayList<Map<String,String>> contactsdata = new ArrayList<Map<String,String>>();
	public EditText editId;
	public Spinner spinAlias;	 	
 	HttpTask httpTask;
  	EditContactFragment self = this; 	
  	/**
  	 * Alias chosen when Add was clicked; the callback pairs the new contact with it.
  	 */
  	String aliasname = ""; 	
  	
	@SuppressLint("InflateParams") @Override
	public void onTaskCompleted(HttpResponse response) {
        if (Constants.DEBUG_HTTP) Constants.Log("http task edit contact completed");
 		String userok = httpTask.found1;
 		String gcmregid = httpTask.found2;
 		String centralid = httpTask.found3;
 		String profile = httpTask.found4;
 		
		if (Constants.DEBUG_HTTP) {
			Constants.Log("userok="+httpTask.found1);
			Constants.Log("gcmregid="+httpTask.found2);
			Constants.Log("centralid="+httpTask.found3);
			Constants.Log("aliasname="+aliasname);					
			Constants.Log("profile="+profile);
		}
 		// An empty reply value is treated like a missing one, so each check below only has to test
 		// NOTFOUND.
 		if (userok.contentEquals("")) userok = Constants.NOTFOUND;
 		if (gcmregid.contentEquals("")) gcmregid = Constants.NOTFOUND;
 		if (centralid.contentEquals("")) centralid = Constants.NOTFOUND;
 		// An empty profile marks the whole reply as failed by resetting userok, not profile.
 		if (profile.contentEquals("")) userok = Constants.NOTFOUND;
		// matches treats NOTFOUND as a regular expression and needs the whole string to match it.
		if (userok.matches(Constants.NOTFOUND) || centralid.matches(Constants.NOTFOUND) || gcmregid.matches(Constants.NOTFOUND)) {
			if (getDialog() != null) {
		        final TextView invalidId = (TextView) getDialog().findViewById(R.id.ecd_check);
				invalidId.setText("No such contact!");
				invalidId.setBackgroundColor(Color.RED);
				invalidId.setVisibility(View.VISIBLE);
			} else {
				// With no dialog there is nowhere to show the error, so the fragment is just
				// dismissed.
				dismiss();
			}
		} else {
			if (Constants.DEBUG_HTTP) Constants.Log("Adding contact... ");			
			SqlConnector db = new SqlConnector(Constants.ctx);
		 	db.open();
		 	// Only a profile of exactly "0" adds this extra message row before the contact itself;
		 	// other profiles skip it.
		 	if (profile.matches("0")) {
		 		if (Constants.DEBUG_DB) Constants.Log("Add download contact record to db.");
		 		db.addMessage("", "", "", centralid, "", "0", 92, 0, "", 0);
		 	}
		 	db.close();	
			Boolean existing = false;
		 	db.open();
		 	// Looks up whether this contact is already linked to the chosen alias; checkCAPair
		 	// above zero means the pair exists, and then nothing new is added.
		 	Integer contact_id = db.getIdFromName(userok, aliasname), alias_id = db.getIdFromAlias(aliasname);
		 	Integer result = db.checkCAPair(contact_id, alias_id);
		 	if (result > 0) existing = true;
		 	db.close();
		 	// A new contact is saved, added to the visible list and the dialog is closed; for an
		 	// existing pair the dialog stays open.
		 	if (!existing) {
			 	db.open();
			 	Integer new_id = db.addContact(userok,"",aliasname,gcmregid,centralid,profile);
			 	db.close();
				ContactsList_addItem(new_id,userok,"",aliasname);
	    		dismiss();
		 	}
		 	// Runs in both cases; for an existing pair it replaces the typed text with the name
		 	// the server returned and hides the status line.
		 	if (getDialog() != null) {
		        final TextView invalidId = (TextView) getDialog().findViewById(R.id.ecd_check);
		        final EditText editId = (EditText) getDialog().findViewById(R.id.ecd_id);
				editId.setText(userok);
		        invalidId.setVisibility(View.GONE);
			}
		 	// Called after every accepted reply, whether the contact was new or not.
		 	Constants.receiveMessages(Constants.ctx);	 			
		}
	}		

	public void onStart() {
    	super.onStart();
    	((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonPositive));
    	((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonNegative));
        spinAlias = (Spinner) getDialog().findViewById(R.id.spinAlias);       	    	
		editId = (EditText) getDialog().findViewById(R.id.ecd_id);
        final TextView invalidId = (TextView) getDialog().findViewById(R.id.ecd_check);
        // The listeners below use this local reference, which finds the same view as the field
        // assigned above.
        final EditText editId = (EditText) getDialog().findViewById(R.id.ecd_id);
    	AlertDialog d = (AlertDialog) getDialog();
	    if(d != null) {
		    // Any edit hides a shown status message, so an old error does not stay under new
		    // input.
		    editId.addTextChangedListener( new TextWatcher() {
		        public void afterTextChanged(Editable s) {
		        	if (invalidId.getVisibility() == View.VISIBLE) invalidId.setVisibility(View.GONE);
		        }
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		        public void onTextChanged(CharSequence s, int start, int before, int count) {}
		    });
	        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
	        positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {		
	    			if (Constants.isInternetConnected(Constants.ctx)) {
		    			httpTask = new HttpTask(self);
		    			// The name goes through Constants.stdName before sending, so the server
		    			// sees the standardized form rather than the raw text.
		    			httpTask.nameValuePairs.add(new BasicNameValuePair("name", Constants.stdName(editId.getText().toString())));
		    			httpTask.url = Constants.BackendHost + "/synchat/check_contact.php";
		    			httpTask.lookfor1 = "contact_ok";
		    			httpTask.lookfor2 = "gcmregid";
		    			httpTask.lookfor3 = "centralid";
		    			httpTask.lookfor4 = "profile";
		    			// Without a selected alias the request is not sent and no message appears;
		    			// the alias is read now, not when the reply comes.
		    			if (spinAlias != null && spinAlias.getSelectedItem() != null) {
		    				aliasname = spinAlias.getSelectedItem().toString();
		    				invalidId.setText("Please wait...");
		    				invalidId.setBackgroundColor(Color.BLUE);
		    				invalidId.setVisibility(View.VISIBLE);
		    				httpTask.execute();				    			
		    			}
					} else {
						invalidId.setBackgroundColor(Color.RED);
						invalidId.setText("No internet connection!");
						invalidId.setVisibility(View.VISIBLE);				
					}
	            }
	        });
	    }
	    // Runs on every start after the listener setup, so aliases added in the meantime appear in
	    // the spinner.
	    AliasesSpin_loadFromDB();
	}	

    public void AliasesSpin_loadFromDB() {
	 	SqlConnector db = new SqlConnector(Constants.ctx);    			
	 	db.open();
	 	aliasspindata = db.getAllAliasesSpin();
	 	db.close();
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),R.layout.spintextitem,aliasspindata);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinAlias.setAdapter(dataAdapter);
	}
	
	@SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
 		// Opening this dialog clears the main activity's picture-attached flag.
 		Constants.mainActivity.userpicattached = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.editcontact, null))
        .setPositiveButton(R.string.ecf_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
	    	  	// replaced in onStart so the dialog stays open
            }
        })
        .setNegativeButton(R.string.eaf_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

	public void ContactsList_addItem(Integer id, String name, String details, String alias) {
		Map<String,String> datum = new HashMap<String,String>(3);
		datum.put("type","contact");
		datum.put("id",Integer.toString(id));
		datum.put("name",name);					
		datum.put("details",details);
		datum.put("alias",alias);
		// insert before the first entry with a greater name, or append
		Integer pos=-1;
		// Worked example: names "amy", "cal" and new "bob" give pos 1 and the order amy, bob, cal;
		// only the first greater name sets pos. String.compareTo is case-sensitive, so "Zed" sorts
		// before "amy".
		for (int i=0;i<contactsdata.size();i++) {
			if (pos==-1) if (contactsdata.get(i).get("name").compareTo(name)>0) pos = i;
		}
		if (pos==-1) contactsdata.add(datum);
		else contactsdata.add(pos,datum);
		
		// A fresh adapter over the whole list is set on each insert.
		ListAdapterContacts adapter = 
				new ListAdapterContacts(Constants.ctx,
						contactsdata,
						R.layout.contactlist,
						new String[] { "from", "message", } ,
						new int[] { R.id.secondLine, R.id.firstLine} );
		listContacts.setAdapter(adapter);
	}

	public File appendAttachmentsPath(String filename) {
		// Directory under external storage named after the app's package; mkdir creates only this
		// last level and its result is not checked.
		final File path = new File(Environment.getExternalStorageDirectory(), getActivity().getPackageName());
		// Make sure the path directory exists.
		if(!path.exists()) {
			// Make it, if it doesn't exist
			path.mkdir();
		}
		return new File(path, filename);
	}

	
}
