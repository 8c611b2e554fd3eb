package com.vallarix.knxwiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

/*
 * An activity that allows the user to check, set or remove the PIN. The operation is chosen by the caller with the
 * "workMode" extra, which can take any of the integer values PIN_CHECK_MODE, PIN_SET_MODE, PIN_REMOVE_MODE (any other
 * value falls back to PIN_CHECK_MODE).
 * The outcome is returned to the caller as a boolean extra under the key "checkResult", "setResult" or "removeResult",
 * according to the operation.
 * 
 * Important: the picked PIN is stored in SharedPreferences, with key "pinNumber". A null value
 * corresponds to the removal operation
 */

public class PinManagementActivity extends Activity{
	private static final String TAG = "knxWiz - PinManagementActivity";
	private Context context;
	
	private TextView textHeader;
	private EditText pinDigit1;
	private EditText pinDigit2;
	private EditText pinDigit3;
	private EditText pinDigit4;
	
	private int activeMode;
	private SharedPreferences sharedPrefs;
	private String pinCurrentlySet;
	private String pinBeingSet;
	
	public static final int PIN_CHECK_MODE  = 1;
	public static final int PIN_SET_MODE    = 2;
	public static final int PIN_REMOVE_MODE = 3;
	
	public static final int PIN_ACTIVITY_CHECK_RESULT_CODE    = 987423;
	public static final int PIN_ACTIVITY_SET_RESULT_CODE      = 987424;
	public static final int PIN_ACTIVITY_REMOVE_RESULT_CODE   = 987425;

	// ============================ Methods =======================================================================================
	
