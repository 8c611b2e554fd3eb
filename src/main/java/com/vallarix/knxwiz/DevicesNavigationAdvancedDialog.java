package com.vallarix.knxwiz;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

/* this class is used to extend the dialog above this while focus is preserved on the device that was selected
 * it is used to provide advanced navigation capabilities, such as dimmer brightness percentage
 * and exact blind and slat position percentages.
 */
public class DevicesNavigationAdvancedDialog extends Dialog {
	
	// define a tag
	private final String TAG = "knxWiz - DevicesNavigationAdvancedDialog";

	// define KNXComponent object
	private KNXStructuredHandler knxComponents;

	// define Views
	private SeekBar dimmerPosSeekBar;
	private TextView dimmerPosTextView;
	private ProgressBar dimmerPosProgressBar;
	private ImageButton blindUpdateButton;
	private SeekBar blindPosSeekBar;
	private TextView blindPosTextView;
	private ProgressBar blindPosProgressBar;
	private ImageButton slatUpdateButton;
	private SeekBar slatPosSeekBar;
	private TextView slatPosTextView;
	private ProgressBar slatPosProgressBar;
	private ImageButton refreshButton;
	
	// context this dialog was opened with
	private Context contextParent;
	
	// hold current device id for easier access
	private long deviceId;
	
	// knowledge over the functions the device under focus has
	private boolean hasDimmerPosition = false;
	private boolean hasBlindPosition = false;
	private boolean hasSlatPosition = false;

	/**
	 * The context is kept for toasts and string resources.
	 */
	public DevicesNavigationAdvancedDialog(Context context, long deviceId) {
		super(context);
		contextParent = context;
		this.deviceId = deviceId;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        	
		// start realizing setup things in logs
		Common.log(3, TAG, "onCreate: started");

		// let dialog manager do its housekeeping regarding its own onCreate tasks
        super.onCreate(savedInstanceState);
        
        // load up the KNX comms object so it can be used later
        Common.log(5, TAG, "onCreate: will create knxComponents object");
        try{
        	knxComponents = new KNXStructuredHandler(contextParent);
        }catch(Exception e){
        	Common.log(1, TAG, "onCreate: failed to create knxComponents object");
        	// Returning here leaves knxComponents null and no views bound.
        	exitDialog(R.string.toast_advancedDialogs_buildCriticalComponentsGeneral);
        	return;
        }
        
        // use an aux layout with buttons and commands
        setContentView(R.layout.aux_devices_navigation_advanced_dialog);
        
        // populate initial Views
        dimmerPosSeekBar = (SeekBar) findViewById(R.id.dimmerPosSeek);
        dimmerPosTextView = (TextView) findViewById(R.id.dimmerPosValue);
        dimmerPosProgressBar = (ProgressBar) findViewById(R.id.dimmerPosLoading);
        blindUpdateButton = (ImageButton) findViewById(R.id.buttonBlindPosUpdate);
        blindPosSeekBar = (SeekBar) findViewById(R.id.blindPosSeek);
        blindPosTextView = (TextView) findViewById(R.id.blindPosValue);
        blindPosProgressBar = (ProgressBar) findViewById(R.id.blindPosLoading);
        slatUpdateButton = (ImageButton) findViewById(R.id.buttonSlatPosUpdate);
        slatPosSeekBar = (SeekBar) findViewById(R.id.slatPosSeek);
        slatPosTextView = (TextView) findViewById(R.id.slatPosValue);
        slatPosProgressBar = (ProgressBar) findViewById(R.id.slatPosLoading);
        refreshButton = (ImageButton) findViewById(R.id.buttonUpdateValues);
        
        // configure button onClicks
        Common.log(5, TAG, "onCreate: will set button behaviours");
        
        // update blind position; this button and progress bar is only set visible if device is blind
        blindUpdateButton.setOnClickListener(new View.OnClickListener(){
			// This writes the seekbar progress as it stands when pressed, so dragging alone never
			// reaches the device.
			@Override
			public void onClick(View v) {
				// issue command to device; will read a value if no message is provided
				new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.POSITION_VALUE, String.valueOf(blindPosSeekBar.getProgress())).execute();
				return;
			}
        });
        
