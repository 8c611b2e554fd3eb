/*
 * Lists the stored KNX scenes and opens PreferencesSceneDetailDialog to edit a tapped scene or,
 * from the add button, to open one with no scene, subject to a scene-count limit. One
 * KNXStructuredHandler is created in onCreate, opened and rebuilt from its tables in onResume,
 * closed in onPause and terminated in onDestroy, so list reads happen between resume and pause.
 * Dismissing any edit dialog triggers a shared listener that rebuilds the handler and refreshes
 * the adapter. The scroll position is saved in onPause and before each dialog opens, then restored
 * after each rebuild so the list keeps its place.
 */
package com.vallarix.knxwiz.common;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.knxlibrary.KNXScene;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The layout prefs_scenes_manual_mngmt must contain a ListView with id android.R.id.list, which
 * several methods look up and cast.
 */
public class PreferencesScenesManualMngmntActivity extends ListActivity {

	
	/**
	 *  Constants
	 */
	private final String TAG = "knxWiz - PreferencesScenesManualMngmntActivity";
	
	
	/**
	 *  Context variable
	 */
	private Context context = this;
	
	
	/**
	 *  Knx Components handler
	 */
	private KNXStructuredHandler knxComponents;
	
	
	/**
	 *  Listener for dismiss dialogs
	 */
	private DialogInterface.OnDismissListener editDialogDismiss;

	
	/**
	 *  Control list position for better usability
	 *  @param	positionIndex			Index of the component in the listView on the top of the list
	 *  @param	positionPaddingTop		Control variable to set the corresponding vertical padding
	 */
	private int positionIndex = 0;
	/**
	 * Pixel offset of that top row's edge from the list's top padding, passed to
	 * setSelectionFromTop; it is negative when the row is partly scrolled off.
	 */
	private int positionPaddingTop = 0;

    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        
        setContentView(R.layout.prefs_scenes_manual_mngmt);
        