	// onCreate - Called when the activity starts
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Common.log(Log.DEBUG, TAG, "onCreate: entrou");
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.pin_management);
		setTitle(R.string.app_name);
		context = this;
		
		// Get the session mode given by the user
	    Bundle b = getIntent().getExtras();
	    // Without extras activeMode keeps its default 0, which matches none of the three modes. No
	    // early exit runs, no header is set, and back falls to the default behaviour. A missing
	    // "workMode" key reads as 0 and so falls back to PIN_CHECK_MODE.
	    if (b != null){
	    	int workMode = b.getInt("workMode");
	    	if ((workMode != PIN_CHECK_MODE) && (workMode != PIN_SET_MODE) && (workMode != PIN_REMOVE_MODE))
	    		activeMode = PIN_CHECK_MODE;
	    	else
	    		activeMode = workMode;
	    }
	    
	    // Testing if PIN is currently set. In some cases, the activity is exited directly
	    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A removed PIN is stored as null, which drops the key, so it reads back here as the empty
		// default. isEmpty() therefore means no PIN is set.
		pinCurrentlySet = sharedPrefs.getString("pinNumber","");
		// The exits below call finish() but do not return from onCreate, so the fields and
		// listeners are still wired up after them.
		if ((activeMode == PIN_CHECK_MODE) && (pinCurrentlySet.isEmpty())){
			Common.log(Log.WARN, TAG, "Cannot verify pin; pin number is not set");
			// With no PIN stored there is nothing to verify, so the check is reported as passed.
			exitCheckWithSuccess();
		}
		else if ((activeMode == PIN_SET_MODE) && (!pinCurrentlySet.isEmpty())){
			Common.longToast(context,R.string.toast_pin_errorSetting_pinNotEmpty);
			exitSetWithoutSuccess();
		}
		else if ((activeMode == PIN_REMOVE_MODE) && (pinCurrentlySet.isEmpty())){
			Common.longToast(context,R.string.toast_pin_errorRemoving_pinEmpty);
			exitRemoveWithoutSuccess();
		}
		
		pinDigit1 = (EditText) findViewById(R.id.pinDigit1);
		pinDigit2 = (EditText) findViewById(R.id.pinDigit2);
		pinDigit3 = (EditText) findViewById(R.id.pinDigit3);
		pinDigit4 = (EditText) findViewById(R.id.pinDigit4);
		
		// Each watcher knows its own field only for moving focus on. Any change in any field still
		// triggers the test of all four fields.
		pinDigit1.addTextChangedListener(new PinTextWatcher(pinDigit1));
		pinDigit2.addTextChangedListener(new PinTextWatcher(pinDigit2));
		pinDigit3.addTextChangedListener(new PinTextWatcher(pinDigit3));
		pinDigit4.addTextChangedListener(new PinTextWatcher(pinDigit4));
		
		// Empty means that in PIN_SET_MODE the first entry of the new PIN is still expected.
		pinBeingSet = "";
		
		Common.log(Log.DEBUG, TAG, "onCreate: terminou");
	}
    
    // onCreateOptionsMenu - Creates the menu of this activity
	public boolean onCreateOptionsMenu(Menu menu){ 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.general_menu, menu); 
		return true; 
	}
    
    // onOptionsItemSelected - Defines the actions if an item in the menu is selected
	public boolean onOptionsItemSelected(MenuItem item){
		Intent i = null;
		
		switch (item.getItemId()){
            case R.id.menu_preferences:
                            i = new Intent(this, PreferencesActivity.class);
                            break;
		}
 		
		if (i != null){
            try { startActivity(i); }
            catch (Exception e) {
                Common.log(1, TAG, "actOnItemSelected: error launching Intent: " + e.getMessage());
                Common.longToast(context,R.string.toast_general_unidentifiedError," (MainActivity: 300)");
            }
        }
		
		return super.onOptionsItemSelected(item);
    }
	
	// onStart - Called by the system when the user sees the activity
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	// onResume - Called by the system when user resumes using the activity
    @Override
	protected void onResume(){
    	Common.log(Log.DEBUG, TAG, "onResume: started");
    	
    	textHeader = (TextView) findViewById(R.id.pinTextHeader);
		if (activeMode == PIN_CHECK_MODE)
			textHeader.setText(R.string.pinManagement_check_header);
		else if (activeMode == PIN_SET_MODE){
			// After the first entry the next one is the confirmation, also when coming back here.
			textHeader.setText(pinBeingSet.isEmpty() ? R.string.pinManagement_set_header1 : R.string.pinManagement_set_header2);
			// While a PIN is being set none exists yet, so the forgot option, which wipes the
			// stored data, is hidden.
			findViewById(R.id.pinForgot).setVisibility(View.GONE);
		}
		else if (activeMode == PIN_REMOVE_MODE)
			textHeader.setText(R.string.pinManagement_remove_header);
		super.onResume();
    	
    	Common.log(Log.DEBUG, TAG, "onResume: finished");
    }
    
    // onStop - Called by the system when the user stops using the activity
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
        Common.log(Log.DEBUG, TAG, "onDestroy: terminou");
    }
	
	// onBackPressed - to overwrite the back button functionality
	@Override
	public void onBackPressed(){
		// Back always reports a false result under the active mode's key; only activeMode 0 gets
		// the default behaviour.
		if (activeMode == PIN_CHECK_MODE)
			exitCheckWithoutSuccess();
		else if (activeMode == PIN_SET_MODE)
			exitSetWithoutSuccess();
		else if (activeMode == PIN_REMOVE_MODE)
			exitRemoveWithoutSuccess();
		else
			super.onBackPressed();
	}
	
	// onClick - treats any button clicks. It is referred in the XML layout file
	public void onClick(View view){
		Common.log(5, TAG, "onClick: started");
		
		switch(view.getId()){
			case R.id.pinForgot:
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.dialog_pin_title);
		    	alert.setMessage(R.string.dialog_pin_message);
		    	alert.setPositiveButton(R.string.general_button_ok, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int whichButton){
		    			Common.log(5, TAG, "onClick: pinForgoten click: detected OK, will eliminate pin number");
		    			eliminatePinNumber();
		    		}
		    	});
		    	alert.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int whichButton){
		    		}
		    	});
		    	alert.show();
				break;
		}
	}
	
	// exitCheckSuccess - function to exit successfully from a PIN check activity or from a dynamic settings operation
	private void exitCheckWithSuccess(){
		exitWithResult("checkResult", true);
	}
	
	// exitCheckWithoutSuccess - function to exit from a PIN check activity, but by the user cancelling that activity
	private void exitCheckWithoutSuccess(){
		exitWithResult("checkResult", false);
	}
	
	// exitSetWithSuccess - function to exit from a PIN set activity after the new PIN was confirmed and stored
	private void exitSetWithSuccess(){
		Common.setPinChecked();
		exitWithResult("setResult", true);
	}
	
	// exitSetWithoutSuccess - function to exit from a PIN set activity, but by the user cancelling that activity
	private void exitSetWithoutSuccess(){
		exitWithResult("setResult", false);
	}
	
	// exitRemoveWithsuccess - function to exit from a PIN remove activity after successfully waiting for the confirmation
	// of the currently set PIN
	private void exitRemoveWithSuccess(){
		exitWithResult("removeResult", true);
	}
	
	// exitRemoveWithoutSuccess - function to exit from a PIN remove activity without the PIN having been removed
	private void exitRemoveWithoutSuccess(){
		exitWithResult("removeResult", false);
	}
	
	// exitEliminateSuccess - function to exit successfully from a dynamic settings operation in order to delete the connection
	// info, i.e., regardless of the operation the user selected,
	private void exitEliminateWithSuccess(){
		// Forgetting the PIN reports: check passed, set not done, remove done. With activeMode 0
		// none of these runs and the activity stays open.
		if (activeMode == PIN_CHECK_MODE)
			exitCheckWithSuccess();
		else if (activeMode == PIN_SET_MODE)
			exitSetWithoutSuccess();
		else if (activeMode == PIN_REMOVE_MODE)
			exitRemoveWithSuccess();
	}
	
	// exitEliminateWithoutSuccess - function to exit without success from a dynamic settings operation in order to delete the 
	// connection info, i.e., regardless of the operation the user selected
	private void exitEliminateWithoutSuccess(){
		// The tables could not be cleared and the PIN stays, so the operation reports failure. The
		// connection settings were already removed before this point.
		if (activeMode == PIN_CHECK_MODE)
			exitCheckWithoutSuccess();
		else if (activeMode == PIN_SET_MODE)
			exitSetWithoutSuccess();
		else if (activeMode == PIN_REMOVE_MODE)
			exitRemoveWithoutSuccess();
	}
	
	// exitWithResult - function to exit from this activity back to the calling activity with an intent result. The result is
	// given in a boolean parameter (true or false) under the key given by the String parameter
	private void exitWithResult(String key, boolean result){
		// The launching intent is reused, so the caller gets back its own extras, such as
		// "workMode", along with the result key.
		Intent intent = getIntent();
		intent.putExtra(key, result);
		// RESULT_OK is sent for every outcome; success or failure is carried only by the boolean
		// extra.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	// clearPin - function to clear previous pin input, and getting ready to get a new pin number
	private void clearPin(){
		// Each setText fires the watchers, but with the field now empty neither the full-PIN
		// branch nor the focus shift runs. This is why clearing from inside afterTextChanged
		// starts no further check.
		pinDigit1.setText("");
		pinDigit2.setText("");
		pinDigit3.setText("");
		pinDigit4.setText("");
		pinDigit1.requestFocus();
	}
	
	// eliminatePinNumber - function to eliminate the pin number if the user has forgotten it. It erases the pin number from
	// the shared preference file but it also erases the stored connection settings and all the database tables
	private void eliminatePinNumber(){
		// Deleting from Preferences
		SharedPreferences.Editor spe = sharedPrefs.edit();
		spe.remove("knxRouterIP");
		spe.remove("knxRouterPort");
		spe.remove("connectFromInternet");
		spe.remove("knxRouterIpExternal");
		spe.remove("knxRouterPortExternal");
		// Committed before the database step, so the connection settings are gone even if clearing
		// the tables fails below.
		spe.commit();
		
		// Deleting all data in the databases
		KNXStructuredHandler knxComponents = null;
		Common.log(5, TAG, "deleteAllData: will create knxComponents object");
		// knxComponents ends up null if either the constructor or open() throws. Tables are
		// cleared, and the PIN removed, only after a successful open.
		try { knxComponents = new KNXStructuredHandler(context); }
		catch (Exception e) { Common.log(1, TAG, "deleteAllData: failed to create knxComponents object"); }
		Common.log(5, TAG, "deleteAllData: will open knxComponents");
		try{ if (knxComponents != null) knxComponents.open(); }
		catch (Exception e){
			Common.log(1, TAG, "deleteAllData: failed to open knxComponents - " + e.getMessage());
			e.printStackTrace();
			knxComponents = null;
		}
		if (knxComponents != null){
			knxComponents.clearAllTables();
			knxComponents.close();
			Common.log(5, TAG, "deleteAllData: deleted all table contents");
			// Removing the PIN
			spe.putString("pinNumber", null);
			spe.commit();
			Common.setPinUnchecked();
			exitEliminateWithSuccess();
		}
		else{
			Common.log(5, TAG, "deleteAllData: did not delete; knxComponents is invalid");
			exitEliminateWithoutSuccess();
		}
	}
	
	// =============================== inner classes ========================================================================
	// PinTextWatcher - Class that listens to any change in a PIN digit field and catches the entered text
    private class PinTextWatcher implements TextWatcher{

    	EditText view;
    	
    	public PinTextWatcher(EditText view) {
    		this.view = view;
    	}
    	
    	// onTextChanged - will not be used
    	public void onTextChanged(CharSequence s, int start, int before, int count){ return; }
    	
        // beforeTextChanged - do nothing
    	public void beforeTextChanged(CharSequence s, int start, int count, int after){ return; }

        /*
         * afterTextChanged - called when the text is modified: it checks if the 4 fields are filled in and if the password 
         * is the same
         */
    	public void afterTextChanged(Editable s){
    		Common.log(Log.DEBUG, TAG, "afterTextChanged: started");
    		
    		// Exactly one character in each of the four fields completes the PIN, whatever order
    		// they were filled in. For example "1","2","3","4" gives "1234".
    		if ((pinDigit1.getText().length() == 1) && (pinDigit2.getText().length() == 1) &&
    			(pinDigit3.getText().length() == 1) && (pinDigit4.getText().length() == 1)){
    			// All fields are filled in, it will not be shifting. It will only check if fields are OK or not
    			
    			String pinEntered = pinDigit1.getText().toString() + pinDigit2.getText().toString() + 
    								pinDigit3.getText().toString() + pinDigit4.getText().toString();
    			Common.log(5, TAG, "afterTextChanged: all pin fields appear to be properly filled in");
    			// Handles the PIN according to the active mode
    			if (activeMode == PIN_CHECK_MODE){
	    			// A wrong PIN clears the fields for another try; there is no limit on
	    			// attempts.
	    			if (pinCurrentlySet.equals(pinEntered)) exitCheckWithSuccess();
	    			else{
	    				clearPin();
	    				Common.shortToast(context,R.string.toast_pin_errorChecking_wrong);
	    			}
    			}
    			
    			else if (activeMode == PIN_SET_MODE){
    				// Setting takes two entries. The first is held in pinBeingSet, and the second
    				// must equal it before anything is stored.
    				if (pinBeingSet.isEmpty()){
    					pinBeingSet = pinEntered;
    					textHeader.setText(R.string.pinManagement_set_header2);
    					clearPin();
    				}
    				else{
    					if (pinBeingSet.equals(pinEntered)){
    						SharedPreferences.Editor spe = sharedPrefs.edit();
    						spe.putString("pinNumber", pinEntered);
    						spe.commit();
    						exitSetWithSuccess();
    					}
    					else{
    						// A mismatch discards the first entry too, so the user starts again
    						// from the first prompt.
    						pinBeingSet = "";
    						textHeader.setText(R.string.pinManagement_set_header1);
    						clearPin();
    						Common.longToast(context,R.string.toast_pin_errorSetting_different);
    					}
    				}
    			}
    			
    			else if (activeMode == PIN_REMOVE_MODE){
    				// Removal needs the current PIN, compared as a string, just as in check mode.
    				if (pinCurrentlySet.equals(pinEntered)){
    					SharedPreferences.Editor spe = sharedPrefs.edit();
    					spe.putString("pinNumber", null);
    					spe.commit();
    					exitRemoveWithSuccess();
    				}
    				else{
    					clearPin();
    					Common.longToast(context,R.string.toast_pin_errorRemoving_wrong);
    				}
    			}
    		}
    		
    		else{
    			Common.log(5, TAG, "afterTextChanged: not all fields are filled in");
    			// Only a field that just received its character moves focus on, and the fourth
    			// wraps to the first. selectAll lets the next keystroke replace a digit already
    			// there.
    			if (view.getText().length() == 1){
	    			// Shifting behavior between fields
	    			if (view.equals(pinDigit1)){ pinDigit2.requestFocus(); pinDigit2.selectAll(); }
	    			else if (view.equals(pinDigit2)){ pinDigit3.requestFocus(); pinDigit3.selectAll(); }
	    			else if (view.equals(pinDigit3)){ pinDigit4.requestFocus(); pinDigit4.selectAll(); }
	    			else if (view.equals(pinDigit4)){ pinDigit1.requestFocus(); pinDigit1.selectAll(); }
    			}
    		}
    		
    		Common.log(Log.DEBUG, TAG, "afterTextChanged: finished");
    	}
    }
}
