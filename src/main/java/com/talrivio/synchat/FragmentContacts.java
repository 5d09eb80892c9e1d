/*
 * Shows the contacts held in the SqlConnector database as a list, and lets the user open a chat,
 * set a display name or delete a contact. onCreateView finds the views and calls
 * ContactsList_loadFromDB, which replaces contactsdata with a fresh query result and builds a new
 * adapter over it. Because of that, list positions index contactsdata directly in the click and
 * context-menu handlers. A tap copies the row's name, alias and details into Constants and hands
 * the screen over to Constants.chf. A local broadcast receiver, created in onCreate, kept in a
 * static Constants field and unregistered in onDestroy, reloads the list on
 * "SYNchat_updatecontactpics".
 */
package com.talrivio.synchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentContacts extends Fragment implements View.OnClickListener{

	public ListView listContacts;
	private List<Map<String,String>> data = new ArrayList<Map<String,String>>();
	/**
	 * Rows as returned by getAllContacts, each a map read here by the keys "id", "name", "alias"
	 * and "details"; every reload replaces the whole list rather than editing it.
	 */
	private ArrayList<Map<String,String>> contactsdata = new ArrayList<Map<String,String>>();
	public Spinner spinAlias;
	private List<String> aliasspindata = new ArrayList<String>();
	public EditText editAddContact;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
	    
	    if (Constants.DEBUG_ACTIVITY)
	    {
			Constants.Log("Creating CONTACTS fragment");	    	
			if (Constants.cof==this) Constants.Log("SAME CONTACTS"); else Constants.Log("DIFFERENT CONTACTS");
	    }	    
	    // Registered here rather than in onCreateView, so the receiver can exist before
	    // listContacts does; the null check inside the receiver covers that gap.
	    registerBroadcastReceivers();	

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
    	
    	View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

	    listContacts=(ListView)rootView.findViewById(R.id.listContacts);
	    spinAlias=(Spinner)rootView.findViewById(R.id.spinAlias);
	    
	    // Click positions map straight to contactsdata because the adapter is built from that same
	    // list.
	    listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    //The item that was clicked
			Map<String,String> datum = contactsdata.get(position);

			Constants.CURRENT_CHATS_VIEW="chat";
			Constants.CURRENT_PARTNER=datum.get("name");

			// matches("") is true only for an empty string, so a contact without details shows its
			// name as the chat details.
			if (datum.get("details").matches(""))
				Constants.CURRENT_DETAILS=datum.get("name"); else Constants.CURRENT_DETAILS=datum.get("details");
			
			Constants.CURRENT_ALIAS=datum.get("alias");
			
			// The swap only happens while Constants.cof is added: it is removed and Constants.chf
			// is added into main_content, in two separate committed transactions.
			if (Constants.cof!=null)
			if (Constants.cof.isAdded())
			{
				Constants.mainActivity.getSupportFragmentManager()
	                  .beginTransaction()
	                  .remove(Constants.cof)
	                  .commit();
		    	Constants.mainActivity.getSupportFragmentManager()
	                    .beginTransaction()
	                    .add(R.id.main_content, Constants.chf)
	                    .commit();			
			}
			
			// The drawer selection runs on every tap, whether or not the fragment swap above took
			// place.
			Constants.mainActivity.onNavigationDrawerItemSelected(1);			
		  }
		});
	    
	    // Must run after listContacts is assigned, since ContactsList_loadFromDB calls setSelector
	    // and setAdapter on it.
	    ContactsList_loadFromDB("");
        // Long presses on the list now reach onCreateContextMenu below.
        registerForContextMenu(listContacts);
	    return rootView;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every options item to be handled elsewhere.
        return false;
    }  

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item ids 0 and 1 added here are the ids onContextItemSelected branches on; the
        // header shows the pressed row's name.
        if (v.getId() == R.id.listContacts) {
           AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
          menu.setHeaderTitle(contactsdata.get(info.position).get("name"));
          menu.add(0, 0, 0, "Set Display Name");
          menu.add(0, 1, 1, "Delete Contact");
          
        }
      }
    
    /**
     * Opens EditContactFragment as a dialog, handing it the list view and the contactsdata list
     * current at this moment.
     */
    public void AddContact()
    {   	
    	FragmentManager fm = getFragmentManager(); 
    	EditContactFragment editContactFragment = new EditContactFragment();
    	editContactFragment.listContacts=listContacts;
    	editContactFragment.contactsdata=contactsdata;
    	editContactFragment.show(fm, "Add Contact");
    	
    }
    
    /**
     * Passes contact to getAllContacts through a new SqlConnector opened and closed around the
     * call, then installs a new ListAdapterContacts over the result; listContacts must already
     * exist.
     */
    public void ContactsList_loadFromDB(String contact)
    {
    	if (contactsdata==null) contactsdata = new ArrayList<Map<String,String>>();

    	SqlConnector db = new SqlConnector(Constants.ctx);

        db.open();
        contactsdata=db.getAllContacts(contact);
        db.close();

        if (Constants.DEBUG_LISTS) 
        {
        	if (contactsdata==null) Constants.Log("contactsdata=null");
        	if (listContacts==null) Constants.Log("listContacts=null");
        }
        	
        listContacts.setSelector(R.drawable.abc_list_selector_holo_dark);    
        // The "from" and "message" keys are bound to secondLine and firstLine in that order; how
        // rows are filled beyond that is up to ListAdapterContacts.
        ListAdapterContacts adapter = new ListAdapterContacts(
        		Constants.ctx, contactsdata,
                R.layout.contactlist, new String[] { "from", "message" },
                new int[] { R.id.secondLine, R.id.firstLine });
        if (Constants.DEBUG_LISTS) if (adapter==null) Constants.Log("adapter=null");
        listContacts.setAdapter(adapter);        
    }
    
	@Override
	public void onClick(View v) {
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // Both branches read the pressed row through info.position, which indexes contactsdata as
      // loaded when the menu opened.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      if (item.getItemId()==0)
        {
    	  	Map<String,String> datum = contactsdata.get(info.position);


    	  	SqlConnector db = new SqlConnector(Constants.ctx);    	    	
    	  	db.open();
    	  	
    	    // The stored details are read once, here, and handed to the dialog through its details
    	    // field together with the contact id.
    	    String details = db.getContactDetails(datum.get("id"));
    	    
    	    db.close();
        	
    	    Toast.makeText(Constants.ctx, "Display a Custom Name instead of Alias for this Contact. Can be reversed at anytime.", Toast.LENGTH_LONG).show();
    	  	FragmentManager fm = getFragmentManager();
        	EditContactDetailsFragment editContactDetailsFragment = new EditContactDetailsFragment();
        	
        	editContactDetailsFragment.contactsid=datum.get("id");
        	editContactDetailsFragment.details=details;
        	
        	editContactDetailsFragment.show(fm, "Change Display Name");
        }
      
      if (item.getItemId()==1)
        {
    		// The contact is taken when the menu item is chosen, so a reload before Yes is pressed
    		// cannot select a different one.
    		final Map<String,String> datum = contactsdata.get(info.position);
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    {                    	
                		SqlConnector db = new SqlConnector(Constants.ctx);
        				db.open();
        				
        				Constants.deleteChat=false;
        				db.deleteContact(Integer.valueOf(datum.get("id")));
        				db.close();
        				
        				// Reloading after the delete rebuilds the adapter, so positions line up
        				// with contactsdata again.
        				ContactsList_loadFromDB("");
        				
                    }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Delete Contact?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
        } 
      
      // true is returned for every item, which marks the selection as handled.
      return true;
    }

    
    @Override
    public void onResume() {
	    if (Constants.DEBUG_ACTIVITY)
	    {
			Constants.Log("OnResume CONTACTS fragment");    	
	    }	 
	    
	    super.onResume();
    }
    
    @Override
    public void onPause() {
	    if (Constants.DEBUG_ACTIVITY)
	    {
			Constants.Log("OnPause CONTACTS fragment");    	
	    }	 
	    
	    super.onPause();
    }
    
    @Override
    public void onDestroy() {
	    // Pairs with the registration in onCreate, so the receiver stops calling into this
	    // fragment once it is destroyed.
	    unregisterBroadcastReceivers();
	    super.onDestroy();
    }
    
    private void unregisterBroadcastReceivers() {
    	if (Constants.DEBUG_ACTIVITY) Constants.Log("Unegistering broadcast receivers CONTACTS...");
		LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_listUpdateContactPics);
    }
    
    private void registerBroadcastReceivers() {
    	if (Constants.DEBUG_ACTIVITY) Constants.Log("Registering broadcast receivers CONTACTS...");
    	
        // The receiver lives in a static field, so one left by an earlier instance of this
        // fragment is removed before it is replaced; otherwise both would reload lists on each
        // broadcast.
        if (Constants.Receiver_listUpdateContactPics!=null)
    	{
    		LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_listUpdateContactPics);
    		if (Constants.DEBUG_ACTIVITY) Constants.Log("Receiver_listUpdateContactPics already existing. Unregistering.");
    	}
    
    	Constants.Receiver_listUpdateContactPics = new BroadcastReceiver() {			
 			@Override
 			public void onReceive(Context context, Intent intent) {
 				if (Constants.DEBUG_ACTIVITY) Constants.Log("updating contact pics");
 				
 				// Broadcasts can arrive between onCreate and onCreateView, while listContacts is
 				// still null.
 				if (listContacts!=null)
 					ContactsList_loadFromDB("");
 			}
 		};

 		// With no context the new receiver is stored but not registered, so no broadcast reloads
 		// the list for this instance.
 		if (Constants.ctx==null)
 		{
 			if (Constants.DEBUG_ACTIVITY) Constants.Log( "NULL CONTEXT CONTACTS!!!");
 		}
 		else
 		{
 			LocalBroadcastManager.getInstance(Constants.ctx).registerReceiver(Constants.Receiver_listUpdateContactPics,
 															  new IntentFilter("SYNchat_updatecontactpics"));			
 		}
    }
    
 
}
