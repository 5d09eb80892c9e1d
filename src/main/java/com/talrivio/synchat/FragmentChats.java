/*
 * Shows either the conversation list or one conversation's messages in a single ListView, chosen
 * by the shared Constants.CURRENT_CHATS_VIEW value ("main" or "chat") together with the
 * Constants.CURRENT_PARTNER and CURRENT_ALIAS globals. Rows flow from SqlConnector into chatsdata
 * through reloadList and MessageList_loadFromDB, then into a ListAdapterChats through refreshList.
 * Every action that changes the database (send, delete, confirm) writes first and then calls
 * reloadList, and outgoing rows also trigger Constants.sendMessages. Recording is a two-step flow,
 * startAudio then stopAudio, which swaps the input row's buttons and drives a MediaRecorder and a
 * looping timer. Local broadcasts let other components refresh the list, update progress or abort
 * a recording.
 */
package com.talrivio.synchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles clicks on the four input-row buttons only; list clicks, context menus and broadcasts go
 * to separate listeners set up in onCreateView and registerBroadcastReceivers.
 */
public class FragmentChats extends Fragment implements View.OnClickListener
{
    /**
     * The one list for both views; MessageList_loadFromDB changes its selector, stacking and
     * adapter to match the current view.
     */
    public ListView listConversation;
    /**
     * Holds one map per row. In chat view it is cleared and refilled in place; in main view it is
     * replaced by a new list from the database. Rows of type "date" are appended by
     * MessageList_addDate.
     */
    private ArrayList<Map<String, String>> chatsdata= new ArrayList<Map<String, String>>();
    Button  butSend, butAttach, butAudio, butCancelAudio;
    ImageView imRecording;
    TextView audioTimerText;
    public EditText editMessage;
    public RelativeLayout lyEnterMessage;
    /**
     * The file that the delayed viewer intent opens. It is set on each attachment click, so the
     * last click before the 500 ms delay ends decides what opens.
     */
    File attachmentFile;
    /**
     * Recording target set by startAudio. The send and cancel paths in onClick and the stop-audio
     * receiver use it after stopAudio, so startAudio must have run before any of them.
     */
    File audioFile;
    /**
     * Non-null only between startAudio and stopAudio; stopAudio stops and releases it, then resets
     * it to null.
     */
    private MediaRecorder mRecorder=null;

