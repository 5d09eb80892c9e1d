/*
 * Stores a chat app's aliases, contacts, messages, settings and pending-send markers in one SQLite
 * database and turns them into the maps that list screens read. Every query method works through
 * the shared db field, so open() must run before any of them. Contacts point at an alias through
 * alias_id, and messages point at both a contact and an alias. Deleting an alias or contact
 * therefore walks down through these rows and removes the matching picture and attachment files
 * from disk. Names and message text are stored with single quotes doubled by sqlPrep and are
 * restored with sqlUnPrep on the way out. Settings live in one row that is copied to and from
 * static fields in Constants.
 */
package com.talrivio.synchat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SqlConnector extends SQLiteOpenHelper {
	/**
	 * The methods below read time at cursor index 4, message at 5, netmesid at 6, mtype at 7,
	 * status at 8 and progress at 11, which is this table's column order.
	 */
	private static final String CREATE_MESSAGES =
		"CREATE TABLE messages(id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, direction TEXT, attachment TEXT, time DATETIME, message TEXT, netmesid TEXT, mtype INTEGER, status INTEGER, alias_id INTEGER, read INTEGER, progress INTEGER, inetpath TEXT, retry INTEGER)";
	/**
	 * The methods below read name at cursor index 1, details at 2, alias_id at 3, regid at 4 and
	 * centralid at 5 of Constants.contacts_allColumns, so those indices, not this column list,
	 * decide what each read returns.
	 */
	private static final String CREATE_CONTACTS =
		"CREATE TABLE contacts(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, picture TEXT, details TEXT, alias_id INTEGER, regid TEXT, centralid INTEGER, profile INTEGER)";
	/**
	 * Reads use cursor index 1 for name, 2 for details, 3 for the value getAllAliases returns as
	 * centralid and 4 for profile, all taken from Constants.aliases_allColumns.
	 */
	private static final String CREATE_ALIASES = 
		"CREATE TABLE aliases(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, picture TEXT, details TEXT, centralid INTEGER, profile INTEGER)";
	/**
	 * Only one row is expected here; readSettings reads cursor indices 0, 1, 2 and 5 into
	 * AutoPlayAudio, MuteAlerts, settingsREGID and HidePictures.
	 */
	private static final String CREATE_SETTINGS = 
		"CREATE TABLE setting(id INTEGER PRIMARY KEY AUTOINCREMENT, autoplayaudio INTEGER, mutealerts INTEGER, regid TEXT, settings4 TEXT, settings5 TEXT, settings6 INTEGER, settings7 INTEGER, settings8 INTEGER, settings9 INTEGER, settings10 INTEGER, settings11 INTEGER, settings12 INTEGER, settings13 INTEGER, settings14 INTEGER, settings15 INTEGER, settings16 INTEGER, settings17 INTEGER, settings18 INTEGER)";
	/**
	 * addToPending keeps at most one row per contact_id, holding the latest message id given for
	 * that contact.
	 */
	private static final String CREATE_PENDING = 
		"CREATE TABLE pending(id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER, contact_id INTEGER)";
	private static final String DATABASE_NAME = "synchat.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
	 * every stored row.
	 */
	private static final int DATABASE_VERSION = 82;
	
	public SqlConnector(Context context) {
		super(context, DATABASE_NAME,null, DATABASE_VERSION);
	}
	
	/**
	 * Runs when the database file is first created, and again from onUpgrade, creating all five
	 * tables empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//aliases
		db.execSQL(CREATE_ALIASES);
		//messages
		db.execSQL(CREATE_MESSAGES);
		//contacts
		db.execSQL(CREATE_CONTACTS);
		//settings
		db.execSQL(CREATE_SETTINGS);
		//pending messages
		db.execSQL(CREATE_PENDING);
	}

	/**
	 * Any version change, in either direction that reaches this method, throws away all aliases,
	 * contacts, messages, settings and pending rows rather than migrating them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate never creates a table named me, so this drop only matters for databases that
		// already contain one.
		db.execSQL("DROP TABLE IF EXISTS me");
		//contacts
		db.execSQL("DROP TABLE IF EXISTS contacts");
		//aliases
		db.execSQL("DROP TABLE IF EXISTS aliases");
		//messages
		db.execSQL("DROP TABLE IF EXISTS messages");
		//settings
		db.execSQL("DROP TABLE IF EXISTS setting");
		//pending
		db.execSQL("DROP TABLE IF EXISTS pending");
		// Recreating the tables leaves setting empty; readSettings inserts the default row on its
		// next run.
		onCreate(db);
	}	
	
	/**
	 * Null until open() or isTableExists(name, true) assigns it; every other method uses it
	 * without a null check, so calling one first throws NullPointerException.
	 */
	public SQLiteDatabase db;
	/**
	 * getWritableDatabase creates or upgrades the file on first use, so onCreate or onUpgrade may
	 * run inside this call.
	 */
	public void open() throws SQLException { db = this.getWritableDatabase(); }
	/**
	 * Closes only the handle held in db; the field keeps the closed reference until open()
	 * replaces it.
	 */
	@Override
	public void close() throws SQLException { db.close(); }
	/**
	 * Reports whether sqlite_master lists a table of that name. With openDb false it uses db as it
	 * is, so the caller must have opened it already.
	 */
	public boolean isTableExists(String tableName, boolean openDb) {
	    if(openDb) {
	        if(db == null || !db.isOpen()) {
	            db = getReadableDatabase();
	        }

	        // A writable handle is closed and replaced by one from getReadableDatabase, so db is
	        // reassigned here even when it was already open.
	        if(!db.isReadOnly()) {
	            db.close();
	            db = getReadableDatabase();
	        }
	    }

	    // The name is bound as a parameter, and any row at all means the table exists; DISTINCT
	    // only keeps the count small.
	    Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
	    if(cursor!=null) {
	        if(cursor.getCount()>0) {
	        	cursor.close();
	            return true;
	        }
	        cursor.close();
	    }
	    return false;
	}	
	/**
	 * Must run after open(). It creates the setting and pending tables when they are absent, makes
	 * sure a settings row exists and copies its values into Constants.
	 */
	public void readSettings() {
		// Both checks pass openDb false so they use the handle from open() and do not swap it for
		// a read-only one.
		if (!isTableExists("setting", false)) {
			if (Constants.DEBUG_DB) Constants.Log("Settings db don't exist. Creating...");
			db.execSQL(CREATE_SETTINGS);
		}
		if (!isTableExists("pending", false)) {
			if (Constants.DEBUG_DB) Constants.Log("Pending db don't exist. Creating...");
			db.execSQL(CREATE_PENDING);
		}
		// An empty selection matches every row; only the first row is read below.
		Cursor cursor = db.query("setting", Constants.settings_allColumns, "", null, null, null, null);
		// A fresh table gets one default row: audio autoplay on, alerts not muted and settings6
		// (the HidePictures flag) off.
		if (cursor.getCount()==0) {
			if (Constants.DEBUG_DB) Constants.Log("Empty settings database. Defaulting...");
			ContentValues values = new ContentValues();
			values.put("autoplayaudio", "1");
			values.put("mutealerts", "0");
			values.put("settings6", "0");
			db.insert("setting", null, values);
			// The cursor was opened before the insert, so it is refreshed to see the new row
			// before the count is checked again.
			cursor.requery();
		}
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			// Any nonzero stored value counts as true, so 1, 2 or -1 all switch the flag on.
			if (cursor.getInt(0)==0) Constants.AutoPlayAudio = false; else Constants.AutoPlayAudio=true;
			if (cursor.getInt(1)==0) Constants.MuteAlerts = false; else Constants.MuteAlerts=true;
			// A null regid column leaves Constants.settingsREGID as it was instead of clearing it.
			if (cursor.getString(2) != null) {
				Constants.settingsREGID = cursor.getString(2);
				if (Constants.DEBUG_GCM) 
					Constants.Log("settingsREGID["+Constants.settingsREGID+"] REGID["+Constants.REGID+"]");
			}
			// Index 5 is read as HidePictures, the flag that saveSettings writes to the settings6
			// column.
			if (cursor.getInt(5)==0) Constants.HidePictures = false; else Constants.HidePictures=true;
		}
		cursor.close();
	}
	/**
	 * Writes the three flags as 1 or 0 into every settings row. If readSettings has not yet
	 * created the row, the update matches nothing and nothing is saved.
	 */
	public void saveSettings() {
		ContentValues values = new ContentValues();
		if (Constants.AutoPlayAudio) values.put("autoplayaudio", 1); else values.put("autoplayaudio", 0);
		if (Constants.MuteAlerts) values.put("mutealerts", 1); else values.put("mutealerts", 0);
		if (Constants.HidePictures) values.put("settings6", 1); else values.put("settings6", 0);
		db.update("setting", values, "", null);
	};
	/**
	 * Constants.settingsREGID takes the new value in memory even when the update matches no row.
	 */
	public void saveRegid() {
		ContentValues values = new ContentValues();
		values.put("regid", Constants.REGID); Constants.settingsREGID = Constants.REGID;
		db.update("setting", values, "", null);
	}
	/**
	 * Returns the id of the first alias whose stored name equals the prepped name, or -1 when
	 * there is none; for example, "o'neil" is looked up as "o''neil", the form addAlias stores.
	 */
	public Integer getIdFromAlias(String name) {
		String s = sqlPrep(name);
		Cursor cursor = db.query("aliases", Constants.aliases_allColumns, "name = ?", new String[] { s }, null, null, null);
		Integer r = (-1);
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getInt(0);
		}
		if ((r==(-1))&&(Constants.DEBUG_DB)) Constants.Log("BAD ALIAS - getIdFromAlias " + s);
		cursor.close();
		return r;
	}
	/**
	 * Returns the cursor's index 3 value for the alias name, or an empty string when the name is
	 * unknown.
	 */
	public String getCentralIdFromAlias(String name) {
		String s = sqlPrep(name);
		Cursor cursor = db.query("aliases", Constants.aliases_allColumns, "name = ?", new String[] { s }, null, null, null);
		String r ="";
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getString(3);
		}
		if ((r.matches(""))&&(Constants.DEBUG_DB)) Constants.Log("BAD ALIAS - getCentralIdFromAlias " + s);
		cursor.close();
		return r;
	}
	/**
	 * Returns the restored alias name for an id, or an empty string when no alias has that id;
	 * getAllContacts relies on that empty result to spot contacts whose alias is gone.
	 */
	public String getAliasFromId(Integer id) {
		Cursor cursor = db.query("aliases", Constants.aliases_allColumns, "id = " + Integer.toString(id), null, null, null, null);
		String r = "";
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getString(1);
		}
		if ((r.contentEquals(""))&&(Constants.DEBUG_DB)) Constants.Log("BAD ALIAS ID 0 getAliasFromId " + Integer.toString(id));
		cursor.close();
	  return sqlUnPrep(r);
	}
	/**
	 * Returns the profile column for the alias id, or 0 when the id is unknown; Cursor.getInt also
	 * yields 0 for a NULL column.
	 */
	public Integer getAliasProfileFromId(Integer id) {
		Cursor cursor = db.query("aliases", Constants.aliases_allColumns, "id = " + Integer.toString(id), null, null, null, null);
		Integer r = 0;
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getInt(4);
		}
		if (r==null) r=0;
		cursor.close();
		return r;		
	}	
	/**
	 * Changes the profile of every alias with this centralid, not only the first one found.
	 */
	public void updateAliasProfile(Long centralid, Integer profile) {
		ContentValues values = new ContentValues();
		values.put("profile", profile);
		db.update("aliases", values, "centralid = " + centralid.toString(), null);	
	}
	/**
	 * The value is written into the details column of every alias with this centralid.
	 */
	public void updateAliasPassword(Long centralid, String password) {
		ContentValues values = new ContentValues();
		values.put("details", password);
		db.update("aliases", values, "centralid = " + centralid.toString(), null);	
	}	
	/**
	 * Replaces any alias with the same trimmed name and returns the id of the new row. Because the
	 * row is deleted and inserted again, the alias gets a new id, and contacts still holding the
	 * old alias_id no longer match it.
	 */
	public Integer addAlias(String name, String details, String centralId, Integer profile) {
		if (Constants.DEBUG_DB) Constants.Log("addAlias(" + name+",***,"+centralId+")");
		ContentValues values = new ContentValues();
		// The existence check and the delete both use the trimmed name, so "  bob " replaces an
		// existing "bob".
		if (getIdFromAlias(name.trim())>=0) db.delete("aliases", "name = ?", new String[] { sqlPrep(name.trim()) });
		values.put("name", sqlPrep(name.trim()));
		values.put("details", details);
		values.put("centralid", centralId);
		values.put("profile", profile);
		// The new row is read back by its insert id so that the return value comes from the stored
		// row.
		long insertId = db.insert("aliases", null, values);
		Cursor cursor = db.query("aliases", Constants.aliases_allColumns, "id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Integer r = cursor.getInt(0);
		cursor.close();
	  return r;	
	}
	/**
	 * Deletes in a fixed order: first each contact linked to the alias, through deleteContact so
	 * their messages and attachment files go too, then the alias picture and its thumb file, and
	 * last the alias row. The id is looked up before anything is deleted, because the final delete
	 * uses that id.
	 */
	public void deleteAlias(String name) {
		Integer alias_id = getIdFromAlias(name);
		Cursor acursor = db.query("contacts", Constants.contacts_allColumns, "alias_id = " + Integer.toString(alias_id), null, null, null, null);
		if (Constants.DEBUG_DB) Constants.Log("Deleting alias "+name);
		if (acursor.getCount()>0) {
			acursor.moveToFirst();
			do {  
		    if (Constants.DEBUG_DB) Constants.Log("deleting contact "+acursor.getString(1)+"(linked to alias)");
				// deleteContact follows Constants.deleteChat, so when that flag is set the linked
				// contact rows can survive this loop.
				deleteContact(acursor.getInt(0));
		    if (acursor.isLast()) break;
		    acursor.moveToNext();
			} while (true);		
		}
		acursor.close();		
		// The name is prepped here because aliases are stored in doubled-quote form.
		acursor = db.query("aliases", Constants.aliases_allColumns, "name = ?", new String[] { sqlPrep(name) }, null, null, null);
		if (acursor.getCount()>0) {
			acursor.moveToFirst();
			// Only the last path segment of the stored value is kept, so a value of "/a/b/42"
			// names the file userpic/42 under the attachments path.
			File f = new File(Constants.getAttachmentsPath()+"/userpic/"+ new File(acursor.getString(3)).getName());
			if (Constants.DEBUG_DB) Constants.Log("deleting alias pic "+f.getAbsolutePath());
			if (f.exists()){ 
				if (Constants.DEBUG_DB) Constants.Log("alias pic "+f.getAbsolutePath() + " found & deleted");
				f.delete();
			}
			// The thumbnail is the same path with "thumb" appended, for example userpic/42thumb.
			File t = new File(f.getAbsolutePath() + "thumb");
			if (Constants.DEBUG_DB) Constants.Log("deleting alias thumb "+t.getAbsolutePath());
			if (t.exists()){
				if (Constants.DEBUG_DB) Constants.Log("alias thumb "+t.getAbsolutePath() + " found & deleted");
				t.delete();
			}
		}
		acursor.close();
		// Deletes by the id found at the start; for an unknown name that id is -1 and no alias row
		// matches.
		db.delete("aliases", "id = " + alias_id, null);		
	}
	public Integer countAliases() {
		Cursor cursor = db.query("aliases", Constants.aliases_allColumns, "", null, null, null, null);
		cursor.moveToFirst();
		Integer r=cursor.getCount();
		cursor.close();
		return r;	
	}	
	/**
	 * Lists aliases sorted by name, or only those whose name contains the filter. SQLite's LIKE
	 * ignores case for ASCII letters, so "BO" finds "bob".
	 */
	public ArrayList<Map<String, String>> getAllAliases(String name) {
		String s = sqlPrep(name); Cursor cursor; Map<String, String> datum; ArrayList<Map<String, String>> r = new ArrayList<Map<String, String>>();
		// The filter is prepped before matching because the stored names hold doubled quotes.
		if (s.contentEquals("")) 
			cursor = db.query("aliases", Constants.aliases_allColumns, "", null, null, null, "name");
		else 
			cursor = db.query("aliases", Constants.aliases_allColumns, "name LIKE ?", new String[] { "%" + s + "%" }, null, null, "name");
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
		    datum = new HashMap<String, String>(3);
		    datum.put("type",  "alias");
		    datum.put("id", Integer.toString(cursor.getInt(0)));
		    datum.put("name", sqlUnPrep(cursor.getString(1)));
		    datum.put("details", cursor.getString(2)); 
		    datum.put("centralid", cursor.getString(3));
		    // A NULL profile is reported as "0" so callers always get a number string.
		    if (cursor.getString(4)==null)
		    	datum.put("profile", "0");
		    else
		    	datum.put("profile", cursor.getString(4));
		    r.add(datum); 
		    if (cursor.isLast()) break;
		    cursor.moveToNext();
			} while (true);
		}
		cursor.close();
		return r;
	}
	/**
	 * Returns restored alias names in whatever order the query yields, since no ORDER BY is given.
	 */
	public ArrayList<String> getAllAliasesSpin() {
		 Cursor cursor; ArrayList<String> r = new ArrayList<String>();
			cursor = db.query("aliases", Constants.aliases_allColumns, "", null, null, null, null);
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				do {
			    r.add(sqlUnPrep(cursor.getString(1)));
			    if (cursor.isLast()) break;
			    cursor.moveToNext();
				} while (true);
			}
		cursor.close();
		return r;
	}	

	/**
	 * Returns the id of a contact with this name under the given alias, or -1. An unknown alias
	 * gives alias_id -1, which matches only contacts that were themselves stored with alias_id -1.
	 */
	public Integer getContactsRecordId(String name, String alias) {
		Integer alias_id = getIdFromAlias(alias);
		String s = sqlPrep(name);
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, 
			"(name = ?) and (alias_id= " +Long.toString(alias_id)+")", new String[] { s }, null, null, null);
		Integer r = (-1);
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getInt(0);
		}
		if ((r==(-1))&&(Constants.DEBUG_DB)) Constants.Log("BAD CONTACT/ALIAS getContactsRecordId(" + s+","+alias+")");
		cursor.close();
	  return r;	
	}
	/**
	 * Takes the contact id as text and returns its details column, or an empty string when the id
	 * is unknown.
	 */
	public String getContactDetails(String recid) {
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "id = ?", new String[] { recid }, null, null, null);
		String r="";
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getString(2);
		}
		cursor.close();
	  return r;		
	}
	/**
	 * The display name is stored in the details column, which getAllContacts and getAllChats
	 * search in place of the name once it is set.
	 */
	public void setDisplayName(String recid, String details) {
		ContentValues values = new ContentValues();
		values.put("details", details);
		db.update("contacts", values, "id = ?", new String[] { recid });
	}	
	/**
	 * Returns the regid read at cursor index 4 for the name and alias pair, or an empty string
	 * when no contact matches.
	 */
	public String getContactsRegid(String name, String alias) {
		Integer  alias_id = getIdFromAlias(alias);
		String s = sqlPrep(name);
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, 
			"(name = ?) and (alias_id= " +Long.toString(alias_id)+")", new String[] { s }, null, null, null);
		String r="";
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r=cursor.getString(4);
		}
		if ((r.matches(""))&&(Constants.DEBUG_DB)) Constants.Log("BAD CONTACT/ALIAS getContactsRegId(" + s+","+alias+")");
		cursor.close();
	  return r;
	}
	/**
	 * Same lookup as getContactsRegid, but returns the centralid read at cursor index 5.
	 */
	public String getContactsCentralId(String name, String alias) {
		Integer  alias_id = getIdFromAlias(alias);
		String s = sqlPrep(name);
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, 
			"(name = ?) and (alias_id= " +Long.toString(alias_id)+")", new String[] { s }, null, null, null);
		String r="";
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r=cursor.getString(5);
		}
		if ((r.matches(""))&&(Constants.DEBUG_DB)) Constants.Log("BAD CONTACT/ALIAS getContactsCentralId(" + s+","+alias+")");
		cursor.close();
	  return r;
	}	
	/**
	 * Doubles every single quote, so "it's" is stored as "it''s"; the values then go through bound
	 * parameters or ContentValues in this doubled form.
	 */
	public String sqlPrep(String name) {
		return name.replaceAll("'", "''");
	}
	/**
	 * Turns each pair of single quotes back into one, so "it''s" reads back as "it's". Applied to
	 * text that was never prepped, it also collapses quote pairs that were there to begin with.
	 */
	public String sqlUnPrep(String name) {
		return name.replaceAll("''","'");
	}	
	/**
	 * Same result as getContactsRecordId: the contact id for a name under an alias, or -1.
	 */
	public Integer getIdFromName(String name, String alias) {
		String s = sqlPrep(name);
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "name = ? AND alias_id="+getIdFromAlias(alias), new String[] { s }, null, null, null);
		Integer r = (-1);
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getInt(0);
		}
		if ((r==(-1))&&(Constants.DEBUG_DB)) Constants.Log("BAD CONTACT getIdFromName " + s);
		cursor.close();
	  return r;
	}
	/**
	 * Returns the restored name for a contact id, or an empty string when the id is unknown.
	 */
	public String getNameFromId(Integer id) {
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "id = " + Integer.toString(id), null, null, null, null);
		String r = "";
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getString(1);
		}
		if ((r.contentEquals(""))&&(Constants.DEBUG_DB)) Constants.Log("BAD NAME ID getNameFromId " + Integer.toString(id));
		cursor.close();
	  return sqlUnPrep(r);
	}
	/**
	 * Every contact sharing this centralid gets the new regid, across all aliases.
	 */
	public void updateCentralidRegid(String centralid, String regid) {
		ContentValues values = new ContentValues();
		values.put("regid", regid);
		db.update("contacts", values, "centralid = ?", new String[] { centralid });
	}
	/**
	 * Returns the regid of the first contact the query yields for this centralid, or an empty
	 * string.
	 */
	public String getRegidFromCentralid(String centralid) {
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "centralid = ?", new String[] { centralid }, null, null, null);
		String r="";
		if (cursor.getCount()>0) {
			cursor.moveToFirst(); r = cursor.getString(4);
		}
		if ((r.contentEquals(""))&&(Constants.DEBUG_DB)) Constants.Log("BAD CENTRALID getRegidFromCentralid " + centralid);
		cursor.close();
		return r;		
	}	
	/**
	 * Returns 1 when the contact id belongs to that alias and 0 otherwise, since id is the primary
	 * key.
	 */
	public Integer checkCAPair(Integer contact, Integer alias) {
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "id = " + Integer.toString(contact) + " AND alias_id="+Integer.toString(alias), null, null, null, null);
		Integer r = cursor.getCount();
		cursor.close();
		return r;
	}
	/**
	 * Inserts a new contact row every time, without checking for duplicates; lookups by name then
	 * use whichever matching row the cursor returns first.
	 */
	public Integer addContact(String name, String details, String alias, String regid, String centralid, String profile) {
		if (Constants.DEBUG_DB) Constants.Log("addContact(" + name+","+details+","+alias+","+regid+","+centralid+","+profile+")");
		ContentValues values = new ContentValues();
		Integer alias_id = getIdFromAlias(alias);
		values.put("name", sqlPrep(name));
		values.put("details", details);
		// An unknown alias is stored as alias_id -1; getAllContacts later finds no alias for it
		// and deletes such a contact.
		values.put("alias_id", alias_id);
		values.put("regid", regid);
		values.put("centralid", centralid);		
		values.put("profile", profile);
		long insertId = db.insert("contacts", null, values);
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "id = " + insertId, null, null, null, null);
		cursor.moveToFirst(); Integer r = cursor.getInt(0);
		cursor.close();
		return r;
	}
	/**
	 * Removes a contact's message rows and their attachment files, and, unless
	 * Constants.deleteChat is set, its picture files and its row. With the flag set, the contact
	 * stays and only the chat history goes. The flag is reset to false after one use.
	 */
	public void deleteContact(Integer recno) {
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "(id = " + Integer.toString(recno) +")", null, null, null, null);
		if (Constants.DEBUG_DB) Constants.Log("deleting contact id "+recno+" started."+"("+cursor.getCount()+" recs)");
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			if (Constants.DEBUG_DB) Constants.Log("contact found in db "+cursor.getString(1));
			Integer contact_id = cursor.getInt(0); Integer alias_id = cursor.getInt(3);
			// When the value at cursor index 5 is null or empty, the method returns here: no
			// files, no messages and no contact row are removed, and Constants.deleteChat keeps
			// its value.
			if ((cursor.getString(5)==null)||(cursor.getString(5).length()<=0)) { cursor.close(); return; }
			File f = new File(Constants.getAttachmentsPath()+"/userpic/"+ new File(cursor.getString(5)).getName());
			if (Constants.DEBUG_DB) Constants.Log("deleting contact pic "+f.getAbsolutePath());
			// Picture files are kept while Constants.deleteChat is set, because the contact itself
			// is kept.
			if ((f.exists())&&(!Constants.deleteChat)) {
				if (Constants.DEBUG_DB) Constants.Log("contact pic "+f.getAbsolutePath() + " found & deleted");
				f.delete();
			}
			File t = new File(f.getAbsolutePath() + "thumb");
			if (Constants.DEBUG_DB) Constants.Log("deleting thumb "+t.getAbsolutePath());
			if ((t.exists())&&(!Constants.deleteChat)){
				if (Constants.DEBUG_DB) Constants.Log("cont thumb "+t.getAbsolutePath() + " found & deleted");
				t.delete();
			}
			// The messages are selected by both contact_id and alias_id from the contact row, so
			// messages of a same-named contact under another alias are untouched.
			cursor.close();
	  // delete all messages
			cursor = db.query("messages", Constants.messages_allColumns, "(contact_id = " + Integer.toString(contact_id) +") and (alias_id="+Integer.toString(alias_id)+")", null, null, null, null);
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				do { 
					// delete the file
					if ((cursor.getString(3)!=null)&&(cursor.getString(3).length()>0)) {
						// Attachments are looked up directly under the attachments path by the
						// last segment of the stored attachment value, whatever folder that value
						// named.
						File f1 = new File(Constants.getAttachmentsPath()+"/"+ new File(cursor.getString(3)).getName());
						if (Constants.DEBUG_DB) Constants.Log("deleting attachment "+f1.getAbsolutePath());
						if (f1.exists()){ 
							if (Constants.DEBUG_DB) Constants.Log("attachment "+f1.getAbsolutePath() + " found & deleted.");
							f1.delete();
						}
						// Each attachment's thumbnail sits next to it with "thumb" appended to the
						// file name.
						File t1 = new File(f1.getAbsolutePath() + "thumb");
						if (Constants.DEBUG_DB) Constants.Log("deleting thumb "+t1.getAbsolutePath());
						if (t1.exists()){
							if (Constants.DEBUG_DB) Constants.Log("thumb "+t1.getAbsolutePath() + " found & deleted");
							t1.delete();
						}
					}
			    if (cursor.isLast()) break;
			    cursor.moveToNext();
			  } while (true);		
			}
			cursor.close();
			// Message rows are removed only after their files, because the file names are read
			// from these rows.
			db.delete("messages", "(contact_id = " + Integer.toString(contact_id) +") and (alias_id="+Integer.toString(alias_id)+")", null);
			// The contact row is deleted only when Constants.deleteChat is false, which keeps a
			// contact whose chat alone was cleared.
			if (!Constants.deleteChat) db.delete("contacts", "id = " + Integer.toString(recno), null);
			// Clearing the flag here makes it apply to this one call only.
			Constants.deleteChat = false;
		}
	}
	public Integer countContacts() {
		Cursor cursor = db.query("contacts", Constants.contacts_allColumns, "", null, null, null, null);
		cursor.moveToFirst(); Integer r = cursor.getCount(); cursor.close();
		return r;	
	}
	/**
	 * Lists contacts ordered by LOWER(name), so case does not affect the order. With a filter, a
	 * contact matches on its name only while details is empty, and otherwise on details. Contacts
	 * whose alias no longer exists are deleted while the list is built.
	 */
	public ArrayList<Map<String, String>> getAllContacts(String contact) {
		Map<String, String> datum; Cursor cursor; ArrayList<Map<String, String>> r = new ArrayList<Map<String, String>>();
		if (contact.contentEquals("")) 
			cursor = db.query("contacts", Constants.contacts_allColumns, "", null, null, null, "LOWER(name)");
		else
			cursor = db.query("contacts", Constants.contacts_allColumns, 
			"(name LIKE ? AND (details=''))" +
			" OR details LIKE ?",
			new String[] { "%"+contact+"%", "%"+contact+"%" }, null, null, "LOWER(name)");
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
				datum = new HashMap<String, String>(3);
				// An empty alias name means the alias_id points nowhere, so the contact is removed
				// through deleteContact and left out of the result.
				if (getAliasFromId(Integer.valueOf(cursor.getString(3))).contentEquals("")) {
					if (Constants.DEBUG_DB) Constants.Log("Deleting orphaned contact getAllContacts "+cursor.getString(3));
					deleteContact(cursor.getInt(0));
				} else {
			    datum.put("type",  "contact");
			    datum.put("id", Integer.toString(cursor.getInt(0)));
			    datum.put("name", sqlUnPrep(cursor.getString(1)));
			    datum.put("details", cursor.getString(2));
			    // Each row costs further queries: one per getAliasFromId call and the lookups
			    // inside getLastMessage.
			    datum.put("last_message", getLastMessage(sqlUnPrep(cursor.getString(1)), getAliasFromId(Integer.valueOf(cursor.getString(3)))));
			    datum.put("alias", getAliasFromId(Integer.valueOf(cursor.getString(3))));
			    datum.put("centralid", cursor.getString(5));
			    r.add(datum);
				}
		    if (cursor.isLast()) break;
	   	  cursor.moveToNext();
			} while (true);
		}
		cursor.close();
	  return r;
	}
	/**
	 * True when a received message (mtype 10) with this netmesid is already stored for the given
	 * alias and contact.
	 */
	public Boolean foundNetmesid(String netmesid, Integer alias_id, Integer contact_id) {
		Boolean r = false;
		Cursor cursor = db.query("messages", Constants.messages_allColumns, "(netmesid = ?)"+
			" AND (mtype = 10)" + " AND (alias_id="+Integer.toString(alias_id)+")" + 
			" AND (contact_id="+Integer.toString(contact_id)+")", new String[] { netmesid }, null, null, null);
		if (cursor.getCount()>0) r=true;
	  	cursor.close();		
	  	return r;
	}	
	/**
	 * Sets status 2 on every message with this netmesid, whatever its mtype or current status, and
	 * returns how many rows changed.
	 */
	public Integer updateMessageDelivered(String netmesid) {
		Integer r = 0;
		ContentValues values = new ContentValues();
		values.put("status", 2);
		r = db.update("messages", values, "netmesid = ?", new String[] { netmesid });
		return r;
	}
	/**
	 * Same as updateMessageDelivered but sets status 3; getLastIcon shows 3 as the R mark.
	 */
	public Integer updateMessageRead(String netmesid) {
		Integer r = 0;
		ContentValues values = new ContentValues();
		values.put("status", 3);
		r = db.update("messages", values, "netmesid = ?", new String[] { netmesid });
		return r;		
	}
	/**
	 * Sets status 3 like updateMessageRead, but only on received messages (mtype 10) with this
	 * netmesid.
	 */
	public Integer setConfirmed(String netmesid) {
		Integer r = 0;
		ContentValues values = new ContentValues();
		values.put("status", 3);
		r = db.update("messages", values, "(netmesid = ?)"+" and (mtype = 10)", new String[] { netmesid });
		return r;
	}	
	/**
	 * Moves a message from status 0 to 1 and records its netmesid, returning 1 when that happened
	 * and 0 when the message was not at status 0. The retry counter goes up on every call, even
	 * when the status update matched nothing.
	 */
	public Integer setSent(Long mesid, String netmesid) {
		Integer r = 0;
		ContentValues values = new ContentValues();
		values.put("netmesid", netmesid);
		values.put("status", 1);
		// The status = 0 guard means that a second call for a message already at status 1 does not
		// overwrite its netmesid.
		r = db.update("messages", values, "id = " + Long.toString(mesid) +" AND status = 0", null);
		// This statement ignores the status guard, so a message with retry 2 already at status 1
		// goes to retry 3 while the method returns 0.
		db.execSQL("UPDATE messages SET retry = retry + 1 WHERE id = "+mesid);
		return r;
	}
	/**
	 * Putting the message back at status 0 lets setSent, setInetPath and setProgress match it
	 * again.
	 */
	public void clearSent(Long mesid) {
		ContentValues values = new ContentValues();
		values.put("status", 0);
		db.update("messages", values, "id = " + Long.toString(mesid), null);
	}	
	public Integer countPending() {
		Cursor cursor = db.query("pending", Constants.pending_allColumns, "", null, null, null, null);
		cursor.moveToFirst(); Integer r = cursor.getCount(); cursor.close();
		return r;	
	}		
	/**
	 * Removes the pending marker for the contact; no rows change when there is none.
	 */
	public void deleteFromPending(Integer contactid) {
		db.delete("pending", "contact_id = " + contactid, null);
	}
	/**
	 * Keeps one pending row per contact: the first call inserts it, and later calls only replace
	 * message_id.
	 */
	public void addToPending(Integer contactid, Integer messageid) {
		Cursor cursor = db.query("pending", Constants.pending_allColumns, "contact_id="+contactid, null, null, null, null);
		if (cursor.getCount()==0) {
			ContentValues values = new ContentValues();
			values.put("contact_id", contactid);
			values.put("message_id", messageid);
			db.insert("pending", null, values);
		} else {
			ContentValues values = new ContentValues();
			values.put("message_id", messageid);
			db.update("pending", values, "contact_id="+contactid, null);
		}
		cursor.close();
	}
	/**
	 * True when the contact has a pending row.
	 */
	public Boolean isOnPending(Integer contactid) {
		Boolean r = false;
		Cursor cursor = db.query("pending", Constants.pending_allColumns, "contact_id="+contactid, null, null, null, null);
		if (cursor.getCount()>0) r = true;
		cursor.close();
		return r;
	}	
	/**
	 * Only a message still at status 0 can take an inetpath; once setSent has run, this returns 0
	 * and changes nothing.
	 */
	public Integer setInetPath(Long mesid, String inetpath) {
		Integer r = 0;
		ContentValues values = new ContentValues();
		values.put("inetpath", inetpath);
		r = db.update("messages", values, "id = " + Long.toString(mesid) +" AND status = 0", null);
		return r;
	}	
	/**
	 * Progress is also recorded only while the message is at status 0, and the return value is the
	 * number of rows changed.
	 */
	public Integer setProgress(long mesid, Integer progress) {
		Integer r = 0;
		ContentValues values = new ContentValues();
		values.put("progress", progress);
		r = db.update("messages", values, "id = " + Long.toString(mesid) +" AND status = 0", null);
		return r;
	}
	/**
	 * Stores a message and returns its new id, or -1 without storing anything when a message of
	 * mtype below 90 names an unknown contact or alias.
	 */
	public Integer addMessage(String contact, String alias, String direction, String attachment, String message, String netmesid,
		Integer mtype, Integer status, String inetpath, Integer progress) {
		ContentValues values = new ContentValues();
		Integer contactid = (-1), aliasid = (-1);
		String s = sqlPrep(message);
		// For mtype 90 and above, neither lookup runs and contact_id and alias_id are stored as
		// -1, so such a row belongs to no chat; for example, mtype 95 is stored even for an
		// unknown contact.
		if (mtype<90) {
			contactid = getIdFromName(contact, alias);
			if (contactid<0) { 
				if (Constants.DEBUG_DB) Constants.Log("BAD CONTACT addMessage contact="+contact+" / direction="+direction+" / message="+s);
				return (-1);
			}
			aliasid = getIdFromAlias(alias);
			if (aliasid<0) {
				if (Constants.DEBUG_DB) Constants.Log("BAD ALIAS addMessage alias="+alias+" / direction="+direction+" / message="+s);
				return (-1);
			}
		}
		// Contact and alias are both stored because every chat query below filters on the pair.
		values.put("contact_id", contactid);
		values.put("alias_id", aliasid);		
		values.put("direction", direction);
		values.put("attachment", attachment);
		Calendar c = Calendar.getInstance(); 
		// Message times are stored as text in this day-first, month-name pattern, and every parser
		// in this class reads them back with the same pattern and the default locale. Changing it
		// here means changing all of them. This text does not sort by date, so the newest
		// message is found by id.
		SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
		String fd = df.format(c.getTime());
	  values.put("time", fd); 
		values.put("message", s);
		values.put("netmesid", netmesid); 
		values.put("mtype", mtype); 
		values.put("status", status);
		// New messages start unread with zero retries; getAllMessages sets read to 1 and setSent
		// raises retry.
		values.put("read", 0);
		values.put("progress", progress);
		values.put("inetpath", inetpath);
		values.put("retry", 0);
		
		long insertId = db.insert("messages", null, values); 
		Cursor cursor = db.query("messages", Constants.messages_allColumns, "id = " + insertId, null, null, null, null);
		// Reading the row back by its insert id yields the same id as an Integer.
		cursor.moveToFirst(); Integer id = cursor.getInt(0); cursor.close();
		return id;
	}
	
	/**
	 * Removes only the row; any attachment files named by it stay on disk.
	 */
	public void deleteMessage(String id) {
		db.delete("messages", "id = ?", new String[] { id });
	}
	
	public Integer countMessages() {
		Cursor cursor = db.query("messages", Constants.messages_allColumns, "", null, null, null, null);
		cursor.moveToFirst();
		Integer r=cursor.getCount(); cursor.close();
		return r;
	}	
	
	/**
	 * Maps the last sent or received message's mtype and status to a marker: sent messages go from
	 * "." through ">" and ">>" to ">>R", and received ones give "<" or "<R". With no messages at
	 * all, mtype and status stay 0 and the result is ".". Received status 1 or 2 leaves "def".
	 */
	public String getLastIcon(String name, String alias) {
		Integer contact_id = getIdFromName(name, alias);
		Cursor cursor = db.query("messages", Constants.messages_allColumns, 
			"(contact_id = " + Integer.toString(contact_id) +")"+
			" AND ((mtype=0) OR (mtype=10))"
			+ " AND alias_id="+getIdFromAlias(alias),
			null, null, null, null);
		// Starting both values at 0 is why an empty chat shows "." rather than "def".
		String r="def"; Integer mtype=0,mstat=0;
		if (cursor.getCount()>0) { cursor.moveToLast(); mtype=cursor.getInt(7); mstat=cursor.getInt(8); }
		cursor.close();
		if ((mtype==0)&&(mstat==0)) r=".";
		if ((mtype==0)&&(mstat==1)) r=">";
		if ((mtype==0)&&(mstat==2)) r=">>";
		if ((mtype==0)&&(mstat==3)) r=">>R";
		if ((mtype==10)&&(mstat==0)) r="<";
		if ((mtype==10)&&(mstat==3)) r="<R";
	  return r;
	}
	
	/**
	 * Returns the text of the newest message of type 0 or 10, or an empty string when there is
	 * none.
	 */
	public String getLastMessage(String name, String alias) {
		// An unknown name or alias gives -1 ids that match no message, so the result is an empty
		// string.
		Integer contact_id = getIdFromName(name, alias);
		Cursor cursor = db.query("messages", Constants.messages_allColumns, 
			"(contact_id = " + Integer.toString(contact_id) +")"+
			" AND ((mtype=0) OR (mtype=10))"
			+ " AND alias_id="+getIdFromAlias(alias),
			null, null, null, "id");
		String r="";
		if (cursor.getCount()>0) {
			cursor.moveToLast(); r=cursor.getString(5);
		}
		cursor.close(); return sqlUnPrep(r);
	}
	
	/**
	 * Builds a chat transcript for one contact and alias, oldest first, from the newest limit
	 * messages that are not of mtype 1, 2 or 3. A date row goes in front of each new calendar day.
	 * Received messages may be moved so they follow their sender-side times. As a side effect, all
	 * messages of the pair are marked read, including ones past the limit.
	 */
	public ArrayList<Map<String, String>> getAllMessages(Integer contact_id, Integer alias_id, Integer limit) {

	  Map<String, String> datum;
	  Cursor cursor_messages; ArrayList<Map<String, String>> r = new ArrayList<Map<String, String>>();
		String lastDate=""; Date nmid = null, lnmid = null; Boolean normaltask = true;
		// Sorting by id DESC with the limit keeps the newest messages; walking the cursor from
		// last to first then puts them in the output oldest first.
		cursor_messages = db.query("messages", Constants.messages_allColumns, 
			"(contact_id = " + Integer.toString(contact_id) +") AND (alias_id = "+Integer.toString(alias_id)+") AND (mtype != 1) AND (mtype != 2) AND (mtype != 3)", null, null, null, "id DESC", limit.toString());
		if (cursor_messages.getCount()>0) {
	  	cursor_messages.moveToLast();
			do { 
				String fD;
				// get lastdate for list
				SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
				// The stored time text is parsed back with the pattern addMessage writes it in.
				String it = cursor_messages.getString(4);
				try {
					Date date = format.parse(it);
					SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy"); 
					fD = df.format(date);
					// lastDate starts empty, so the first message always gets a date row; later
					// messages get one only when the day part changes. A time that fails to parse
					// adds no date row, but its message is still added.
					if (!fD.contentEquals(lastDate)) {
						// date item
						datum = new HashMap<String, String>(3);
				    datum.put("type", "date");
				    datum.put("time", it);
						r.add(datum);						
						lastDate = fD;
					}
				} catch (ParseException e) { Constants.Log("Error getAllMessages "+e.toString()); }
	  		// Message item
				datum = new HashMap<String, String>(3);
		    datum.put("type", "message");
		    datum.put("dbid", cursor_messages.getString(0));
		    datum.put("direction", cursor_messages.getString(2));
		    datum.put("mtype", cursor_messages.getString(7));
		    datum.put("time", cursor_messages.getString(4));
		    datum.put("message", sqlUnPrep(cursor_messages.getString(5)));
		    datum.put("status", cursor_messages.getString(8));
		    datum.put("netmesid", cursor_messages.getString(6));
		    datum.put("attachment", cursor_messages.getString(3));
		    datum.put("progress", cursor_messages.getString(11));
		    // normaltask stays true unless the message is inserted earlier in the list below, and
		    // then it stops the plain append.
		    normaltask=true;
		    // Only received messages carry a sender time in netmesid, so only they can be moved.
		    if (cursor_messages.getInt(7)==10) { // in message
		    	try {
		    		// The sender time is everything after the first underscore; with no
		    		// underscore, indexOf gives -1 and the whole netmesid is used.
		    		String exdate=cursor_messages.getString(6).substring(cursor_messages.getString(6).indexOf("_")+1,cursor_messages.getString(6).length());
		    		// A suffix of 19 characters or fewer is read as yyyy/MM/dd HH:mm:ss, and a
		    		// longer one with the day-first pattern used for stored times.
		    		if (exdate.length()<=19) {
							SimpleDateFormat appleformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							nmid = appleformat.parse(exdate);		    			
		    		} else {
							nmid = format.parse(exdate);
		    		}
					} catch (ParseException e) { 
						Constants.Log("Error converting date messages list " + cursor_messages.getString(6) + " / " + e.toString());
					}
		    	// A received message with an earlier sender time than the last one placed in order
		    	// is moved back. The scan goes from the end of the list down to index 1 and puts
		    	// it right after the nearest received message with an earlier sender time. For
		    	// example, with received messages at 10:00 and 10:05 already listed, one sent at
		    	// 10:02 lands right after the 10:00 one. With no earlier match, it is appended at
		    	// the end.
		    	if ((lnmid!=null)&&(nmid.before(lnmid))) {
		    		// sent earlier than the previous received message:
		    		// insert it after a received message that was sent before it
		    		for (int i = r.size()-1; i>0; i--) {
		    			if ((r.get(i).get("type").matches("message"))&&((r.get(i).get("mtype").matches("10")))) {
								Date dd = null;
		    				try {
		    					String dnmid = r.get(i).get("netmesid").substring(r.get(i).get("netmesid").indexOf("_")+1,r.get(i).get("netmesid").length());
				    			if (dnmid.length()<=19 ) {
											SimpleDateFormat appleformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
											dd = appleformat.parse(dnmid);		    			
				    			} else {
										dd = format.parse(dnmid);
				    			}
								} catch (ParseException e) { e.printStackTrace(); }
								if ((dd==null)||(nmid==null)) Log.e("SYNchat", "NULL nmid or dd "+r.get(i).get("netmesid"));
								// Setting normaltask to false stops any further inserts in the
								// same scan and skips the append below.
								if (((normaltask)&&(dd!=null)&&(nmid!=null)&&(dd.before(nmid)))) { r.add(i + 1, datum); normaltask = false; }
		    			}
		    		}
		    	}
		    	// lnmid follows only messages placed in order, so a moved message does not become
		    	// the reference for the next comparison.
		    	if (normaltask) lnmid = nmid;
		    }
			  if (normaltask) r.add(datum);
		    if (cursor_messages.isFirst()) break;
		    cursor_messages.moveToPrevious();
			} while (true);
		}
		cursor_messages.close();
		// Every message of the pair is marked read, so unread counts from getAllChats and
		// getAllUnreadMessages drop to zero after a transcript load.
		ContentValues values = new ContentValues();  // mark as read
		values.put("read", 1);
		db.update("messages", values, "(contact_id = " + Integer.toString(contact_id) +") AND (alias_id = "+Integer.toString(alias_id)+")", null);		
	  return r;
	}
	public void updateMessageAttachment(Integer mesid, String attachment) {
		ContentValues values = new ContentValues();
		values.put("attachment", attachment); 
		db.update("messages", values, "(id = "+mesid.toString()+")", null);
	}
	/**
	 * Counts unread received messages for the pair and returns the count as text, for example "2
	 * new messages", "1 new message" or "0 new message".
	 */
	public String getAllUnreadMessages(Integer contact_id, Integer alias_id) {
		Cursor cursor_messages = db.query("messages", Constants.messages_allColumns, 
				"(contact_id = " + Integer.toString(contact_id) +") AND (alias_id = "+Integer.toString(alias_id)+")"+
				" AND (mtype = 10) AND (read = 0)", null, null, null, "time");
		String r;
		if (cursor_messages.getCount()>1) r=Integer.toString(cursor_messages.getCount())+" new messages";
		else r=Integer.toString(cursor_messages.getCount())+" new message";
		cursor_messages.close();
		return sqlUnPrep(r);		
	}
	/**
	 * Collects every unread received message in the table, newest id first, one per line ending in
	 * CRLF. Each line is prefixed with the name of the contact_id argument, because the query does
	 * not filter by contact or alias.
	 */
	public String getLastUnreadMessage(Integer contact_id, Integer alias_id) {
		String r="";
		Cursor cursor_messages = db.query("messages", Constants.messages_allColumns, 
				"(mtype = 10) AND (read = 0)", null, null, null, "id");
			if (cursor_messages.getCount()>0) {
				cursor_messages.moveToLast();
				do { 
					String fD, stoday;
					// get lastdate for list
					SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
					// A message whose stored time fails to parse is left out, since the line is
					// added inside the try block.
					String it = cursor_messages.getString(4);
					try {
						Date date = format.parse(it); Date today = new Date();
						SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy"); 
						fD = df.format(date);
						stoday = df.format(today);
						if (fD.contentEquals(stoday)) { 
				  		r=r+getNameFromId(contact_id)+": "+cursor_messages.getString(5)+"\r\n";
						}
			  		else { 
							r=r+getNameFromId(contact_id)+": "+cursor_messages.getString(5)+"\r\n";
			  		}
		  		} catch (ParseException e) { Constants.Log("Date conversion error getLastUnreadMessage"); }
			    if (cursor_messages.isFirst()) break;
			    cursor_messages.moveToPrevious();
				} while (true);
			}
		cursor_messages.close();
		return sqlUnPrep(r);
	}	
	
	/**
	 * Builds one chat summary per contact that has at least one message not of mtype 1 or 2,
	 * sorted newest first by last_time. Contacts without such messages are left out.
	 */
	public ArrayList<Map<String, String>> getAllChats(String contact) {
	  Map<String, String> datum;
	  Cursor cursor_contacts,cursor_messages; ArrayList<Map<String, String>> r = new ArrayList<Map<String, String>>();
		Integer contact_id, alias_id;
		// The optional filter is the same as in getAllContacts: the name is searched only while
		// details is empty, and details is searched otherwise.
		if (contact.contentEquals("")) 
			cursor_contacts = db.query("contacts", Constants.contacts_allColumns, "", null, null, null, "name");
		else
			cursor_contacts = db.query("contacts", Constants.contacts_allColumns, 
				"(name LIKE ? AND (details=''))" +
				" OR details LIKE ?",
				new String[] { "%"+contact+"%", "%"+contact+"%" }, null, null, null);
		if (cursor_contacts.getCount()>0) {
			cursor_contacts.moveToFirst();
			do {
	    	contact_id = cursor_contacts.getInt(0);
	    	alias_id = cursor_contacts.getInt(3);
	    	
				// No ORDER BY is given; the row the cursor reaches with moveToLast supplies
				// last_time, which DateCompare sorts on.
				cursor_messages = db.query("messages", Constants.messages_allColumns, 
				"(contact_id = " + Integer.toString(contact_id) +") AND (alias_id = "+Integer.toString(alias_id)+") AND (mtype != 1) AND (mtype != 2)", null, null, null, null);
				if (cursor_messages.getCount()>0) {
		  		cursor_messages.moveToLast(); if (Constants.DEBUG_DB) Constants.Log(cursor_contacts.getString(1)+" / "+cursor_messages.getString(4));
		  		datum = new HashMap<String, String>(3);
			    datum.put("type",  "contact");
			    datum.put("id", Integer.toString(cursor_contacts.getInt(0)));
			    datum.put("name", sqlUnPrep(cursor_contacts.getString(1)));
			    datum.put("details", cursor_contacts.getString(2));
			    datum.put("last_message", getLastMessage(sqlUnPrep(cursor_contacts.getString(1)), getAliasFromId(Integer.valueOf(cursor_contacts.getString(3)))));
			    datum.put("last_time", cursor_messages.getString(4));
			    datum.put("alias", getAliasFromId(Integer.valueOf(cursor_contacts.getString(3))));
			    // Counts unread received messages; SQLite accepts == as equality.
			    Cursor cursor_unread = db.query("messages", Constants.messages_allColumns, 
						"(contact_id = " + Integer.toString(contact_id) +") AND (alias_id = "+Integer.toString(alias_id)+") AND (mtype != 1) AND (mtype != 2) AND (mtype == 10) AND (read==0)", null, null, null, null);
			    datum.put("unread", Integer.toString(cursor_unread.getCount()));
			    cursor_unread.close();
			    datum.put("centralid", cursor_contacts.getString(5));
			    datum.put("icon", getLastIcon(sqlUnPrep(cursor_contacts.getString(1)), getAliasFromId(Integer.valueOf(cursor_contacts.getString(3)))));
			    
			    // check date
			    
		  		String fD, ftD, ffD, stoday;
					SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
					String it = cursor_messages.getString(4);
					try {
						Date date = format.parse(it); Date today = new Date();
						SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy"); 
						fD = df.format(date); 
						
					    // These formats follow the device's date and time settings through
					    // Constants.ctx, so the shown text changes with the user's locale and
					    // 12/24-hour choice.
					    final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(Constants.ctx);
					    final DateFormat timeFormat =
					            android.text.format.DateFormat.getTimeFormat(Constants.ctx);
						
						ftD = timeFormat.format(date);
						ffD = dateFormat.format(date);
						
						stoday = df.format(today);
						// A last message from today shows only its time, and an older one shows
						// only its date. When parsing fails, no time key is added.
						if (fD.contentEquals(stoday)) { 
				  		datum.put("time", ftD);  // time
						}
			  		else { 
							datum.put("time", ffD);  // date
			  		}
		  		} catch (ParseException e) { Constants.Log("Date conversion error getAllChats"); }
			    
			    
			    r.add(datum);
		  	}
				cursor_messages.close();
		    if (cursor_contacts.isLast()) break;
		    cursor_contacts.moveToNext();
			} while (true);
		}
		cursor_contacts.close();
		// Sorting happens after all rows are built, because only then does every map hold
		// last_time.
		DateCompare c = new DateCompare();
		Collections.sort(r, c);
	  return r;
	}
	/**
	 * Orders chat summaries by their last_time text, newest first, parsing each value with the
	 * stored-time pattern on every comparison.
	 */
	class DateCompare implements Comparator<Map<String, String>> {
	  public int compare(Map<String, String> one, Map<String, String> two) {
			SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
	  	Date o = null, t = null;
			try {
				o = format.parse(one.get("last_time"));
	  	} catch (Exception e) { Constants.Log("Error converting date."+e.toString()); }
			try {
				t = format.parse(two.get("last_time"));
	  	} catch (Exception e) { Constants.Log("Error converting date."+e.toString()); }
			// A time that cannot be read sorts after every readable one.
			if ((o==null)||(t==null)) return Boolean.compare(o==null, t==null);
			int r = o.compareTo(t);
			// The sign is flipped to sort newest first: if one is at 10:00 and two at 09:00 on the
			// same day, compareTo is positive and the result is -1, so one comes first.
			if (r>0) r=(-1);
			else if (r<0) r=1;
			else r=0;
	    return r;
	  }
	}	
}
