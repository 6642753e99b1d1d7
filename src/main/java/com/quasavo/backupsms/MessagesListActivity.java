/*
 * Shows the messages of one conversation, held in the shared static list AppSharedPrefs.mMessages,
 * under a title made from the first message's address and name. onCreate sorts that list
 * newest-first and binds the same list instance to a MessageArrayAdapter. The options menu
 * switches between newest-first and oldest-first by re-sorting that list in place and notifying
 * the adapter. Tapping a row opens a dialog of four actions on the tapped message: share its text,
 * copy it, open the dialer, or start a new SMS. Because sorting changes the shared list itself,
 * the chosen order is also what any other reader of AppSharedPrefs.mMessages sees.
 */
package com.quasavo.backupsms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesListActivity extends ListActivity {	

	/**
	 * Action codes stored under the "action" key of each dialog row map and compared again in the
	 * dialog's click listener.
	 */
	public static final int ACTION_FORWARD = 1;
	public static final int ACTION_COPY_TO_CLIPBOARD = 2;
	public static final int ACTION_DIAL_NUMBER = 3;
	public static final int ACTION_SEND_NEW_MESSAGE = 4;

	/**
	 * Holds SORT_DATE_DESC or SORT_DATE_ASC. onCreate sets it to SORT_DATE_DESC, and the order
	 * menu item flips it.
	 */
	private int mSortOrder;	
	private final int SORT_DATE_DESC = 1;
	private final int SORT_DATE_ASC = 2;
	
	private MessageArrayAdapter mMessageAdapter;
	

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    
        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the R.id.action_order item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.message_order, menu);
        return super.onCreateOptionsMenu(menu);
    }    
    

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays true for the order item. Any other item returns whatever the superclass reports.
    	boolean result = true;
    	
    	String message;
        switch (item.getItemId()) {
            case R.id.action_order:
        		// The order is flipped first and the list is then sorted to match the new value.
        		// Starting from SORT_DATE_DESC, the first tap sorts ascending and shows the
        		// ascending toast.
        		if(mSortOrder == SORT_DATE_DESC)
        			mSortOrder = SORT_DATE_ASC;
        		else
        			mSortOrder = SORT_DATE_DESC;
            	
            	if(mSortOrder == SORT_DATE_DESC)
            	{
	   	        	Collections.sort(AppSharedPrefs.mMessages, messageDateDescComparator);             		
	   	        	message = getString(R.string.message_order_date_desc);
            	}
            	else
            	{
	   	        	Collections.sort(AppSharedPrefs.mMessages, messageDateAscComparator); 
	   	        	message = getString(R.string.message_order_date_asc);
            	}

            	// The adapter wraps this same list, so sorting in place and notifying is enough to
            	// redraw the rows.
            	mMessageAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                toast.show();            	
                break;
            default:
            	result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }    
    

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// With no messages both values stay empty, and the title becomes a single space.
    	String address = "";
    	String name = "";
    	
    	super.onCreate(savedInstanceState);
    	
    	if(AppSharedPrefs.mMessages != null && AppSharedPrefs.mMessages.size() > 0)
    	{
	    	// The title comes from the first entry before sorting, so it reflects whatever order
	    	// the list arrived in.
	    	SMSObject smsObj = AppSharedPrefs.mMessages.get(0);

	    	address = smsObj.mAddress;
	    	name = smsObj.mName;
	    	
	    	if(address == null) address = "";
	    	if(name == null) name = "";
    	}
    	
    	// Null address or name fields were replaced with "", so the text "null" never appears in
    	// the title.
    	setTitle(address + " " + name);
    	setContentView(R.layout.activity_threadslist);
    	
    	//sort; a missing list is shown as an empty one
    	if (AppSharedPrefs.mMessages == null)
    		AppSharedPrefs.mMessages = new ArrayList<SMSObject>();
    	// The view always opens newest-first, which matches the starting value of the toggle.
    	mSortOrder = SORT_DATE_DESC;
    	Collections.sort(AppSharedPrefs.mMessages, messageDateDescComparator);
		
        // The adapter receives the shared list itself, not a copy made here, so later in-place
        // sorts show through it.
        mMessageAdapter = new MessageArrayAdapter(this, R.layout.message_listitem, AppSharedPrefs.mMessages);
        setListAdapter(mMessageAdapter);   
    	        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @SuppressLint("NewApi")
			@Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
            {          
            	// The row position is passed on unchanged. selectAction checks it against the
            	// current list size.
            	selectAction(position);
            }
        }); 
    } 
    
    
    
    public void selectAction(int position)
    {    
    	// Positions outside the list are ignored, so a tap on a row the list no longer holds does
    	// nothing.
    	if(position < 0 || position >= AppSharedPrefs.mMessages.size()) return;
    	
    	// Declared final so the dialog's click listener can use the tapped message after this
    	// method returns.
    	final SMSObject smsObj = AppSharedPrefs.mMessages.get(position);
    	
    	// Wraps this activity in the device-default theme so the dialog uses that style.
    	AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        final ListView listView = new ListView(this);        
        
        // Each row map holds "title", the text shown, and "action", the code read back on click.
        // The order of the adds is the order of the rows on screen.
        List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        
        Map<String, Object> map = new HashMap<String, Object>();
	    map.put("title", getString(R.string.action_forward));
	    map.put("action", ACTION_FORWARD);
	    myData.add(map);

        map = new HashMap<String, Object>();
	    map.put("title", getString(R.string.action_copy_to_clipboard));
	    map.put("action", ACTION_COPY_TO_CLIPBOARD);
	    myData.add(map);        
        
        map = new HashMap<String, Object>();
	    map.put("title", getString(R.string.action_dial_number));
	    map.put("action", ACTION_DIAL_NUMBER);
	    myData.add(map);  
	    
        map = new HashMap<String, Object>();
	    map.put("title", getString(R.string.action_send_new_message));
	    map.put("action", ACTION_SEND_NEW_MESSAGE);
	    myData.add(map);	    
	    
	    
        bDialog.setView(listView);
        bDialog.setTitle(getString(R.string.message_options));
        
        // The dialog is created before the listener is attached, so the listener can capture
        // aDialog and cancel it after an action.
        final Dialog aDialog = bDialog.create();
        
        // Binds each map's "title" value to the R.id.title view of single_listitem.
        final SimpleAdapter adapter = new SimpleAdapter(MessagesListActivity.this, myData, R.layout.single_listitem, 
        		new String[] {"title"}, new int[] {R.id.title});
        
        listView.setAdapter(adapter);                
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
        	@SuppressLint("NewApi")
			@Override 
        	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Dialog Clicked         	
            	int action = (Integer)(((Map)(listView.getItemAtPosition(position))).get("action"));
            	
            	// The action code is read back from the map of the tapped dialog row.
            	if(action == ACTION_FORWARD)
            	{
		            // ACTION_SEND with the MIME type for the "txt" extension lets any app that
		            // accepts shared text receive the message body.
		            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
		            intent.setType(type);
		            intent.putExtra(android.content.Intent.EXTRA_TEXT, smsObj.mBody);
		            
		    		// If no app can handle the intent, the exception is swallowed and the dialog
		    		// still closes below.
		    		try {
		    			startActivity(intent);
		    		}
		    		catch(ActivityNotFoundException e)
		    		{
		    			
		    		}            	
            	}
            	else if(action == ACTION_COPY_TO_CLIPBOARD)
            	{ 
            		// Before Honeycomb (API 11) the text-only android.text.ClipboardManager is
            		// used. From API 11 the body goes in as a ClipData whose label is the sender
            		// address.
            		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		            {
					    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
					    clipboard.setText(smsObj.mBody);            			
		            }
		            else
		            {
		        	    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			            android.content.ClipData clip = android.content.ClipData.newPlainText(smsObj.mAddress, smsObj.mBody); 
			            clipboard.setPrimaryClip(clip);
		            }		    					    

		            // The confirmation toast is shown on either clipboard path.
		            Toast toast = Toast.makeText(MessagesListActivity.this, getString(R.string.message_copied_to_clipboard), Toast.LENGTH_SHORT);
		            toast.show();            	
            	}
            	else if(action == ACTION_DIAL_NUMBER)
            	{
            		Intent dialIntent = new Intent();
            		dialIntent.setAction(Intent.ACTION_VIEW);
            		// ACTION_VIEW with a "tel:" URI opens the dialer with the address filled in.
            		// It does not place the call.
            		dialIntent.setData(Uri.parse("tel:" + smsObj.mAddress));
    		    	
    		    	try {
    		    		startActivity(dialIntent);
    		    	}
    		    	catch(ActivityNotFoundException e)
    		    	{
    			
    		    	}            		
            	}
            	else if(action == ACTION_SEND_NEW_MESSAGE)
            	{
            		// ACTION_SENDTO with an "smsto:" URI opens a messaging app addressed to this
            		// message's sender.
            		Uri uri = Uri.parse("smsto:" + smsObj.mAddress);
            		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
             
    		    	try {
    		    		startActivity(sendIntent);
    		    	}
    		    	catch(ActivityNotFoundException e)
    		    	{
    			
    		    	}            		
            	}
            	
            	// Runs after every branch, including an unmatched code, so the dialog always
            	// closes after a tap.
            	aDialog.cancel();            	
            } 	
        }); 
        
        aDialog.show();        
    }
    
    
    
    /**
     * Sorts larger mSmsTime first: comparing times 5 and 9 returns 1, so 9 comes before 5. Equal
     * times return 0, and because Collections.sort is stable they keep their relative order. A
     * null entry makes the comparison inside the try throw, which yields 0.
     */
    private final Comparator<Object> messageDateDescComparator = new Comparator<Object>() {
        @Override
        public final int compare(Object a, Object b) {
        	int result = 0;
        	
        	SMSObject entry1 = (SMSObject)a;
        	SMSObject entry2 = (SMSObject)b;
            try {
    	        if(entry1.mSmsTime > entry2.mSmsTime)
    	        	result = -1;
    	        else if(entry1.mSmsTime < entry2.mSmsTime)
    	        	result = 1;
            }
            catch(Exception e)
            {
                result = 0;            	
            }
            
            return result;
        }
    };  
    
    
    
    /**
     * Mirror of the descending comparator that puts smaller mSmsTime first, with the same 0 for
     * ties and null entries.
     */
    private final Comparator<Object> messageDateAscComparator = new Comparator<Object>() {
        @Override
        public final int compare(Object a, Object b) {
        	int result = 0;
        	
        	SMSObject entry1 = (SMSObject)a;
        	SMSObject entry2 = (SMSObject)b;
            try {
    	        if(entry1.mSmsTime > entry2.mSmsTime)
    	        	result = 1;
    	        else if(entry1.mSmsTime < entry2.mSmsTime)
    	        	result = -1;
            }
            catch(Exception e)
            {
                result = 0;            	
            }
            
            return result;
        }
    };     

 
    
    @Override
    public void onStart() {
        // Adds nothing beyond the superclass call.
        super.onStart();    
    }	
    
}