    Integer pendingCount = 0;
    /**
     * Built in onCreateView. It restarts itself from onFinish, so the recording indicator keeps
     * blinking until stopAudio cancels it.
     */
    CountDownTimer recordingTimer= null;
    /**
     * Selects which of the two recording icons toggle shows next; it flips on every call.
     */
    Boolean showRecordingIcon = true;
    /**
     * Counts toggle calls since startAudio reset it to zero; the timer text treats two counts as
     * one second.
     */
    Integer audiotime = 0;
    /**
     * Together with lpos, detects a second click on the same row within one second; the timer
     * started on every click clears it.
     */
    Boolean clickArmed = false;
    /**
     * Works with executing to control the delayed attachment viewer. executing is the pending 500
     * ms timer or null, and canceled, set by a second click, stops that timer from opening the
     * viewer.
     */
    Boolean canceled = false;
    CountDownTimer executing = null;
    Integer lpos = -1;
    /**
     * Day string ("dd MMMM yyyy") of the newest row. MessageList_checkDate compares it with today
     * to decide whether to append a date row.
     */
    public String lastDate ="";
    /**
     * Number of messages requested in chat view. The scroll listener raises it by
     * Constants.listMessagesScroll for each older page, and opening a conversation from the main
     * view resets it to 50.
     */
    public Integer limit = Constants.listMessagesScroll;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.DEBUG_ACTIVITY)
        {
            Constants.Log("Creating CHATS fragment");
            if (Constants.chf == this) Constants.Log("SAME CHATS");
            else Constants.Log("DIFFERENT CHATS");
        }
        setHasOptionsMenu(true);
        // Receivers are registered at creation, before onCreateView. Their handlers touch the
        // views only when a broadcast arrives, so they rely on the view already existing by then.
        registerBroadcastReceivers();
    }

    public void scrollDown()
    {
        // Posts the scroll 500 ms later so that it runs after the adapter has taken the new rows.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Selects position getCount(), one past the last index, to bring the end of the
                // conversation into view.
                listConversation.setSelection(listConversation.getCount());
            }
        }, 500);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (Constants.DEBUG_ACTIVITY) Constants.Log ("CHATS onCreateView START");

        View rootView = inflater.inflate(R.layout.fragment_chats,
                container, false);

        // Views are looked up once per created view; the click handler, the timers and the
        // receivers use these fields afterwards.
        butSend = (Button) rootView.findViewById(R.id.butSend);
        butAttach = (Button) rootView.findViewById(R.id.butAttach);
        butAudio = (Button) rootView.findViewById(R.id.butAudio);
        butCancelAudio = (Button) rootView.findViewById(R.id.butCancelAudio);
        audioTimerText = (TextView) rootView.findViewById(R.id.audioTimerText);
        imRecording = (ImageView) rootView.findViewById(R.id.imRecording);

        butSend.setOnClickListener(this);
        butAttach.setOnClickListener(this);
        butAudio.setOnClickListener(this);
        butCancelAudio.setOnClickListener(this);
        // Uses a 500 ms span with a 500 ms interval. toggle runs from onTick and again from
        // onFinish, which also restarts the timer, so it only stops through cancel() in stopAudio.
        recordingTimer = new CountDownTimer(500, 500) {
            public void toggle()
            {
                if (showRecordingIcon)
                {
                    imRecording.setBackground(Constants.mainActivity.getResources().getDrawable(R.drawable.ic_audio_recording));
                    showRecordingIcon = false;
                }
                else
                {
                    imRecording.setBackground(Constants.mainActivity.getResources().getDrawable(R.drawable.ic_audio));
                    showRecordingIcon = true;
                }
                audiotime++;
                // Seconds and minutes come from half the count. For audiotime 125: 125/2 = 62, so
                // s = 62 % 60 = 2 and m = 62 / 60 = 1, shown as "01:02" after zero padding.
                Integer s = audiotime/2%60;
                Integer m  = (audiotime/2)/60;
                String seconds = Integer.toString(s);
                // Pads single digits to two; values of 100 minutes or more simply show three
                // digits.
                if (seconds.length() == 1) seconds = "0" + seconds;
                String minutes = Integer.toString(m);
                if (minutes.length() == 1) minutes = "0" + minutes;
                audioTimerText.setText(minutes + ":" + seconds);
            }
            public void onTick(long l)
            {
                toggle();
            }
            public void onFinish()
            {
                // start() calls onTick at once, which toggles.
                this.start();
            }
        };

        lyEnterMessage = (RelativeLayout) rootView.findViewById(R.id.lyEnterMessage);
        editMessage =  (EditText) rootView.findViewById(R.id.editMessage);
        listConversation = (ListView) rootView.findViewById(R.id.listConversation);

        // Focusing or tapping the message field scrolls to the newest message, for example when
        // the keyboard opens.
        editMessage.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean focus)
            {
                if (focus) scrollDown();
            }
        }
        );

        editMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scrollDown();
            }
        }
        );

        editMessage.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Swaps the action buttons on every edit. With any text only Send is shown; with
                // an empty field Attach and Audio return and Send hides. stopAudio applies the
                // same rule when recording ends.
                if ((editMessage.getText().length()>0))
               {
                   butAttach.setVisibility(View.GONE);
                   butAudio.setVisibility(View.GONE);
                   butSend.setVisibility(View.VISIBLE);
               }
                else
               {
                   butAttach.setVisibility(View.VISIBLE);
                   butAudio.setVisibility(View.VISIBLE);
                   butSend.setVisibility(View.GONE);
               }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
            }

        });

        listConversation.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {
                // In chat view only, loads an older page when scrolling stops with the top row at
                // position 0.
                if (Constants.CURRENT_CHATS_VIEW.matches("chat"))
                    if ((i == SCROLL_STATE_IDLE) && (listConversation.getFirstVisiblePosition() == 0))
                    {

                        // Compares the row count before and after reloading with a larger limit.
                        // Say listMessagesScroll is 20 and limit grows from 50 to 70: an unchanged
                        // count means no older messages exist, so limit returns to 50. Otherwise,
                        // selecting row listMessagesScroll+1 keeps the user near the rows they
                        // were reading instead of jumping to the new top.
                        int cc = listConversation.getCount();
                        limit+=Constants.listMessagesScroll;
                        reloadList();
                        if (cc==listConversation.getCount()) limit = limit-Constants.listMessagesScroll; //message list unchanged, not scrolling
                        else listConversation.setSelection(Constants.listMessagesScroll+1);
                    }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3)
            {
            }
        }
                                                    );

        // One listener serves both views. A click in main view opens that conversation; a click in
        // chat view may open an attachment or, when repeated within a second, confirm a message.
        listConversation.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                                {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                                                    {
                                                        //Check if a message is clicked to confirm the duplicates
                                                        if ((clickArmed == true) && (lpos==position) && Constants.CURRENT_CHATS_VIEW.matches("chat"))
                                                        {
                                                            //Confirm messages for duplicates elimination
                                                            //Send confirmation of one of the duplicates
                                                            if (executing!=null) canceled = true;
                                                            // A second click on the same row within a second in
                                                            // chat view confirms that row. Its status becomes
                                                            // "3" in memory, a confirmation row carrying the
                                                            // same netmesid is queued, the original is marked
                                                            // confirmed in the database, then the list reloads
                                                            // and the send queue runs. The canceled flag set
                                                            // just before this stops the viewer that the first
                                                            // click scheduled.
                                                            Map<String, String> datum = chatsdata.get(position);
                                                            datum.put("status","3");

                                                            // The database is opened and closed around the two
                                                            // writes, so the reload below reads both of them.
                                                            SqlConnector db = new SqlConnector(getActivity());
                                                            db.open();
                                                            if (Constants.DEBUG_MESSAGES) Constants.Log ("Add confirmation message to db contact "+Constants.CURRENT_PARTNER + " / alias "+Constants.CURRENT_ALIAS + " netmesid "+datum.get("netmesid"));

                                                            db.addMessage(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS, "O", "", "", datum.get("netmesid"), 2,0,"",0);
                                                            db.setConfirmed(datum.get("netmesid")) ;
                                                            db.close();

                                                            reloadList();

                                                            Constants.sendMessages(getActivity().getApplicationContext());
                                                        }
                                                        if (Constants.CURRENT_CHATS_VIEW.matches("main"))
                                                        {
                                                                //go to conversation view
                                                                Map<String, String> datum = chatsdata.get(position);
                                                                // Opening a conversation sets the shared globals
                                                                // that every later load and send reads. Details fall
                                                                // back to the name when empty, limit resets to 50,
                                                                // and the drawer switches to item 1 before the list
                                                                // reloads as a chat.
                                                                Constants.CURRENT_CHATS_VIEW = "chat";
                                                                Constants.CURRENT_PARTNER = datum.get("name");
                                                                if (datum.get("details").matches("")) Constants.CURRENT_DETAILS = datum.get("name");
                                                                else Constants.CURRENT_DETAILS = datum.get("details");
                                                                Constants.CURRENT_ALIAS = datum.get("alias");
                                                                limit = 50;
                                                                Constants.mainActivity.onNavigationDrawerItemSelected(1);
                                                                reloadList();
                                                        }
                                                        else
                                                        {
                                                            // In chat view, a click on a row with an attachment
                                                            // schedules a viewer. Paths ending in ".a" (recorded
                                                            // audio) are skipped here; paths ending in ".v" or
                                                            // ".mp4" open as video, and everything else opens as
                                                            // an image.
                                                            final String attachment = chatsdata.get(position).get("attachment");
                                                            if ((attachment!=null) && (!attachment.contentEquals("")) && (!attachment.substring(attachment.length()-2,attachment.length()).matches(".a")))
                                                            {
                                                                File af = new File(attachment);
                                                                // The file is looked up by its name in the local
                                                                // attachments folder, whatever directory the stored
                                                                // path names.
                                                                attachmentFile = new File(Constants.getAttachmentsPath() + "/" + af.getName());
                                                                if ((attachment.substring(attachment.length()-2,attachment.length()).matches(".v")) || (attachment.substring(attachment.length()-4,attachment.length()).matches(".mp4")))
                                                                {
                                                                    //video
                                                                    if (executing == null)
                                                                    {
                                                                        // The viewer opens only after 500 ms, so a second
                                                                        // click can set canceled and turn the gesture into a
                                                                        // confirmation instead. While a timer is pending,
                                                                        // further clicks start no new one.
                                                                        canceled = false;
                                                                    executing = new CountDownTimer(500, 500)
                                                                    {
                                                                        public void onTick(long millisUntilFinished){}
                                                                        public void onFinish()
                                                                        {
                                                                            if (!canceled)
                                                                            {
                                                                                Intent intent = new Intent();
                                                                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                                                                intent.setDataAndType(Uri.fromFile(attachmentFile), "video/*");
                                                                                Constants.mainActivity.startActivity(intent);
                                                                            }
                                                                            // Cleared whether or not the viewer opened, so the
                                                                            // next click can schedule again.
                                                                            executing = null;
                                                                        }
                                                                    }.start();
                                                                    }
                                                                }
                                                                else
                                                                if (executing == null)
                                                                {
                                                                    canceled = false;
                                                                   executing = new CountDownTimer(500, 500)
                                                                    {
                                                                        public void onTick(long millisUntilFinished){}
                                                                        public void onFinish()
                                                                        {
                                                                            if (!canceled)
                                                                            {
                                                                                Intent intent = new Intent();
                                                                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                                                                intent.setDataAndType(Uri.fromFile(attachmentFile), "image/*");
                                                                                startActivity(intent);
                                                                            }
                                                                            executing = null;

                                                                         }
                                                                    }.start();
                                                                }
                                                                if (Constants.DEBUG_MESSAGES) Constants.Log("Attachment = " + attachmentFile.toString());
                                                            }
                                                        }
                                                        // Every click arms the double-click window for this
                                                        // row for one second; a click on a different row
                                                        // just moves lpos.
                                                        clickArmed = true;
                                                        lpos = position;
                                                        CountDownTimer arm = new CountDownTimer(1000,1000)
                                                        {
                                                            public void onTick(long millisUntilFinished){}
                                                            public void onFinish()
                                                            {
                                                                clickArmed=false;
                                                            }
                                                        };
                                                        arm.start();
                                                    }
                                                }
                                               );

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listConversation);

        // First load after the views exist; what it shows depends on CURRENT_CHATS_VIEW having
        // been set.
        reloadList();
        if (Constants.DEBUG_ACTIVITY) Constants.Log ("CHATS onCreateView END");

        return rootView;
    }

