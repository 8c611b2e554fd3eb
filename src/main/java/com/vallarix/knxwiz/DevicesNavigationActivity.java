package com.vallarix.knxwiz;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXCommunicationService;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows KNX devices grouped by L1 and L2 group names in one of three work modes. Much of its state
 * is static, so it is shared across instances and outlives recreation.
 */
public class DevicesNavigationActivity extends ExpandableListActivity{

	private static final String TAG = "knxWiz - DevicesNavigationActivity";
	private static Context context;
	private static SharedPreferences sharedPrefs;
	private Intent knxCommServIntent;
	private BroadcastReceiver broadcastReceiver;
	private boolean isBrandNew = true;
	private ConnectionState connState;
	public static KNXStructuredHandler knxComponents;
	private static ProgressDialog dialog;
	private static DevicesExpandableListAdapter expandableListAdapter;
	private static ExpandableListView expandableList;
	/**
	 * Set when back is pressed during a refresh and cleared in onResume. Public so it can be read
	 * outside this class.
	 */
	public static boolean refreshThreadStop;
	private static boolean statesHaveBeenUpdatedAtLeastOnce;
	private static int iconSizeToUse; // 1=pequenos, 2=grandes
	private static int workMode;
	/**
	 * -1 means no group is expanded.
	 */
	private int currentlyExpandedGroupPosition;
	private DialogInterface.OnDismissListener actionEditDialogDismiss;
	private static DevicesNavigationStateRefresh refreshThread;
	private static HashMap<Long,String> lastRefreshResults;
	
	/**
	 * Read from the int extra "workMode". SHOW_ALL is used when the extra is absent.
	 */
	public static final class workModes {
		public static final int SHOW_ALL = 10; // mostra todos os devices; é o modo por omissão se nada for passado ao iniciar
		public static final int SHOW_ALL_FAVORITES = 20; // mostra todos os devices favoritos
		public static final int SHOW_ACTIVE_SWITCHES = 30; // mostra os devices activos, depois de ler o device status
	}
	
	//APP INITIALIZATION
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Common.log(5, TAG, "onCreate: started");
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(this,"YOUR_BUGSENSE_API_KEY");
		
		setContentView(R.layout.onepane_with_bar_expandable_list);
		setTitle(R.string.app_name);
		
		//Set "global" vars
		context = this;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		knxCommServIntent = new Intent(this, KNXCommunicationService.class);
		
