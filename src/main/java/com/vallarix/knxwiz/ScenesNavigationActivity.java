package com.vallarix.knxwiz;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.knxlibrary.KNXCommunicationService;
import com.vallarix.knxwiz.knxlibrary.KNXScene;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/*
 * An activity that allows user to interact with scenes. The user can activate them.
 */

public class ScenesNavigationActivity extends ListActivity{
	private static final String TAG = "knxWiz - ScenesNavigationActivity";
	private static Context context;

    private ConnectionState connState;
    
	/**
	 * Stays unset if the constructor throws in onCreate. onResume's open() then fails inside its
	 * try, clears this field, shows the error and returns before the service and receiver are
	 * started, so onPause has nothing to release.
	 */
	public static KNXStructuredHandler knxComponents;
	
	private Intent knxCommServIntent;
	
	// broadcast receiver to receive intent messages sent by KNXCommunicationService to everyone
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
    	public void onReceive(Context context, Intent intent){
    		// connState comes with the options menu, which may be created after onResume.
    		if (connState != null) connState.updateByIntent(intent);
    	}
    };
    
	// ============================ Methods =======================================================================================
	
	// onCreate - Called when the activity starts
	@Override
	protected void onCreate(Bundle savedInstanceState){
		Common.log(Log.DEBUG, TAG, "onCreate: entrou");
		super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.onepane_with_bar_list);
        setTitle(R.string.app_name);
		context = this;
        
        knxCommServIntent = new Intent(this, KNXCommunicationService.class);

		Common.log(5, TAG, "onCreate: vai abrir o knxComponents");
		try { knxComponents = new KNXStructuredHandler(this); }
		catch (Exception e){ Log.i(TAG,"onCreate: failed to open KNXStructuredHandler object"); }
		Common.log(Log.DEBUG, TAG, "onCreate: terminou");
	}
	
	// onCreateOptionsMenu - Creates the action bar menu of this activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_menu, menu);
		// Of this shared menu, only the connection state light is used here.
		menu.findItem(R.id.buttonOptions).setVisible(false);
		menu.findItem(R.id.buttonRefresh).setVisible(false);
		// connection state
		connState = new ConnectionState(this, menu.findItem(R.id.connStateLight));
        connState.initialUpdate();
		return true;
	}
	
	// onOptionsItemSelected - Defines the actions if an item in the menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Intent i = null;
		
		switch(item.getItemId()){
            case R.id.menu_preferences:
                            i = new Intent(this, PreferencesActivity.class);
                            break;
            }
		
		if (i != null){
            try { startActivity(i); }
            catch(Exception e){
				Common.log(1, TAG, "onOptionsItemSelected: error launching Intent: " + e.getMessage());
			}
        }
		
		return super.onOptionsItemSelected(item);
    }
	
	// onStart - Called by the system when the user sees the activity. Used by Google Analytics
	@Override
	protected void onStart(){
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	// onResume - Called by the system when user resumes using the activity
	@Override
	protected void onResume(){
		super.onResume();
		Common.log(5, TAG, "onResume: started");
		
		// Opened on every resume and closed in onPause, so the handler is held open only while the
		// screen is visible.
		try { knxComponents.open(); }
		catch (Exception e){
			Common.log(1, TAG, "onResume: failed to open knxComponents");
			Common.longToast(context,R.string.toast_general_criticalError," (ScenesNavigationActivity: 100)");
			knxComponents = null;
			return;
		}
		Common.log(5, TAG, "onResume: vai construir knxComponents das tabelas");
		// A failed build only shows a toast; the service, receiver, PIN check and list update
		// still run.
		if (!knxComponents.buildFromTables(false)){
			Common.log(1, TAG, "onClick: failed to build from tables");
			Common.longToast(context,R.string.toast_general_criticalError," (ScenesNavigationActivity: 150)");
		}
		
		// ask KNXCommunicationService for updates
		startService(knxCommServIntent);
		registerReceiver(broadcastReceiver, new IntentFilter(KNXCommunicationService.BROADCAST_ACTION));
		
		// Checking if PIN number has been previously set
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The PIN check runs on every resume, and its result comes back through onActivityResult.
	    Common.launchPinCheck(context, sharedPrefs);

		// Rebuilt on each resume so the list reflects the tables just loaded.
		updateListView();
		Common.log(5, TAG, "onResume: finished");
	}
	
	// onPause - Called by the system as user pauses the activity. Performed in order to free resources when not in use
	@Override
	protected void onPause(){
		if (knxComponents != null){
			knxComponents.close();
			unregisterReceiver(broadcastReceiver);
			stopService(knxCommServIntent);
		}
		super.onPause();
	}
	
	// onStop - Called by the system when the user ends using the activity. Used by Google Analytics
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	// onDestroy - Called when the activity is terminated
	@Override
	protected void onDestroy(){
		BugSenseHandler.closeSession(this);
		super.onDestroy();
	}
	
	// onActivityResult - Treats the result received from other activities, in this case the PIN check
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Executes operations if the returning activity is the PinManagementActivity
		Common.pinResultCheck(requestCode, resultCode, data, context);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// onListItemClick - called when an item is pressed in the listview
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
        super.onListItemClick(l, v, position, id);
        // id is the scene id, not the row position, because the adapter overrides getItemId.
        final long sceneId = id;
        
        // Execute only if there is active connection
        if (knxComponents.isLinkActive()){
        	AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    	alert.setTitle(R.string.dialog_scene_activate_title);
	    	alert.setMessage(R.string.dialog_scene_activate_message);
	    	alert.setPositiveButton(R.string.general_button_activate, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int whichButton){
	    			// Writing to the bus runs in an AsyncTask so it stays off the UI thread.
	    			new WriteToKNX(sceneId).execute();
	    		}
	    	});
	    	alert.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int whichButton){
	    		  // Canceled.
	    		}
	    	});
	    	alert.show();
        }
        else Common.shortToast(context,R.string.toast_devNav_noConnectionCantExecute);
    }
    
	// onClick - treats any button clicks. It is referred in the XML layout file
	public void onClick(View view){
		Common.log(Log.DEBUG, TAG, "onClick: detetou um click em " + view.getId());
		Intent i = null;
		MapBuilder eventMap = null;
		
		// Detects which button was pressed and does the corresponding action
		switch(view.getId()){
			case R.id.buttonOptions:
				eventMap = MapBuilder.createEvent("ui_action","button_press","Preferences",null);
				i = new Intent(this, PreferencesActivity.class);
				break;
		}
		
		// Sends event to Google Analytics
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    if (easyTracker != null && eventMap != null){
	    	easyTracker.send(eventMap.build());
		    Common.log(5, TAG,"onClick: Event sent");
	    }
	    else Common.log(1, TAG,"onClick: Could not send event");
		
	    if (i != null){
			try { startActivity(i); }
			catch(Exception e){
				Common.log(1, TAG, "onClick: error launching Intent: " + e.getMessage());
			}
		}
	}
	
    // updateListView - function that will provide the listview with the corresponding scene items
    private void updateListView(){
    	ArrayAdapter<KNXScene> adapter = new ArrayAdapter<KNXScene>(this,android.R.layout.simple_list_item_1,
    																			knxComponents.getAllScenes()){
    		public View getView(int position, View convertView, ViewGroup parent){
    			TextView row;
    			// Rows are recycled through convertView; a new one is inflated only when none is
    			// offered.
    			if (convertView == null){
    				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService
    																				 (Context.LAYOUT_INFLATER_SERVICE);
    				row = (TextView)inflater.inflate(android.R.layout.simple_list_item_1, null);
    			}
    			else row = (TextView)convertView;

    			KNXScene scene = getItem(position);
    			row.setText(scene.getLabel());
    			// The text colour is set on every row, recycled ones included.
    			row.setTextColor(getResources().getColor(R.color.Black));
    			return row;
    		}
    		
    		// Returns the scene id so that onListItemClick receives it as id.
    		public long getItemId(int position){
    			return getItem(position).getId();
    		}
    	};

        setListAdapter(adapter);
    }
    
    // =============================== inner classes ========================================================================
    
    // WriteToKNX - class to perform the writing to the knx bus. Will activate the scene
    private class WriteToKNX extends AsyncTask<Void, Void, Void>{

    	public long sceneId;
    	
    	public WriteToKNX(long sceneId) { this.sceneId = sceneId; }
    	
    	protected Void doInBackground(Void... inputs){
			// The outcome of useScene is not passed back to the UI.
			knxComponents.useScene(sceneId);
    		return null;
    	}
    }
}