@Override
public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        // Item ids are the array indexes, so id 0 means Copy in chat view and Delete Conversation
        // in main view; onContextItemSelected tells them apart by the current view.
        if ((Constants.CURRENT_CHATS_VIEW.matches("chat")) && (v.getId()==R.id.listConversation))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header shows the message text in chat view and the contact name in main view.
            menu.setHeaderTitle(chatsdata.get(info.position).get("message"));
            String[] menuItems = {"Copy","Delete Message"};
            for (int i = 0; i<menuItems.length; i++)
            {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
        if ((Constants.CURRENT_CHATS_VIEW.matches("main")) && (v.getId()==R.id.listConversation))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(chatsdata.get(info.position).get("name"));
            String[] menuItems = {"Delete Conversation"};
            for (int i = 0; i<menuItems.length; i++)
            {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Declared final so the confirmation dialog's listener, which runs later, can read the
        // pressed row's position.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         if ((Constants.CURRENT_CHATS_VIEW.matches("main")) && (item.getItemId()==0))
        {
            // Only the Yes button acts; No does nothing.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Map<String, String> datum = chatsdata.get(info.position);
                            SqlConnector db = new SqlConnector(Constants.ctx);
                            db.open();
                            // Sets Constants.deleteChat before the delete; the row's "id" value
                            // identifies the contact passed to deleteContact.
                            Constants.deleteChat = true;
                            db.deleteContact(Integer.valueOf(datum.get("id")));
                            db.close();
                            reloadList();
                            break;
                    }
                }
            };

            // Deletion waits for the Yes button of this dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Delete Conversation?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
        }

        if (Constants.CURRENT_CHATS_VIEW.matches("chat"))
        {
            if (item.getItemId() == 0)
            {
                // Copy puts the row's "message" value on the system clipboard as plain text.
                Map<String, String> datum = chatsdata.get(info.position);
                ClipboardManager clipboard = (ClipboardManager) Constants.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", datum.get("message"));
                clipboard.setPrimaryClip(clip);
            }
            if (item.getItemId() == 1)
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Map<String, String> datum = chatsdata.get(info.position);
                                SqlConnector db = new SqlConnector(Constants.ctx);
                                db.open();
                                // Deleting a message first removes its attachment file and the
                                // file named with "thumb" appended, both looked up by name in the
                                // attachments folder. The row is then removed by its "dbid".
                                if ((datum.get("attachment")!=null) && (datum.get("attachment").length()>0))
                                {
                                    File f = new File(Constants.getAttachmentsPath()+"/"+new File(datum.get("attachment")).getName());
                                    if (f.exists())f.delete(); //delete attachment file
                                    File t = new File(f.getAbsolutePath()+"thumb");
                                    if (t.exists()) t.delete(); // delete thumbnail
                                }
                                db.deleteMessage(datum.get("dbid"));
                                db.close();
                                reloadList();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Delete Message?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        }
        // Always reports the item as handled.
        return true;
    }

    /**
     * Shows a four-entry source chooser and starts the chosen capture or picker for a result on
     * MainActivity. The request codes 1212 to 1215 tell the four requests apart when the activity
     * receives the result.
     */
    public void AttachPicture()
    {
       final Item[] items = {
                new Item("Picture", R.drawable.ic_action_photo_down),
                new Item("Gallery Picture", R.drawable.ic_action_picture),
                new Item("Video", R.drawable.ic_action_video),
                new Item("Gallery Video", R.drawable.ic_action_picture)
        };
        // Built over select_dialog_item, so each entry's text comes from Item.toString and getView
        // adds the icon.
        ListAdapter adapter = new ArrayAdapter<Item>(
                Constants.mainActivity,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);

                //Put the image on the TextView

                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                // Converts 5 dp to pixels, rounding to nearest: a density of 2.0 gives 5*2+0.5 =
                // 10.5, which the cast makes 10.
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(Constants.mainActivity);
        builder.setTitle("Source");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int item)
                                {
                                    // The photo target file is set for every choice before the
                                    // branch, so the camera request can pass it as EXTRA_OUTPUT.
                                    Constants.mainActivity.image = Constants.appendAttachmentsPath("image.jpg");
                                    // Indices follow the items array (0 photo, 1 gallery picture,
                                    // 2 video capture, 3 gallery video), although they are tested
                                    // in a different order.
                                    if (item==0)
                                    {
                                        //Take picture
                                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Constants.mainActivity.image));
                                        Constants.mainActivity.startActivityForResult(camera, 1212);
                                    }
                                    else if (item==1)
                                    {
                                        //Load picture from gallery
                                        Intent intent = new Intent();
                                        intent.setType("image/*");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        Constants.mainActivity.startActivityForResult(intent, 1213);
                                    }
                                    else if (item==3)
                                    {
                                        //Load video from gallery
                                        Intent intent = new Intent();
                                        intent.setType("video/*");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        Constants.mainActivity.startActivityForResult(intent, 1214);
                                    }
                                    else if (item==2)
                                    {
                                        //Take video
                                        Intent camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                        // EXTRA_DURATION_LIMIT is measured in seconds, so the
                                        // request is for clips of at most 20 seconds.
                                        camera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20); //ask limitation to the camera app
                                        Constants.mainActivity.startActivityForResult(camera, 1215);
                                    }
                                }
                                }
                ).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns false, leaving option items to the activity or other fragments.
        return false;
    }



    /**
     * Single entry point used after every change; it always loads without a contact filter.
     */
    public void reloadList()
    {
        if (Constants.DEBUG_LISTS)
        {
            Constants.Log("updating list chats " + Constants.CURRENT_CHATS_VIEW);
            if (listConversation==null) Constants.Log("listConversation = NULL");
        }
        MessageList_loadFromDB("");
    }

    /**
     * In main view, styles the list top-down, hides the input row, replaces chatsdata with
     * getAllChats(contact) and sets a new adapter using the contactlist layout. In chat view,
     * stacks the list from the bottom, shows the input row, may clear notifications, and refills
     * chatsdata in place with up to limit messages for the current partner and alias.
     */
    @SuppressLint("SimpleDateFormat")
    public void MessageList_loadFromDB(String contact)
    {

        if (Constants.DEBUG_LISTS)
        {
         Constants.Log("CURRENT PARTNER/CURRENT ALIAS/CURRENT_CHATSVIEW = "+ Constants.CURRENT_PARTNER + "/" + Constants.CURRENT_ALIAS + "/["+Constants.CURRENT_CHATS_VIEW + "]");
         if (listConversation==null) Constants.Log("listConversation=null");
        }
         SqlConnector db = new SqlConnector(Constants.ctx);

         // listConversation stays null until onCreateView has run, so loads requested before then
         // change nothing.
         if (Constants.CURRENT_CHATS_VIEW.matches("main") && (listConversation!=null))
         {
             listConversation.setSelector(R.drawable.abc_list_selector_holo_dark);
             listConversation.setBackgroundColor(Color.WHITE);
             listConversation.setStackFromBottom(false);
             listConversation.setClickable(true);
             lyEnterMessage.setVisibility(View.GONE);
             db.open();
             // Replaces the list object; the adapter created just below receives this new list.
             chatsdata = db.getAllChats(contact);
             db.close();
             ListAdapterChats adapter = new ListAdapterChats(
                    Constants.ctx, chatsdata,
                     R.layout.contactlist, new String[]{"from", "message"}, new int[]{R.id.secondLine, R.id.firstLine});
             listConversation.setAdapter(adapter);
         }

         if (Constants.CURRENT_CHATS_VIEW.matches("chat") && (listConversation!=null))
         {
             listConversation.setSelector(R.drawable.message_list_selection);
             listConversation.setBackgroundColor(Color.WHITE);
             // Each setting is changed only when it differs from the current state.
             if (!listConversation.isStackFromBottom()) listConversation.setStackFromBottom(true);
             if (!listConversation.isClickable()) listConversation.setClickable(true);
             if (lyEnterMessage.getVisibility()!=View.VISIBLE) lyEnterMessage.setVisibility(View.VISIBLE);
             // Notifications are cleared only while the activity is not paused.
             if (!Constants.mainActivity.activityPaused) removeNotifications(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS);
             // Cleared and refilled in place rather than replaced, so any adapter already holding
             // this list object keeps the same object.
             chatsdata.clear();
             db.open();
             // limit caps the rows loaded; the scroll listener grows it one page at a time.
             chatsdata.addAll(db.getAllMessages(db.getIdFromName(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS), db.getIdFromAlias(Constants.CURRENT_ALIAS),limit));
             db.close();

             if (chatsdata.size() >0)
             {
                // The newest row's "time" is parsed with the full pattern and reformatted to its
                // day alone. A parse failure is logged, and lastDate keeps its previous value.
                Map<String, String> datum = chatsdata.get(chatsdata.size()-1);
                 SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
                 String time = datum.get("time");
                 try
                 {
                    Date date = format.parse(time);
                    SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");
                    String fD = df.format(date);
                    lastDate = fD;

                } catch (ParseException e) {
                        Constants.Log("Error in MessageList_loadFromDB() "+e.toString());
                } catch (java.text.ParseException e) {
                         Constants.Log("Error in MessageList_loadFromDB() "+e.toString());
                }
                 // Appends a date row when that day is not today.
                 MessageList_checkDate();

             }
             // Pushes the refilled chatsdata to the adapter; in main view the adapter was already
             // set above.
             refreshList();
         }
    }

    public void refreshList()
    {
        // A new adapter uses the messagelist layout. An existing adapter, whichever view created
        // it, is kept and receives the data through refill.
        if (listConversation.getAdapter()==null)
        {
            ListAdapterChats adapter = new ListAdapterChats( Constants.ctx, chatsdata, R.layout.messagelist,
                                                            new String[]{"from", "message"}, new int[]{R.id.secondLine, R.id.firstLine});
            listConversation.setAdapter(adapter);
        }
        else
        {
            ((ListAdapterChats)listConversation.getAdapter()).refill(chatsdata);
        }
    }

    //Adds a date entry if today differs from the date of the last message
    @SuppressLint("SimpleDateFormat")
    public void MessageList_checkDate()
    {
        // Uses the same "dd MMMM yyyy" pattern as MessageList_loadFromDB, so equal days give equal
        // strings. lastDate is then set to today, so a second call on the same day adds nothing.
        Calendar c;
        c = Calendar.getInstance();
        SimpleDateFormat d = new SimpleDateFormat("dd MMMM yyyy");
        String nd = d.format(c.getTime());
        if (!nd.contentEquals(lastDate)) MessageList_addDate();
        lastDate = nd;
    }

    @SuppressLint("SimpleDateFormat")
    public void MessageList_addDate()
    {
        // A date row holds only "type" and the current full timestamp, and is appended at the end,
        // after the newest message.
        Map<String, String> datum=new HashMap<String, String>(1);
        datum.put("type", "date");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
        String fD = df.format(c.getTime());
        datum.put("time", fD);
        chatsdata.add(datum);
    }