        setTitle(R.string.app_name);
        
        
		// LOG
		Common.log(Log.DEBUG, TAG, "onCreate: started");

		
		// KNXCOMPONENTS OBJECT
		try {
			// If construction throws, the error is only logged and knxComponents stays null.
			knxComponents = new KNXStructuredHandler(this);
		} catch(Exception e) {
			Common.log(1, TAG, "onCreate: failed to open KNXStructuredHandler object - " + e.getMessage());
		}

		
        // DEFINITION OF ONDISMISS DIALOG
		editDialogDismiss = new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				Common.log(Log.WARN, TAG, "onCreate: will build knxComponents from Tables");
				// Reloads scenes from the tables after the dialog closes, so the adapter built
				// next sees any change; on failure the old list is left in place.
				if(!knxComponents.buildFromTables(false)) {
					Common.log(1, TAG, "onCreate: failed to load knxComponents from tables");
				} else {
					updateListView();
					// Index 0 means the list was at the top or was never saved, so no
					// repositioning is done.
					if (positionIndex > 0) {
					    ListView listView = (ListView) findViewById(android.R.id.list);
					    listView.setSelectionFromTop(positionIndex, positionPaddingTop);
					}
				}
				
			}
			
		};
		
		
		// FINISH
		Common.log(Log.DEBUG, TAG, "onCreate: terminou");
        
    }

    
    @Override
    protected void onStart() {
    	super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
    }
    
    
    @Override
    protected void onResume() {
    	
    	ListView listView;

    	Common.log(Log.DEBUG, TAG, "onResume: entrou");
    	
    	// Validate PIN status
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The PIN check runs on every resume, before any scene data is loaded.
    	Common.launchPinCheck(context, sharedPrefs);
    	
    	try {
    		// Reopens the handler closed in onPause; open and build share one try, so an exception
    		// from open skips the build and is only logged.
    		knxComponents.open();
	    	if(!knxComponents.buildFromTables(false)) {
	    		Common.log(1, TAG, "onResume: failed to build from tables");
	    	}
    	} catch (Exception e) {
			Common.log(1, TAG, "onResume: failed to open knxComponents - " + e.getMessage());
    	}
    	
    	// Runs even when building failed, so the list shows whatever scenes the handler currently
    	// holds.
    	updateListView();
    	if (positionIndex > 0) {
		    listView = (ListView) findViewById(android.R.id.list);
		    listView.setSelectionFromTop(positionIndex, positionPaddingTop);
		}
        
        super.onResume();
        
        Common.log(Log.DEBUG, TAG, "onResume: terminou");
        
    }

    
    @Override
    protected void onPause() {
    	
    	ListView listView;
    	
    	// save scroll position
    	listView = (ListView) findViewById(android.R.id.list);
        // Saves the top row index and its pixel offset for onResume; a null first child, as with
        // an empty list, gives offset 0.
        positionIndex = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        positionPaddingTop = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
    	
    	// Pairs with open() in onResume.
    	knxComponents.close();
    	super.onPause();
    }
    
    
    @Override
    protected void onStop() {
    	
    	super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
    	
    }
    
    
    @Override
    protected void onDestroy() {
    	
    	BugSenseHandler.closeSession(this);
    	
    	// Releases the handler created in onCreate; nothing reopens it afterwards.
    	knxComponents.terminate();
    	super.onDestroy();
    }

    
    /**
     * 
     * 	@Description 		Enables selecting a row from the list view
     * 	@param l			Context : ListView
     *  @param v			Context : View
     *  @param position		Context : index of the item which was clicked on a list
     *  @param id			Context : id of the item which was clicked on a list
     * 
     */
    protected 	void onListItemClick(ListView l, View v, int position, long id) {
    	
    	super.onListItemClick(l, v, position, id);

    	ListView listView;
    	View firstRow;
    	
    	// save scroll position
    	listView = (ListView) findViewById(android.R.id.list);
        // Captured before the dialog opens because its dismiss listener replaces the adapter,
        // which would otherwise lose the scroll position.
        positionIndex = listView.getFirstVisiblePosition();
        firstRow = listView.getChildAt(0);
        positionPaddingTop = (firstRow == null) ? 0 : (firstRow.getTop() - listView.getPaddingTop());
        
        Common.log(Log.WARN, TAG, "onListItemClick: index = " + positionIndex + "; padding = " + positionPaddingTop);

		// id is the value from the adapter's getItemId, which is the scene's own id rather than
		// its row position, so getScene finds the scene by that id.
		PreferencesSceneDetailDialog editDialog = new PreferencesSceneDetailDialog(context, knxComponents.getScene(id));
		editDialog.setOnDismissListener(editDialogDismiss);
		editDialog.show();
    
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	Common.pinResultCheck(requestCode, resultCode, data, context);
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    }

    
	/**
	 * 
	 *  @Description 	Provides actions for the "onClick" event
	 *  @param v		Context : View
	 * 
	 */
	public void onClick(View v) {
		
		// Only buttonAddNew is handled; a click from any other view id is just logged.
		switch (v.getId()) {
		case R.id.buttonAddNew:
			Common.log(Log.DEBUG, TAG, "onClick: adicionar device");
			
	 		// Evaluate limitation by # of Scenes
	 		if (knxComponents.getAllScenes().size() >= Constants.PRODS_LIMIT_SCENES) {
	 			String msg = Common.getStringFromResource(context, R.string.dialog_upgrade_message_scenes);
	 			msg = msg + "\n(current limit is '" + Constants.PRODS_LIMIT_SCENES + "')";
	 			Common.displayLimitAlert(context, R.string.dialog_upgrade_title, msg);
	 			break;
	 		}
			
			// Passes null instead of a scene, unlike the edit path in onListItemClick; the same
			// dismiss listener reloads the list afterwards.
			PreferencesSceneDetailDialog editDialog = new PreferencesSceneDetailDialog(context, null);
			editDialog.setOnDismissListener(editDialogDismiss);
			editDialog.show();
			break;
		default:
			Common.log(1, TAG, "onClick: unhandled click detected");
			break;
		}
		
	}
	
	
    /**
     * 
     *  updateListView:
     * 
     *  @Description: 		Update lists content
     * 
     */
    private void updateListView() {
    	
    	// list of scenes	
		ArrayAdapter<KNXScene> las = new ArrayAdapter<KNXScene>(this, android.R.layout.simple_list_item_1, knxComponents.getAllScenes()) {
			// Reuses the recycled row when one is given and otherwise inflates simple_list_item_1,
			// then shows the scene's label in black.
			public View getView(int position, View convertView, ViewGroup parent) {		
				TextView row;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) PreferencesScenesManualMngmntActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
				} else {
					row = (TextView) convertView;
				}
				
				KNXScene line = getItem(position);
				if (line == null) {
					row = null;
				} else {
					row.setText(line.getLabel());
					row.setTextColor(getResources().getColor(R.color.Black));
				}
				
				return row;
        	};
        	
        	
        	@Override
        	public long getItemId(int position) {
        		// Returns the scene's id so that onListItemClick receives it as its id argument.
        		return getItem(position).getId();
        	}
			
		};
		
		
		// update list
	    this.setListAdapter(las);
    	
    }
	
	
}