		//Set up the broadcastreceiver to get connection state information from the service
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context localContext, Intent intent){
				if (intent!=null){
					// connState comes with the options menu, which may be created after onResume.
					if (connState!=null) connState.updateByIntent(intent);
					// Only the first connection broadcast per instance can trigger an automatic
					// refresh. In SHOW_ACTIVE_SWITCHES it always refreshes, because the list is
					// empty without a read. In other modes it refreshes only if the
					// refreshDevViewOnStart preference is set. Either way it is skipped if a read
					// already succeeded.
					if (isBrandNew && workMode!=workModes.SHOW_ACTIVE_SWITCHES){ // Ocorre quando o estado da ligação chega pela 1ª vez neste objeto APK. Se não estiver no modo 'SHOW_ACTIVE_SWITCHES'
						isBrandNew=false;
						boolean refreshAuto = sharedPrefs.getBoolean("refreshDevViewOnStart", false);
						if (refreshAuto && !statesHaveBeenUpdatedAtLeastOnce) updateStatus();
					}
					else if (isBrandNew && workMode==workModes.SHOW_ACTIVE_SWITCHES){ // Se estiver no modo 'SHOW_ACTIVE_SWITCHES'
						isBrandNew=false;
						if (!statesHaveBeenUpdatedAtLeastOnce) updateStatus();
					}
				}
			}
		};
		
		//Just to have something here in case the user escapes before doing a refresh
		expandableListAdapter=null;
		// Static, so it must be reset for each new instance.
		statesHaveBeenUpdatedAtLeastOnce = false;
		
		//Vê se a forma como iniciou a app está bem ou não
		workMode = getIntent().getIntExtra("workMode", workModes.SHOW_ALL);
		
		//Open the KNX structured components catalog
		Common.log(5, TAG, "onCreate: vai abrir o knxComponents");
		try{
			knxComponents = new KNXStructuredHandler(this);
		} catch (Exception e){// catching all exception types
			Common.log(1, TAG, "onCreate: failed to open KNXStructuredHandler object");
		}
		
		Common.log(5, TAG, "onCreate: vai criar a expandable list");
		
		//Set up expendable list
		expandableList = getExpandableListView();
		
		//Move the expander bitmap, to not cover the icon
		expandableList.setIndicatorBounds(Common.pixelsFromDPs(this,10), Common.pixelsFromDPs(this, 41));
		
		//This is used to keep track of the last expanded element (to autocollapse)
		currentlyExpandedGroupPosition=-1;
		
		//The expandable list element edit dialog
		actionEditDialogDismiss = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Common.log(5, TAG, "onCreate: actionEditDialogDismiss: dismissed");
			}
		};
		
		Common.log(5, TAG, "onCreate: finished");
	}
	
	//ACTION BAR FUNCTIONS
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.action_bar_menu, menu);
		 
		//Make the options button invisible
		menu.findItem(R.id.buttonOptions).setVisible(false);
		
		// Created here because it drives the menu's connection light item.
		connState = new ConnectionState(this, menu.findItem(R.id.connStateLight));
		connState.initialUpdate();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		actOnClick(item.getItemId());
		return super.onOptionsItemSelected(item);
	}
	
	
	//ANDROID ACTIVITY LIFECYCLE
	
	@Override
	protected void onStart(){
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Common.log(5, TAG, "onResume: started");
		
		// In active-switches mode the kept results are dropped so the list comes from a fresh
		// read.
		if (workMode==workModes.SHOW_ACTIVE_SWITCHES) lastRefreshResults=null;	//It's a fresh start so let's reset this
		
		//Open the KNX structured components catalog
		try{
			knxComponents.open();
		} catch (Exception e){// catching all exception types
			Common.log(1, TAG, "onResume: failed to open knxComponents");
			// Each call site uses a different suffix, so the toast shows which step failed.
			Common.longToast(context,R.string.toast_general_criticalError, " (DevicesNavigationActivity: 100)");
			// Cleared so that onPause, like this resume, leaves the catalog, receiver and service.
			knxComponents=null;
			finish();
			return;
		}
		
		//We run this now because we might have changed the method of obtaining the devices
		Common.log(5, TAG, "onResume: vai construir knxComponents das tabelas");
		if (workMode==workModes.SHOW_ALL_FAVORITES){
			if (!knxComponents.buildFromTables(true)){ // "true" tells the code to use only favorites
				Common.log(1, TAG, "onClick: failed to build from tables");
				Common.longToast(context, R.string.toast_general_criticalError, " (DevicesNavigationActivity: 150)" );
				finish();
			}
		} else { // ALL and 'show active Switches' work modes
			if (!knxComponents.buildFromTables(false)){
				Common.log(1, TAG, "onClick: failed to build from tables");
				Common.longToast(context, R.string.toast_general_criticalError, " (DevicesNavigationActivity: 200)" );
				finish();
			}
		}
		
		//iconSizeToUse can be 1 (small) or 2 (large)
		iconSizeToUse = (sharedPrefs.getBoolean("useLargeIcons", false))?2:1; //Defaults to false, 1
		
		
		// The adapter is static and survives pause and resume. onCreate clears it, so each new
		// instance rebuilds it from the tables.
		if (expandableListAdapter==null){
			expandableListAdapter = new DevicesExpandableListAdapter(this, buildExpandableListStructures(), iconSizeToUse);
		} // else = it's an orientation change; at this point it's ok and in sync with reality
		
		// In SHOW_ACTIVE_SWITCHES the full list is not shown. updateDevicesStatus attaches a
		// filtered adapter once a read arrives.
		if (expandableList!=null && workMode !=workModes.SHOW_ACTIVE_SWITCHES) expandableList.setAdapter(expandableListAdapter);
		
		//Expand the previously expanded group before the activity had the stop
		if (expandableList!=null && currentlyExpandedGroupPosition>=0) expandableList.expandGroup(currentlyExpandedGroupPosition);
		
		//Clean the refreshThread if it's not active
		if (refreshThread!=null && !refreshThread.isAlive()) refreshThread=null;
		
		// Cleared so a refresh started after resuming is not stopped by a stale back-press
		// request.
		refreshThreadStop=false;
		
		// Starting the service and registering the receiver are undone in onPause. Keep the two
		// lists paired.
		startService(knxCommServIntent);
		registerReceiver(broadcastReceiver, new IntentFilter(KNXCommunicationService.BROADCAST_ACTION));
		
		Common.launchPinCheck(context, sharedPrefs);
		
		// Replays the kept results with no error code. In SHOW_ACTIVE_SWITCHES this also rebuilds
		// and attaches the filtered list.
		if (lastRefreshResults!=null){
			Common.log(1, TAG, "onResume: will update results since 'lastRefreshStatus' is not null");
			updateDevicesStatus(-1, lastRefreshResults);
		}
			
		
		Common.log(5, TAG, "onResume: finished");
	}
	
	@Override
	protected void onPause(){
		Common.log(5, TAG, "onPause: started");
		// Releases what onResume acquired.
		if (knxComponents!=null){
			knxComponents.close();
			unregisterReceiver(broadcastReceiver);
			stopService(knxCommServIntent);
		}
		super.onPause();
		Common.log(5, TAG, "onPause: finished");
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy(){
		Common.log(5, TAG, "onDestroy: started");
		if (dialog!=null && dialog.isShowing()){		//Just to protect possible memory leaks
			dialog.dismiss();
			dialog=null;
		}
		BugSenseHandler.closeSession(this);
		super.onDestroy();
		Common.log(5, TAG, "onDestroy: finished");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("expandedGroup", currentlyExpandedGroupPosition);
		// HashMap is Serializable, so the last read survives recreation.
		outState.putSerializable("refreshResults", lastRefreshResults);
		Common.log(5, TAG, "onSaveInstanceState: saved results");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState!=null){
			// getInt returns 0 when the key is missing.
			currentlyExpandedGroupPosition = savedInstanceState.getInt("expandedGroup");
			lastRefreshResults = (HashMap<Long, String>) savedInstanceState.getSerializable("refreshResults");
			Common.log(5, TAG, "onRestoreInstanceState: "+ ((lastRefreshResults==null)?"0":lastRefreshResults.size()) +" results recovered");
		} else Common.log(5, TAG, "onRestoreInstanceState: input is null; exiting without action");
	}
	
	
	@Override
	public void onBackPressed(){
		Common.log(5, TAG, "onBackPressed: started");
		
		if (refreshThread!=null && refreshThread.isAlive()) {
			Common.log(5, TAG, "onBackPressed: will kill update thread");
			refreshThreadStop = true;
		}
		else Common.log(5, TAG, "onBackPressed: thread not active, no need to kill");
		
		if (dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		
		// When a refresh dialog existed, back only cancels the refresh and keeps the activity
		// open. The exception is SHOW_ACTIVE_SWITCHES, whose list depends on that refresh, so it
		// also leaves. With no dialog, back behaves normally. The refresh dialog's cancel listener
		// also lands here.
		if (dialog!=null){
			refreshThread=null;
			dialog=null;
			
			if (workMode==workModes.SHOW_ACTIVE_SWITCHES){
				super.onBackPressed();
			}
		} else super.onBackPressed();
	}
	
	
	// ACTIONS ETC
	
	@Override
	public void onGroupExpand (int groupPosition){
		//Is the autocolapse setting enabled?
		if (workMode!=workModes.SHOW_ACTIVE_SWITCHES && workMode!=workModes.SHOW_ALL_FAVORITES){
			// Autocollapse applies only in SHOW_ALL. The other two modes expand every group.
			boolean autoColapse = sharedPrefs.getBoolean("autoColapseDeviceGroups", true); // defaults to true
				
			//Code to force autocolapse. Needs to be before keeping track of currentlyExpandedGroupPosition
			if (autoColapse && currentlyExpandedGroupPosition!=-1 && groupPosition!=currentlyExpandedGroupPosition) expandableList.collapseGroup(currentlyExpandedGroupPosition);
		}
		
		//Keeps track of the currently expanded group position, for autocollapse
		currentlyExpandedGroupPosition = groupPosition;
		
		super.onGroupExpand(groupPosition);
	}
	
	@Override
	public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
		super.onChildClick(parent, v, groupPosition, childPosition, id);
		Common.log(5, TAG, "onChildClick: position '"+groupPosition+"-"+childPosition+"', corresponds to id '"+id+"'");
		
		//Despoleta o ah-hoc
		return executeActionThroughGeneralClick(groupPosition, childPosition);
	}
	
	//code below is to treat the result from pin validation
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Common.pinResultCheck(requestCode, resultCode, data, context);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean executeActionThroughGeneralClick(int groupPosition, int childPosition){
		
		//Check if there is any connection to the knx system - if there isn't this won't work
		if (!knxComponents.isLinkActive()) {
			Common.shortToast(context, R.string.toast_devNav_noConnectionCantExecute);
			return false;
		}
		
		//Get the object
		DevicesExpandableListChild clickedChild = (DevicesExpandableListChild) expandableListAdapter.getChild(groupPosition, childPosition);
		
		int newCommandFunction=-1;
		String newCommandDirection=null;
		int type = clickedChild.getType();
		
		// A switch is sent directly. Dimmers, blinds and ACs open an edit dialog and send nothing
		// here.
		if (type==KNXDevice.deviceTypesAvailable.SWITCH){
			Common.log(5, TAG, "executeAction: found a Switch");
			
			//First we need to see if this is a switch on/off or a "button" type switch
			List<KNXAction> list = knxComponents.getDevice(clickedChild.getId()).getAllActions(); // WARNING - code is expecting only one and will execute that one
			
			// Exactly one action is required, because only list.get(0) is executed.
			if (list.size()!=1){ // Was not 1 - so we do not take action. 
				Common.shortToast(context, R.string.toast_devNav_tooManyActionsInSwitch);
				return false;
			}
			
			// SWITCH_ON always sends on and SWITCH_OFF always sends off. Any other function is
			// sent as a toggle, SWITCH, chosen from the current row status.
			switch (list.get(0).getFunction()){
			case KNXAction.functionsAvailable.SWITCH_ON:
				newCommandFunction=KNXAction.functionsAvailable.SWITCH_ON;
				newCommandDirection="1";
				// The row is marked before the command is sent, without waiting for the bus.
				expandableListAdapter.setStatus(groupPosition, childPosition, 10);
				break;
			case KNXAction.functionsAvailable.SWITCH_OFF:
				newCommandFunction=KNXAction.functionsAvailable.SWITCH_OFF;
				newCommandDirection="-1";	// To be in line with the received message, instead of "0"
				expandableListAdapter.setStatus(groupPosition, childPosition, 11);
				break;
			default:
				//Everything else is treated as a toggle switch
				newCommandFunction=KNXAction.functionsAvailable.SWITCH;
				// Any status other than 10, including -1 (unknown), toggles to on.
				if (clickedChild.getStatus()!=10){
					newCommandDirection="1";
					expandableListAdapter.setStatus(groupPosition, childPosition, 10);
				}
				else if (clickedChild.getStatus()==10){
					newCommandDirection="-1";	// To be in line with the received message, insted of "0"
					expandableListAdapter.setStatus(groupPosition, childPosition, 11);
				}
				break;
			}
		} else if (type==KNXDevice.deviceTypesAvailable.DIMMER 
				|| type==KNXDevice.deviceTypesAvailable.BLIND 
				|| type==KNXDevice.deviceTypesAvailable.VENETIAN_BLIND){
			Common.log(5, TAG, "executeAction: found a Dimmer/Blind");
			DevicesNavigationAdvancedDialog advModify = new DevicesNavigationAdvancedDialog(this, clickedChild.getId());
			advModify.setOnDismissListener(actionEditDialogDismiss);
			advModify.show();
			
			return true;
		} else if (type==KNXDevice.deviceTypesAvailable.AC){
			Common.log(5, TAG, "executeAction: found an AC");
			DevicesNavigationAdvancedDialogAC advModify = new DevicesNavigationAdvancedDialogAC(this, clickedChild.getId(), iconSizeToUse);
			advModify.setOnDismissListener(actionEditDialogDismiss);
			advModify.show();
			
			return true;
		}
		
		//If there was a command created we execute it here, if not it goes through
		if (newCommandDirection!=null){
			executeAction(clickedChild.getId(), newCommandFunction, newCommandDirection);
			expandableListAdapter.notifyDataSetChanged();
			return true;
		} else {
			Common.log(1, TAG, "executeAction: clicked element did not generate any action");
			Common.shortToast(context, R.string.toast_devNav_errorClickingDev);
			return false;
		}
	}
	
	public boolean executeAction(long deviceId, int function, String commandDirection){
		// The write runs off the UI thread and is not awaited, so this always returns true.
		new WriteToKNX(deviceId, function, commandDirection).execute();
		return true;
	}
	
	private class WriteToKNX extends AsyncTask<Void,Void,Void>{
		
		public long deviceId;
		public int function;
		public String commandDirection;
		
		public WriteToKNX(long deviceId, int function, String commandDirection)
		{
			this.deviceId=deviceId;
			this.function=function;
			this.commandDirection=commandDirection;
		}
		
		@Override
		protected Void doInBackground(Void... inputs) {
			knxComponents.useAction(this.deviceId, this.function, this.commandDirection);
	        return null;
	    }
	}
	
	//GENERAL BUTTON PRESS ACTION TREATMENT (USES ONLY BUTTONS IN THE ACTION BAR)
	public void onClick(View v){
		actOnClick(v.getId());
	}
	
	/**
	 * The id comes from a menu item or a view. Only refresh and options are handled, and any other
	 * id sends no event and logs a failure.
	 */
	private void actOnClick(int id){
		Common.log(3,TAG, "actOnClick: detetou um click em " + id);
		Intent i = null;
		MapBuilder trackedEvent = null;
		switch(id){
			case R.id.buttonRefresh:
				trackedEvent = MapBuilder.createEvent("ui_action",	//category
						"button_press",						//action
						"Device_Status_Refresh",			//button name
						null);
				updateStatus();
				break;
			case R.id.buttonOptions:
				trackedEvent = MapBuilder.createEvent("ui_action",	//category
						"button_press",						//action
						"Preferences",			//button name
						null);
				i = new Intent(this, PreferencesActivity.class); 
				break;
		}
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		
		if (easyTracker != null && trackedEvent!= null){
			easyTracker.send(trackedEvent.build());
			Common.log(5, TAG, "actOnClick: Event sent");
		} else {
			Common.log(1, TAG, "actOnClick: Could not send event");
		}
		
		if (i != null) {
			try {
				startActivity(i);
			}
			catch (Exception ex) {
				Common.log(1, TAG, "actOnClick: error launching Intent: " + ex.getMessage());
			}
		}
	}
	
	//LOOK AND FEEL METHODS (CREATE NAVIGATION EXPANDABLE LIST OBJECTS)
	private ArrayList<DevicesExpandableListGroup> buildExpandableListStructures(){
		Common.log(3, TAG, "buildExpandableListStructures: started");
		ArrayList<DevicesExpandableListGroup> list = new ArrayList<DevicesExpandableListGroup>();
		List<KNXDevice> listOfDevices;
		ArrayList<DevicesExpandableListChild> childList;
		
		for (String groupL1Name : knxComponents.getL1Groups()){
			Common.log(10, TAG, "buildExpandableListStructures: vai construir para grupo '" +groupL1Name+"'");
			
			childList = new ArrayList<DevicesExpandableListChild>();
			
			for (String groupL2Name : knxComponents.getL2Groups(groupL1Name)){
				// Title rows use id 0, type 0 and status 0. Device rows start at -1, meaning
				// status unknown.
				childList.add(new DevicesExpandableListChild(true, groupL2Name, 0, 0, 0));
				
				listOfDevices = knxComponents.getAllDevicesOfGroupL2(groupL1Name, groupL2Name);
				
				for (KNXDevice dev : listOfDevices)
					childList.add(new DevicesExpandableListChild(false, dev.getLabel(), dev.getDeviceId(), 
																 dev.getType(), -1));
			}
			
			list.add(new DevicesExpandableListGroup(groupL1Name, childList));
		}
		
		Common.log(3, TAG, "buildExpandableListStructures: finished");
		return list;
	}
	
	/**
	 * Keeps a device only if its status text is in COMMANDS_POSITIVE or is a percentage other than
	 * "0%". For example, "50%" is kept and "0%" is dropped. An L2 title is added just before its
	 * first kept device, and an L1 group with no kept devices is left out. Kept devices get status
	 * 10.
	 */
	private static ArrayList<DevicesExpandableListGroup> buildExpandableListStructuresForActiveDevices(HashMap<Long, String> results){
		Common.log(3, TAG, "buildExpandableListStructuresForActiveDevices: started");
		ArrayList<DevicesExpandableListGroup> list = new ArrayList<DevicesExpandableListGroup>();
		List<KNXDevice> listOfDevices;
		ArrayList<DevicesExpandableListChild> childList;
		
		for (String groupL1Name : knxComponents.getL1Groups()){
			Common.log(10, TAG, "buildExpandableListStructuresForActiveDevices: vai construir para grupo '" +groupL1Name+"'");
			
			childList = new ArrayList<DevicesExpandableListChild>();
			
			for (String groupL2Name : knxComponents.getL2Groups(groupL1Name)){
				
				boolean titleAlreadyAdded = false;
				
				listOfDevices = knxComponents.getAllDevicesOfGroupL2(groupL1Name, groupL2Name);
				
				String statusStr;
				
				for (KNXDevice dev : listOfDevices){
					//We retrieve the group title only in this order, here we know if the group has to be added or not
					statusStr = results.get(dev.getDeviceId());
					
					// The percentage test here applies to any device type, while
					// updateDevicesStatus applies it to dimmers only.
					if (statusStr!=null && (KNXAction.COMMANDS_POSITIVE.containsValue(statusStr) || (statusStr.contains("%") && !statusStr.equals("0%")))){
						
						if (!titleAlreadyAdded){	//Add the title if we are not sure
							childList.add(new DevicesExpandableListChild(true, groupL2Name, 0, 0, 0));
							titleAlreadyAdded = true;
						}
						
						childList.add(new DevicesExpandableListChild(false, dev.getLabel(), dev.getDeviceId(), 
								 dev.getType(), 10));
					}
				}
			}
			
			if (childList.size()>0) list.add(new DevicesExpandableListGroup(groupL1Name, childList));
		}
		
		Common.log(3, TAG, "buildExpandableListStructuresForActiveDevices: finished");
		return list;
	}
	
	private void updateStatus(){
		Common.log(3, TAG, "updateStatus: started");
		
		if (knxComponents.isLinkActive()){
			Common.log(5, TAG, "updateStatus: link is active");
			if (refreshThread!=null && refreshThread.isAlive()) Common.shortToast(this, R.string.toast_general_alreadyUpdating);
			else{
				// A dialog that is still showing is reused. The dialog is cancelable, and its
				// cancel goes through onBackPressed.
				if (dialog==null || !dialog.isShowing()){
					dialog = ProgressDialog.show(	this, 
							Common.getStringFromResource(context, R.string.dialog_status_title),
							Common.getStringFromResource(context, R.string.dialog_status_message), 
							true, 
							true, 
							new DialogInterface.OnCancelListener() {
								@Override
		        				public void onCancel(DialogInterface arg0) {
		        					onBackPressed();
		        				}
					});
				}
				// Reads the ids currently in the adapter, so only the devices listed are queried. In
				// SHOW_ACTIVE_SWITCHES that list holds only the devices on, so all are queried.
				List<Long> ids = buildIdsList();
				if (workMode==workModes.SHOW_ACTIVE_SWITCHES){
					ids = new ArrayList<Long>();
					for (KNXDevice dev : knxComponents.getAllDevices()) ids.add(dev.getDeviceId());
				}
				refreshThread = new DevicesNavigationStateRefresh(
						new DevicesNavigationActivity.refreshRequestHandler(), 
						ids, 
						knxComponents);
				refreshThread.start();
			}
		} else {
			if (workMode==workModes.SHOW_ACTIVE_SWITCHES) {
				Common.longToast(this, R.string.toast_devNav_noConnectionCantFindDevs);
				// In SHOW_ACTIVE_SWITCHES there is nothing to show without a link, so the activity
				// leaves.
				finish(); //Exit immediately
			}
			else Common.shortToast(this, R.string.toast_devNav_noConnectionCantUpdate);
		}	
		
		Common.log(3, TAG, "updateStatus: finished");
	}
	
	
	//Receives the HashMap
	private static void updateDevicesStatus(int errorMessage, HashMap<Long,String> results){
		Common.log(5, TAG, "updateDevicesStatus: started");
		// Cleared on every outcome so updateStatus can start a new refresh.
		refreshThread = null;
		
		if (errorMessage>0){
			Common.log(1, TAG, "updateDevicesStatus: received an error - '" +Common.getStringFromResource(context, errorMessage)+"' - will exit");
			Common.shortToast(context, errorMessage);
		} else if (results==null){
			if (workMode==workModes.SHOW_ACTIVE_SWITCHES){
				Common.log(3, TAG, "updateDevicesStatus: no results received; will exit activity");
				Common.longToast(context, R.string.toast_devNav_noResponseCantFindDevs);
				((DevicesNavigationActivity)context).finish();
			} else Common.log(3, TAG, "updateDevicesStatus: no results received");
		} else {
			statesHaveBeenUpdatedAtLeastOnce = true;
			
			//Save this for the case the user drops the activity
			lastRefreshResults = results;
			
			if (workMode!=workModes.SHOW_ACTIVE_SWITCHES){	//Otherwise we don't go through and we will make a new expandableListAdapter
				int gcount=0;
				int ccount=0;
				DevicesExpandableListChild child;
				String statusStr;
				int status=-1;
				
				for (gcount=0; gcount<expandableListAdapter.getGroupCount(); gcount++) {
					for (ccount=0;ccount<expandableListAdapter.getChildrenCount(gcount); ccount++){
						child = (DevicesExpandableListChild) expandableListAdapter.getChild(gcount,ccount);
						if (!child.isTitle()){
							statusStr = results.get(child.getId());
							status=-1;
							Common.log(5, TAG, "setDevicesStatus: vai atualizar deviceid '"+child.getId()+"' com '" +((statusStr==null)?"NULL":statusStr)+"'");
							if (statusStr!=null){
								// Dimmers report a percentage; anything but "0%" counts as on
								if (KNXAction.COMMANDS_POSITIVE.containsValue(statusStr) || (child.getType()==KNXDevice.deviceTypesAvailable.DIMMER && !statusStr.equals("0%") )) status=10;
								else if (KNXAction.COMMANDS_NEGATIVE.containsValue(statusStr) || (child.getType()==KNXDevice.deviceTypesAvailable.DIMMER && statusStr.equals("0%"))) status=11;
								//A null statusStr or other unknown value results in -1, same initial definition
							}
							expandableListAdapter.setStatus(gcount, ccount, status);
						}
					}
				}
				expandableListAdapter.notifyDataSetChanged();
				
				
				//Expand all groups in favorites mode
				if (workMode==workModes.SHOW_ALL_FAVORITES){
					int lengthBuf = expandableListAdapter.getGroupCount();
					if (lengthBuf>0){
						for (gcount=0; gcount < lengthBuf; gcount++) {
							expandableList.expandGroup(gcount);
						}
					}
				}
			} else if (workMode==workModes.SHOW_ACTIVE_SWITCHES){
				// In this mode the adapter is replaced after every read with only the active
				// devices. If nothing is active, the activity shows a toast and finishes.
				expandableListAdapter = new DevicesExpandableListAdapter(context, buildExpandableListStructuresForActiveDevices(results), iconSizeToUse);
				expandableList.setAdapter(expandableListAdapter);
				
				//Expand all, as this might come back initially
				int gcount = expandableListAdapter.getGroupCount();
				if (gcount>0){
					for (int x=0; x < gcount; x++) {
						expandableList.expandGroup(x);
					}
				} else {
						Common.longToast(context, R.string.toast_devNav_noAciveDevices);
						((DevicesNavigationActivity)context).finish();
				}
			}
		}
	}
	
	/**
	 * Collects the ids of non-title rows in list order.
	 */
	private List<Long> buildIdsList(){
		List<Long> result = new ArrayList<Long>();
		DevicesExpandableListChild child;
		
		for (int gcount=0; gcount<expandableListAdapter.getGroupCount(); gcount++){
			for (int ccount=0;ccount<expandableListAdapter.getChildrenCount(gcount); ccount++){
				child = (DevicesExpandableListChild) expandableListAdapter.getChild(gcount,ccount);
				if (!child.isTitle()) result.add(child.getId());
			}
		}
		
		return result;
	}
	
	/**
	 * Static so it holds no activity instance. Created with the no-argument constructor inside
	 * updateStatus on the UI thread, so handleMessage runs on the main looper and may touch the
	 * list and dialog. Code 5 carries a HashMap of device id to status text in obj. Codes 10, 14
	 * and 15 map to specific messages, and any other code maps to the undefined-error message.
	 */
	static class refreshRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			Common.log(5, TAG, "refreshRequestHandler: started");
			
			int errorMessage=-1;
			HashMap<Long,String> results=null;
			
			switch (message.what){
				case 5: // success
					results = (HashMap<Long,String>) message.obj;
					break;
				case 10: // no results
					errorMessage = R.string.toast_deviceRefresh_noDevices;
					break;
				case 14: // components problem
					errorMessage = R.string.toast_deviceRefresh_componentsProblem;
					break;
				case 15: // user canceled
					errorMessage = R.string.toast_deviceRefresh_userCanceled;
					break;
				default: // any other code
					errorMessage = R.string.toast_deviceRefresh_undefinedError;
			}
			
			//First close the dialog to avoid leaks; back then leaves the activity again
			if (dialog!=null && dialog.isShowing()) dialog.dismiss();
			dialog=null;
			
			Common.log(5, TAG, "refreshRequestHandler: finished");
			updateDevicesStatus(errorMessage, results);
		}
	}
	
}