/**
 * Requires that startAudio has run, since mRecorder is stopped and released here. Restores the
 * input row: the field, Attach and Audio are shown, the timer text, indicator and Cancel are
 * hidden, and Send is visible only if the field still holds text.
 */
public void stopAudio()
{
    // Clears the shared recording flag in Constants.
    Constants.AudioInProgress = false;

    butAttach.setVisibility(View.VISIBLE);
    editMessage.setVisibility(View.VISIBLE);
    audioTimerText.setVisibility(View.GONE);
    butAudio.setVisibility(View.VISIBLE);
    imRecording.setVisibility(View.GONE);
    if (editMessage.getText().length()>0) butSend.setVisibility(View.VISIBLE);
    else butSend.setVisibility(View.GONE);
    butCancelAudio.setVisibility(View.GONE);

    // The blinking timer is cancelled before the recorder stops, so the indicator stops changing.
    recordingTimer.cancel();
    // A recorder stopped before it has recorded anything throws, and its file holds no clip.
    try {
        mRecorder.stop();
    } catch (RuntimeException e) {
        Constants.Log("stop() failed " + e.toString());
        audioFile.delete();
    }
    mRecorder.release();
    mRecorder=null;
}


/**
 * Switches the input row to recording mode, where Send stays visible to send the clip and Cancel
 * discards it. It then starts the blinking timer and begins recording to a new file in the
 * attachments folder.
 */