        // update slat position; this button and progress bar is only set visible if device is blind
        slatUpdateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// issue command to device; will read a value if no message is provided
				new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.SLAT_VALUE, String.valueOf(slatPosSeekBar.getProgress())).execute();
				return;
			}
        });
        
        // update ALL values
        refreshButton.setOnClickListener(new View.OnClickListener(){
			// This re-reads only the functions found in onStart; rows hidden for this device are
			// skipped.
			@Override
			public void onClick(View v) {
				// issue commands to device; will read a value if no message is provided
				if(hasDimmerPosition)
					new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.VALUE, null).execute();
				if(hasBlindPosition)
					new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.POSITION_VALUE, null).execute();
				if(hasSlatPosition)
					new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.SLAT_VALUE, null).execute();
				return;
			}
        });
        
        // define seekbar behaviours for those which do not have auxiliary update button
        // update once progress changed for dimmer
        dimmerPosSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// This fires for every step of a drag, so each user change sends its own write of the
			// current progress. Changes made by setProgress in setDimmerPosition are not from the
			// user and send nothing.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// only react if change was by user
				if(fromUser){
					// set the text with current progress
					dimmerPosTextView.setText(progress + "%");
					// issue command to device; will read a value if no message is provided
					new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.VALUE, String.valueOf(dimmerPosSeekBar.getProgress())).execute();		
				}
				return;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing to do
				return;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing to do
				return;
			}
        });
        // change text to progress if blind position has changed
        blindPosSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// The blind seekbar only updates its label; the value is sent only when
			// blindUpdateButton is pressed.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// only react if change was by user
				if(fromUser)
					// set the text with current progress
					blindPosTextView.setText(progress + "%");
				return;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing to do
				return;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing to do
				return;
			}
        });
        // change text to progress if slat position has changed
        slatPosSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// only react if change was by user
				if(fromUser){
					// set the text with current progress
					slatPosTextView.setText(progress + "%");
				}
				return;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing to do
				return;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing to do
				return;
			}
        });
        
		Common.log(3, TAG, "onCreate: finished");
        return;
    }
    
    @Override
    protected void onStart(){
    	
		Common.log(5, TAG, "onStart: started");
		
		// let dialog manager do its housekeeping regarding its own onStart tasks
		super.onStart();

		// open connection to components database
		Common.log(5, TAG, "onStart: will open knxComponents");
		try{
			// This is opened here and closed in onStop, so the tables are reloaded each time the
			// dialog starts.
			knxComponents.open();
		}catch(Exception e){
        	Common.log(1, TAG, "onStart: failed to open knxComponents");
			exitDialog(R.string.toast_advancedDialogs_openCriticalComponentsGeneral);
			return;
		}
		
		// load up all available KNX components into program temporary storage (memory) for fast access
		Common.log(5, TAG, "onStart: will build knxComponents from Tables");
		if(!knxComponents.buildFromTables(false)){
	       	Common.log(1, TAG, "onStart: failed to load knxComponents from tables");
			exitDialog(R.string.toast_advancedDialogs_fetchFromCriticalComponentsGeneral);
			return;
		}
		
		// fetch device data, like name
		KNXDevice device = knxComponents.getDevice(deviceId);
		
		// check if got knowledge of device
		if(device == null){
			// leave screen
			Common.log(1, TAG, "onStart: attempted to fetch device but got null response; will exit");
			// The flags stay false here, so any result arriving later is ignored by the set
			// methods.
			exitDialog(R.string.toast_advancedDialogs_deviceNotFoundGeneral);
		}else{
			// set the dialog title from db
			setTitle(device.getLabel());

			// load up remote position for light dimmer device; display loading animation meanwhile
			if(device.getType() == KNXDevice.deviceTypesAvailable.DIMMER && device.getAction(KNXAction.functionsAvailable.VALUE) != null){
				// The dimmer row is shown only for a dimmer that has the VALUE function. The flag
				// must be true by the time the read returns, or setDimmerPosition drops the result
				// and the loading bar stays.
				Common.log(5, TAG, "onStart: DIMMER POSITION function found");
				hasDimmerPosition = true;
				new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.VALUE, null).execute();
			}
			else
				findViewById(R.id.dimmerLayout).setVisibility(View.GONE);
			
			// set blind position percentage for blind; display loading animation meanwhile
			if((device.getType() == KNXDevice.deviceTypesAvailable.BLIND || device.getType() == KNXDevice.deviceTypesAvailable.VENETIAN_BLIND) && device.getAction(KNXAction.functionsAvailable.POSITION_VALUE) != null){
				// The blind row is shown for a blind or venetian blind that has POSITION_VALUE.
				Common.log(5, TAG, "onStart: BLIND POSITION function found");
				hasBlindPosition = true;
				new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.POSITION_VALUE, null).execute();
			}else
				findViewById(R.id.blindLayout).setVisibility(View.GONE);

			// set blind slat position percentage for blind; display loading animation meanwhile
			if((device.getType() == KNXDevice.deviceTypesAvailable.VENETIAN_BLIND) && device.getAction(KNXAction.functionsAvailable.SLAT_VALUE) != null){
				// Only a venetian blind gets the slat row, so a plain blind never shows it even if it
				// has SLAT_VALUE.
				Common.log(5, TAG, "onStart: SLAT POSITION function found");
				hasSlatPosition = true;
				new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.SLAT_VALUE, null).execute();
			}else
				findViewById(R.id.slatLayout).setVisibility(View.GONE);
		}

		Common.log(5, TAG, "onStart: finished");
		
        return;
    }	
    
    @Override
    protected void onStop(){
    	
		// knxComponents is null if its construction failed in onCreate, hence the check before
		// close.
		Common.log(3, TAG, "onStop: started");
		
		// let system close current session
		super.onStop();
		
		// close KNX component object
		if(knxComponents != null)
			knxComponents.close();	
		
		Common.log(3, TAG, "onStop: finished");
        return;
    }	
    
    /* override what happens if return was pressed
     */
    @Override
    public void onBackPressed(){

		// signal force exit
		exitDialog(-1);
		
		// allow onBackPressed to finish its duty
		super.onBackPressed();
		return;
	}
    
    /* this function closes this dialog
     * it also shows a message to the user when relevant
     */
    private void exitDialog(int msgForToast){
    	
		// Dismissing comes first. A toast is shown only for a positive resource id, so -1 closes
		// silently.
		Common.log(3, TAG, "exitDialog: started");
		
		// close up dialog
		dismiss();
		
		// display messages
		if(msgForToast > 0)
			Common.longToast(contextParent, msgForToast);
		return;
	}    
    
    /* Asynctask to read or write a dimmer, blind or slat position and display it on the respective views
     * a value is written if a message is provided, otherwise it is read
     */
    class ReadWriteValue extends AsyncTask<Void, Void, String>{
    	
    	// define object values
    	final KNXStructuredHandler knxComponents;
    	final long deviceId;
    	/**
    	 * onPostExecute handles VALUE as dimmer, POSITION_VALUE as blind and SLAT_VALUE as slat
    	 * position; any other value is only logged and no view changes.
    	 */
    	final int function;
    	/**
    	 * Null means read; anything else is the value to write.
    	 */
    	final String message;
    	
    	// setup of the object will define the starters of the task
    	// this task always need an object that links to the objects that define communication with the KNX network
		public ReadWriteValue(KNXStructuredHandler knxComponents, final long deviceId, final int function, String message){
			Common.log(3, TAG, "ReadWriteValue: started");
			this.knxComponents = knxComponents;
			this.deviceId = deviceId;
			this.function = function;
			this.message = message;
		}
		
		/* perform read or write in the background
		 */
		@Override
        protected String doInBackground(Void... arg0) {
			// if we want to attempt to set a new position, message is not null
			Common.log(5, TAG, "doInBackground: will attempt to " + (message == null ? "read value" : "write '" + message + "' value"));
			// This runs off the UI thread. A null message makes useAction read the current value,
			// and any other message is written, e.g. "40" from a seekbar at 40.
			return knxComponents.useAction(deviceId, function, message);
		}
		
		@Override
		protected void onPostExecute(final String result){
			
			// This runs on the UI thread. After a write the message itself is shown rather than
			// the returned text, so the seekbar keeps the user's value; only reads display what
			// the device answered.
			Common.log(3, TAG, "onPostExecute: started");
			
			// overwrite position shown; a written message is shown as is
			if(function == KNXAction.functionsAvailable.VALUE)
				setDimmerPosition(message == null ? result : message);
			else if(function == KNXAction.functionsAvailable.POSITION_VALUE)
				setBlindPosition(message == null ? result : message);
			else if(function == KNXAction.functionsAvailable.SLAT_VALUE)
				setSlatPosition(message == null ? result : message);
			else
				Common.log(1, TAG, "onPostExecute: no DIMMER, BLIND or SLAT inputs found");
			
			super.onPostExecute(result);
			
			Common.log(3, TAG, "onPostExecute: finished");
			return;
		}
    }   
    
    /* sets dimmer position after received a relevant value to knx commands
     * it will terminate progress bar, and update the value if it is parseable
     */
	private void setDimmerPosition(String result){
		
		Common.log(3, TAG, "setDimmerPosition: started (result = '" + result + "')");
		
		// Results arriving while the flag is false are dropped, and the loading bar is left as it
		// was.
		if(!hasDimmerPosition)
			return;

		// prepare detection
		if(result == null)
			result = contextParent.getResources().getString(R.string.general_text_NA);
		// -1 marks "no usable value". A null result becomes the not-available text and, like any
		// text parseInt rejects, leaves it at -1.
		int valueReturned = -1;
		
		// parse the value, with or without a trailing percent sign
		try{ 
			// "75%" and "75 %" both give 75. The trim only runs when a percent sign ends the
			// string, so " 75" fails to parse.
			valueReturned = Integer.parseInt(
				result.endsWith("%") ? 
					result.replace("%", "").trim() : 
					result
				); 
		}catch(Exception e){
			Common.log(1, TAG, "setDimmerPosition: could not convert result received into integer");
		}
		
		// Values outside 0 to 100 leave the seekbar and label unchanged, but the loading bar below
		// is still hidden and the label shown.
		if(valueReturned >= 0 && valueReturned <= 100){
			dimmerPosSeekBar.setProgress(valueReturned);
			dimmerPosTextView.setText(String.valueOf(valueReturned) + "%");
		}
		
		// update live values by removing loading and showing new value
		dimmerPosProgressBar.setVisibility(View.GONE);
		dimmerPosTextView.setVisibility(View.VISIBLE);
		Common.log(3, TAG, "setDimmerPosition: finished");
		return;
   }    	
    
    /* sets blind position after received a relevant value to knx commands
     * it will terminate progress bar, and update the value if it is parseable
     */
	private void setBlindPosition(String result){
		
		Common.log(3, TAG, "setBlindPosition: started (result = '" + result + "')");
		
		if(!hasBlindPosition)
			return;
		
		// prepare detection
		if(result == null)
			result = contextParent.getResources().getString(R.string.general_text_NA);
		int valueReturned = -1;
		
		// parse the value, with or without a trailing percent sign
		try{ 
			valueReturned = Integer.parseInt(
				result.endsWith("%") ? 
						result.replace("%", "").trim() : 
							result
					); 
		}catch(Exception e){
			Common.log(1, TAG, "setBlindPosition: could not convert result received into integer");
		}
		
		// The same range rule as setDimmerPosition applies: out-of-range or unparsed values change
		// nothing but the loading state.
		if(valueReturned >= 0 && valueReturned <= 100){
			blindPosSeekBar.setProgress(valueReturned);
			blindPosTextView.setText(String.valueOf(valueReturned) + "%");
		}
		
		// update live values by removing loading and showing new value
		blindPosProgressBar.setVisibility(View.GONE);
		blindPosTextView.setVisibility(View.VISIBLE);
		Common.log(3, TAG, "setBlindPosition: finished");
		return;
	}
	
	/* sets slat position after received a relevant value to knx commands
     * it will terminate progress bar, and update the value if it is parseable
     */
	private void setSlatPosition(String result){
		
		Common.log(3, TAG, "setSlatPosition: started (result = '" + result + "')");
		
		if(!hasSlatPosition)
			return;
		
		// prepare detection
		if(result == null)
			result = contextParent.getResources().getString(R.string.general_text_NA);
		int valueReturned = -1;
		
		// parse the value, with or without a trailing percent sign
		try{ 
			valueReturned = Integer.parseInt(
				result.endsWith("%") ? 
						result.replace("%", "").trim() :
							result
					); 
		}catch(Exception e){
			Common.log(3, TAG, "setSlatPosition: could not convert result received into integer");
		}
		
		// The same range rule as setDimmerPosition applies: out-of-range or unparsed values change
		// nothing but the loading state.
		if(valueReturned >= 0 && valueReturned <= 100){
			slatPosSeekBar.setProgress(valueReturned);
			slatPosTextView.setText(String.valueOf(valueReturned) + "%");
		}
		
		// update live values by removing loading and showing new value
		slatPosProgressBar.setVisibility(View.GONE);
		slatPosTextView.setVisibility(View.VISIBLE);
		Common.log(3, TAG, "setSlatPosition: finished");
		return;
   }    	
}