public void startAudio()
{
    audiotime = 0;
    audioTimerText.setText("00:00");
    butAttach.setVisibility(View.GONE);
    editMessage.setVisibility(View.GONE);
    audioTimerText.setVisibility(View.VISIBLE);
    butCancelAudio.setVisibility(View.VISIBLE);
    butSend.setVisibility(View.VISIBLE);
    butAudio.setVisibility(View.GONE);
    imRecording.setBackground(Constants.mainActivity.getResources().getDrawable(R.drawable.ic_audio_recording));
    imRecording.setVisibility(View.VISIBLE);


    recordingTimer.start();
    Calendar c = Calendar.getInstance();
    // The file name is the current time to the second plus an extension, prefixed by the alias's
    // central id, so each second gives a different name.
    SimpleDateFormat df = new SimpleDateFormat("ddMMMMyyyyHHmmss");
    String fd = df.format(c.getTime());

    mRecorder = new MediaRecorder();
    // MediaRecorder needs this order: source, output format, encoder, output file, then prepare
    // and start.
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

    SqlConnector db = new SqlConnector(Constants.ctx);
    db.open();

    // The format depends on the partner's regid. When it contains "APA", the clip is AMR in a 3GPP
    // container with ".a"; otherwise it is AAC in MPEG-4 with ".m4a". The ".a" ending is what the
    // item click and list-update handlers test to recognise audio.
    if (db.getContactsRegid(Constants.CURRENT_PARTNER,Constants.CURRENT_ALIAS).contains("APA"))
    {
        Log.e("SYNchat", "Sending audio to Android");
        fd+=".a"; //Send AMR file for Android devices
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    }
    else
    {
        //send MP4 file for Apple devices
        Log.e("SYNchat", "Sending audio to Apple");
        fd+=".m4a";
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    // The full path lies in the attachments folder and is kept in audioFile for the send and
    // cancel paths.
    audioFile = Constants.appendAttachmentsPath(db.getCentralIdFromAlias(Constants.CURRENT_ALIAS) + fd);
    db.close();

    mRecorder.setOutputFile(audioFile.getAbsolutePath());

    // A prepare failure is only logged.
    try {
        mRecorder.prepare();
    } catch (IOException e) {
        Constants.Log("prepare() failed");
    }
    mRecorder.start();
}




    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.butAudio:
                // The message field is hidden only while recording, so its visibility decides
                // whether the Audio button starts or stops a recording.
                if (editMessage.getVisibility()==View.VISIBLE) startAudio();
                else stopAudio();
                break;
            case R.id.butAttach:
                AttachPicture();
                break;
            case R.id.butCancelAudio:
                // Cancel stops recording and deletes the clip, so it is never queued.
                stopAudio();
                audioFile.delete();
                break;
            case R.id.butSend:
                // Cancel is visible only during recording, so Send then sends the clip instead of
                // text.
                if (butCancelAudio.getVisibility() == View.VISIBLE)
                {
                    //SendAUDIO
                    stopAudio();
                    SqlConnector db = new SqlConnector(Constants.ctx);
                    db.open();
                    // The clip is queued with its path as the attachment and empty text; the text
                    // branch below passes an empty attachment and the field text. Both then run
                    // the send queue, reload and scroll.
                    db.addMessage(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS, "O", audioFile.toString(), "", "0", 0,0,"",0);
                    db.close();
                    Constants.sendMessages(getActivity().getApplicationContext());
                    MessageList_loadFromDB("");
                    scrollDown();
                }
                else
                {
                    SqlConnector db = new SqlConnector(Constants.ctx);
                    db.open();
                    db.addMessage(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS, "O", "", editMessage.getText().toString(), "0", 0,0,"",0);
                    if (Constants.DEBUG_MESSAGES) Constants.Log("Message to send added to db " + editMessage.getText().toString() + " PARTNER="+Constants.CURRENT_PARTNER + " / ALIAS="+Constants.CURRENT_ALIAS);
                    db.close();
                    // The field is cleared only after its text has been stored, which also brings
                    // back Attach and Audio through the text watcher.
                    editMessage.setText("");
                    Constants.sendMessages(getActivity().getApplicationContext());
                    // The reload reads the just-queued row back so it appears at once.
                    MessageList_loadFromDB("");
                    scrollDown();
                }
                break;
        }
    }


    /**
     * Queries unread messages matching the shown filter; only when there are none is notification
     * id 1 cancelled.
     */
    public void removeNotifications(String contact, String alias)
    {
        if (Context.NOTIFICATION_SERVICE != null) //Cancel notifications if no NEW messages
        {
            SqlConnector db = new SqlConnector(Constants.ctx);
            db.open();
            Cursor cursor = db.db.query("messages", Constants.messages_allColumns,
                    "(mtype != 1) AND (mtype != 2) AND (mtype == 10) AND (read==0)", null, null, null, null);

        if (cursor.getCount()==0)
        {
            NotificationManager nMgr = (NotificationManager)Constants.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(1);
        }
        cursor.close();
        db.close();
    }
}


/**
 * Label and icon for one source entry; toString supplies the text that ArrayAdapter puts in text1.
 */
public static class Item
{
    public final String text;
    public final int icon;

    public Item(String text, Integer icon) {
        this.text = text;
        this.icon = icon;
    }
    @Override
    public String toString() {
        return text;
    }
}


    @Override
    public void onResume()
    {
        // Receivers are registered here again only when DEBUG_ACTIVITY is set; otherwise those
        // from onCreate stay registered until onDestroy.
        if (Constants.DEBUG_ACTIVITY)
        {
            Constants.Log("OnResume CHATS fragment");
            registerBroadcastReceivers();
        }
        // Returning to chat view scrolls to the newest message.
        if (Constants.CURRENT_CHATS_VIEW.matches("chat")) scrollDown();
        super.onResume();
    }


    @Override
    public void onPause()
    {
        // Likewise, receivers are unregistered here only when DEBUG_ACTIVITY is set.
        if (Constants.DEBUG_ACTIVITY)
        {
            Constants.Log("OnPause CHATS fragment");
            unregisterBroadcastReceivers();
        }
        super.onPause();

    }


    @Override
    public void onDestroy()
    {
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    //Unregister broadcast receivers
    private void unregisterBroadcastReceivers()
    {
        if (Constants.DEBUG_ACTIVITY) Constants.Log("Unegistering broadcast receivers CHATS...");

        // Receivers live in static Constants fields, so whichever fragment instance runs this
        // removes the current ones.
        LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_listUpdate);
        LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_stopAudio);
        LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_listUpdateProgress);
    }

    /**
     * Builds the three receivers and stores them in static Constants fields. Each existing one,
     * possibly from an earlier instance of this fragment, is unregistered first, so only one copy
     * of each receives broadcasts.
     */
    private void registerBroadcastReceivers()
    {
        if (Constants.DEBUG_ACTIVITY) Constants.Log("Registering broadcast receivers CHATS...");
        if (Constants.Receiver_stopAudio!=null)
        {
            if (Constants.DEBUG_MEDIA) Constants.Log("Receiver_stopAudio already existing. Unregistering...");
            LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_stopAudio);
        }
        Constants.Receiver_stopAudio = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (Constants.DEBUG_MEDIA) Constants.Log("Stopping audio");
                // Acts only while the recording indicator is shown, that is between startAudio and
                // stopAudio, so a broadcast never reaches stopAudio without a running recorder.
                // The clip is deleted, as with Cancel.
                if (imRecording.getVisibility()==View.VISIBLE)
                {
                    stopAudio();
                    audioFile.delete();
                }
            }
        };

        //Broadcast Receiver to refresh lists
        if (Constants.Receiver_listUpdate!=null)
        {
            if (Constants.DEBUG_ACTIVITY) Constants.Log("Receiver_listUpdate already existing. Unregistering...");
            LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_listUpdate);
        }
        Constants.Receiver_listUpdate = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Broadcasts without both "from" and "to" extras are ignored; with both, the list
                // reloads whatever conversation is open.
                if (intent.hasExtra("from") && (intent.hasExtra("to"))) //refresh list from notification
                {
                    String from = intent.getStringExtra("from");
                    String to = intent.getStringExtra("to");
                    if (Constants.DEBUG_ACTIVITY) Constants.Log("refresh list from notification ");

                    reloadList();
                    if (intent.hasExtra("audio") && Constants.CURRENT_CHATS_VIEW.matches("chat") && Constants.CURRENT_ALIAS.matches(Constants.cleanName(to)) && (Constants.CURRENT_PARTNER.matches(Constants.cleanName(from))) && (chatsdata.size()>0))
                    {
                            // With an "audio" extra for the open conversation, the last row's
                            // attachment is checked. If it ends in ".a" and the adapter's player
                            // is not playing, that clip is played from the attachments folder,
                            // playSeconds and playingPosition are set on the adapter, and
                            // progressUpdater is posted one second later. Any failure is logged.
                            String att = chatsdata.get(chatsdata.size()-1).get("attachment");
                            if (Constants.DEBUG_MEDIA) Constants.Log("att="+att);
                            if (att!=null)
                            if ((att.length()>2) && (att.substring(att.length()-2, att.length()).contentEquals(".a"))) //last attached file is an audio file
                            {
                                ListAdapterChats mla = (ListAdapterChats)listConversation.getAdapter();
                                if ((listConversation!=null) && (mla != null))
                                if (mla.player != null)
                                {
                                    if (!mla.player.isPlaying())
                                    {
                                        File file = new File(att);
                                        String at = Constants.getAttachmentsPath() + "/" + file.getName();

                                        try
                                        {
                                            mla.player.reset();
                                            mla.player.setWakeMode(Constants.ctx, PowerManager.PARTIAL_WAKE_LOCK);
                                            mla.player.setDataSource(at);
                                            mla.player.prepare();
                                            mla.player.start();
                                            mla.playSeconds = 0;
                                            mla.playingPosition = chatsdata.size() - 1;
                                            mla.progressHandler.postDelayed(mla.progressUpdater, 1000);
                                        } catch (Exception e) {
                                            Constants.Log("error playing file " + e.toString() + " / " + at);
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        };

        //Broadcast receiver to refresh list progress
       if (Constants.Receiver_listUpdateProgress!=null)
       {
            if (Constants.DEBUG_ACTIVITY) Constants.Log("Receiver_listUpdateProgress already existing. Unregistering...");
            LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(Constants.Receiver_listUpdateProgress);
       }

       Constants.Receiver_listUpdateProgress = new BroadcastReceiver()
       {
           @Override
           public void onReceive(Context context, Intent intent)
           {
                // Progress updates need dbid, from and to extras. They reach the adapter only when
                // the open conversation matches the cleaned from and to names, and the dbid and
                // progress strings pass through unchanged.
                if (intent.hasExtra("dbid") && (intent.hasExtra("from")) && (intent.hasExtra("to")))
                {
                    String from = intent.getStringExtra("from");
                    String to = intent.getStringExtra("to");

                    if (Constants.CURRENT_CHATS_VIEW.matches("chat") && Constants.CURRENT_ALIAS.matches(Constants.cleanName(to)) && Constants.CURRENT_PARTNER.matches(Constants.cleanName(from)))
                    {
                        ((ListAdapterChats)listConversation.getAdapter()).refreshprogress(intent.getStringExtra("dbid"),intent.getStringExtra("progress"));
                    }
                }
           }
        };

       //Register all broadcast receivers
       if (Constants.ctx==null) Log.e("SYNchat","NULL CONTEXT CHATS!!!");
       else
       {
           // Each receiver listens to one local action: list update, stop audio or progress.
           // Without Constants.ctx nothing is registered and an error is logged.
           LocalBroadcastManager.getInstance(Constants.ctx).registerReceiver(Constants.Receiver_listUpdate,  new IntentFilter("SYNchat_updatelist"));
           LocalBroadcastManager.getInstance(Constants.ctx).registerReceiver(Constants.Receiver_stopAudio,  new IntentFilter("SYNchat_stopaudio"));
           LocalBroadcastManager.getInstance(Constants.ctx).registerReceiver(Constants.Receiver_listUpdateProgress,  new IntentFilter("SYNchat_updateprogress"));
       }
    }
}
