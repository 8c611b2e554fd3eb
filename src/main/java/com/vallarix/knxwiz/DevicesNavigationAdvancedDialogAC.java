/*
 * Shows a dialog for one air-conditioning device. It loads the device from stored tables, hides
 * the widgets for functions the device lacks, reads each function that is present, and lets the
 * user toggle switch labels and step the temperature setpoint. onCreate builds the handler and
 * wires the listeners; onStart opens the handler, builds the components, sets the has* flags and
 * requests all values; onStop closes the handler, so open and close follow each start and stop.
 * Every read or write runs in a ReadWriteValue task, whose onPostExecute routes the reply by
 * function to a setter that repaints the matching widget. Switch labels pair a colour with a
 * stored on/off field, and that stored state decides which command the next click sends.
 */
package com.vallarix.knxwiz;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

public class DevicesNavigationAdvancedDialogAC extends Dialog {
	final private String TAG = "knxWiz - DevicesNavigationAdvancedDialogAC";

	/**
	 * Kept for loading resources and showing toasts after construction.
	 */
	private Context contextParent;
	private KNXStructuredHandler knxComponents;
	private long deviceId;
	/**
	 * Value 2 selects the large drawables in onCreate and setIconColor; setIconColor uses the
	 * small drawables for any other value.
	 */
	private int iconSizeToUse;
	
	/**
	 * Set to true only in onStart, when the device is an AC and has the matching action. They
	 * decide which reads updateAllValues sends and whether each setter touches its widget, so
	 * hidden widgets are not updated.
	 */
	private boolean hasAcOnOff = false;
	private boolean hasAcTempAmbient = false;
	private boolean hasAcTempSetpoint = false;
	private boolean hasAcAutoMode = false;
	private boolean hasAcAutoFanSpeed = false;
	private boolean hasAcAutoSwing = false;
	
	/**
	 * Mirror the colour last painted on each switch label: true only after green, false after red
	 * or yellow. actionOnLabelClick reads them to pick the direction of the toggle.
	 */
	private boolean acOnOffIsOn = false;
	private boolean acAutoModeIsOn = false;
	private boolean acAutoFanSpeedIsOn = false;
	private boolean acAutoSwingIsOn = false;
	
	private TextView acOnOffTextView;
	private TextView acTempAmbientTextView;
	private ImageView acTempSetpointButtonPlus;
	private ImageView acTempSetpointButtonMinus;
	private TextView acTempSetpointTextView;
	private TextView acAutoModeTextView;
	private TextView acAutoFanSpeedTextView;
	private TextView acAutoSwingTextView;
	private ImageButton refreshButton;
	/**
	 * The setters hide these bars and show the value text once a reply arrives.
	 */
	private ProgressBar acTempAmbientProgressBar;
	private ProgressBar acTempSetpointProgressBar;
	
	/**
	 * Only stores the arguments; the handler and the views are created later, in onCreate.
	 */
	public DevicesNavigationAdvancedDialogAC(Context context, long deviceId, int iconSizeToUse) {
		super(context);
		contextParent = context;
		this.deviceId = deviceId;
		this.iconSizeToUse = iconSizeToUse;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Common.log(3, TAG, "onCreate: started");
	
		super.onCreate(savedInstanceState);
		
		//prepare the necessary workers
		Common.log(5, TAG, "onCreate: will create knxComponents object");
		// If construction fails, the dialog is dismissed with a toast before setContentView, so
		// the view fields stay null.
		try {
			knxComponents = new KNXStructuredHandler(contextParent);
		}
		catch (Exception ex) {
			Common.log(1, TAG, "onCreate: failed to create knxComponents object");
			exitDialog(R.string.toast_advancedDialogs_buildCriticalComponentsAC);
			return;
		}
		
		setContentView(R.layout.aux_devices_navigation_advanced_dialog_ac);

		//fetch UI components
		acOnOffTextView = (TextView)findViewById(R.id.acSwitchOnOffLabel);
		acTempAmbientTextView = (TextView)findViewById(R.id.acTempAmbientValue);
		acTempAmbientProgressBar = (ProgressBar)findViewById(R.id.acTempAmbientLoading);
		acTempSetpointButtonPlus = (ImageView)findViewById(R.id.acTempSetpointButtonPlus);
    	acTempSetpointButtonMinus = (ImageView)findViewById(R.id.acTempSetpointButtonMinus);
		acTempSetpointTextView = (TextView)findViewById(R.id.acTempSetpointValue);
		acTempSetpointProgressBar = (ProgressBar)findViewById(R.id.acTempSetpointLoading);
		acAutoModeTextView = (TextView)findViewById(R.id.acAutoModeLabel);
		acAutoFanSpeedTextView = (TextView)findViewById(R.id.acAutoFanSpeedLabel);
		acAutoSwingTextView = (TextView)findViewById(R.id.acAutoSwingLabel);
		refreshButton = (ImageButton)findViewById(R.id.buttonUpdateValues);
		
		//update button sizes if necessary
		Common.log(5, TAG, "onCreate: will change button sizes if necessary");
		// Only size 2 swaps in the large icons here; for other sizes the drawables defined by the
		// layout stay in place.
		if(iconSizeToUse == 2) {
			acOnOffTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, contextParent.getResources().getDrawable(R.drawable.device_action_color_yellow_large), null);
			acTempSetpointButtonPlus.setImageResource(R.drawable.device_action_change_plus_large);
			acTempSetpointButtonMinus.setImageResource(R.drawable.device_action_change_minus_large);
			acAutoModeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, contextParent.getResources().getDrawable(R.drawable.device_action_color_yellow_large), null);
			acAutoFanSpeedTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, contextParent.getResources().getDrawable(R.drawable.device_action_color_yellow_large), null);
			acAutoSwingTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, contextParent.getResources().getDrawable(R.drawable.device_action_color_yellow_large), null);
		}
		
		//set button actions
		Common.log(5, TAG, "onCreate: will set button behaviours");
		// The plus and minus buttons step the setpoint by exactly 1 in either direction.
		acTempSetpointButtonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTempButtonClick(1);
			}
		});
		acTempSetpointButtonMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTempButtonClick(-1);
			}
		});
		acOnOffTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLabelClick(acOnOffTextView);
			}
		});
		acAutoModeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLabelClick(acAutoModeTextView);
			}
		});
		acAutoFanSpeedTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLabelClick(acAutoFanSpeedTextView);
			}
		});
		acAutoSwingTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLabelClick(acAutoSwingTextView);
			}
		});
		// Refresh re-reads every function whose flag is set.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAllValues();
			}
		});
		
		Common.log(3, TAG, "onCreate: finished");
	}
	
	@Override
	protected void onStart() {
		Common.log(5, TAG, "onStart: started");
		
		super.onStart();
		
		//open worker bee
		Common.log(5, TAG, "onStart: will open knxComponents");
		// open runs on every start because onStop closes the handler. If onCreate left
		// knxComponents null, the resulting exception is also caught here and the dialog exits.
		try {
			knxComponents.open();
		}
		catch(Exception ex) {
			Common.log(1, TAG, "onStart: failed to open knxComponents");
			exitDialog(R.string.toast_advancedDialogs_openCriticalComponentsAC);
			return;
		}
		
		//obtain components from database
		Common.log(5, TAG, "onStart: will build knxComponents from Tables");
		// The components must be built from the tables before getDevice can be asked for deviceId.
		if(!knxComponents.buildFromTables(false)) {
			Common.log(1, TAG, "onStart: failed to load knxComponents from tables");
			exitDialog(R.string.toast_advancedDialogs_fetchFromCriticalComponentsAC);
			return;
		}
		else {
			//attempt to fetch the device
			KNXDevice device = knxComponents.getDevice(deviceId);
			
			if(device == null) {
				Common.log(1, TAG, "onStart: attempted to fetch device but got null response; will exit");
				exitDialog(R.string.toast_advancedDialogs_deviceNotFoundAC);
			}
			else {
				//display device name
				setTitle(device.getLabel());
				
				//define which widgets can be seen
				if(device.getType() == KNXDevice.deviceTypesAvailable.AC && device.getAction(KNXAction.functionsAvailable.SWITCH) != null) {
					Common.log(5, TAG, "onStart: AC SWITCH function found");
					hasAcOnOff = true;
				}
				else
					acOnOffTextView.setVisibility(View.GONE);
				
				if(device.getType() == KNXDevice.deviceTypesAvailable.AC && device.getAction(KNXAction.functionsAvailable.AC_TEMP_AMBIENT) != null) {
					Common.log(5, TAG, "onStart: AC TEMP AMBIENT function found");
					hasAcTempAmbient = true;
				}
				else
					findViewById(R.id.acTempAmbientLayout).setVisibility(View.GONE);
				
				if(device.getType() == KNXDevice.deviceTypesAvailable.AC && device.getAction(KNXAction.functionsAvailable.AC_TEMP_SETPOINT) != null) {
					Common.log(5, TAG, "onStart: AC TEMP SETPOINT function found");
					hasAcTempSetpoint = true;
				}
				else
					findViewById(R.id.acTempSetpointLayout).setVisibility(View.GONE);
				
				if(device.getType() == KNXDevice.deviceTypesAvailable.AC && device.getAction(KNXAction.functionsAvailable.AC_AUTO_SWITCH_MODE) != null) {
					Common.log(5, TAG, "onStart: AC AUTO MODE function found");
					hasAcAutoMode = true;
				}
				else
					acAutoModeTextView.setVisibility(View.GONE);
				
				if(device.getType() == KNXDevice.deviceTypesAvailable.AC && device.getAction(KNXAction.functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED) != null) {
					Common.log(5, TAG, "onStart: AC AUTO FAN SPEED function found");
					hasAcAutoFanSpeed = true;
				}
				else
					acAutoFanSpeedTextView.setVisibility(View.GONE);
				
				if(device.getType() == KNXDevice.deviceTypesAvailable.AC && device.getAction(KNXAction.functionsAvailable.AC_AUTO_SWITCH_SWING) != null) {
					Common.log(5, TAG, "onStart: AC AUTO SWING function found");
					hasAcAutoSwing = true;
				}
				else
					acAutoSwingTextView.setVisibility(View.GONE);
			}
		}
		
		//update all values
		updateAllValues();
		
		Common.log(5, TAG, "onStart: finished");
	}
	
	@Override
	protected void onStop() {
		Common.log(3, TAG, "onStop: started");
		
		super.onStop();
		
		//finish the knxComponents worker bee
		if(knxComponents != null)
			knxComponents.close();
		
		Common.log(3, TAG, "onStop: finished");
	}
	
	@Override
    public void onBackPressed() {
    	// Passing -1 makes exitDialog dismiss without a toast.
    	exitDialog(-1);
    	super.onBackPressed();
    }
	
	/**
	 * Reads the current setpoint from its text view, adds valueToChange and writes the sum. For
	 * example, text 22.5 with the plus button gives 23.5, which is sent as "23.5". Text that does
	 * not parse as a number is logged, and nothing is sent.
	 */
	private void onTempButtonClick(double valueToChange) {
		Common.log(3, TAG, "onTempButtonClick: started (valueToChange = '" + valueToChange + "')");
		if(hasAcTempSetpoint == false)
			return;
		
		String command;
		try {
			double value = Double.parseDouble(acTempSetpointTextView.getText().toString());
			
			value = value + valueToChange;
			command = String.valueOf(value);
		}
		catch(Exception ex) {
			Common.log(1, TAG, "onTempButtonClick: could not convert result received into Double type");
			return;
		}
		
		new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.AC_TEMP_SETPOINT, command).execute();
		// The text is set at once because onPostExecute does not repaint on a reply to a setpoint
		// write. This text is therefore the base for the next step.
		acTempSetpointTextView.setText(command);
		
		Common.log(3, TAG, "onTempButtonClick: finished");
	}
	
	/**
	 * Maps the clicked view id to its function. An unmatched id leaves function at -1, so nothing
	 * is sent. A null or empty dpt on the device action also skips sending.
	 */
	private void onLabelClick(TextView textView) {
		Common.log(3, TAG, "onLabelClick: started (click at '" + textView.getId() + "')");
		
		int function = -1;
		int buttonId = textView.getId();
		
		switch(buttonId) {
			case R.id.acSwitchOnOffLabel:
				function = KNXAction.functionsAvailable.SWITCH;
				break;
			case R.id.acAutoModeLabel:
				function = KNXAction.functionsAvailable.AC_AUTO_SWITCH_MODE;
				break;
			case R.id.acAutoFanSpeedLabel:
				function = KNXAction.functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED;
				break;
			case R.id.acAutoSwingLabel:
				function = KNXAction.functionsAvailable.AC_AUTO_SWITCH_SWING;
				break;
			default:
		}
		
		if(function > 0) {
			String dpt = knxComponents.getDevice(deviceId).getAction(function).getDpt();
			
			if(dpt != null && !dpt.equals(""))
				actionOnLabelClick(textView, function, dpt);
		}
		
		Common.log(3, TAG, "onLabelClick: finished");
	}
	
	/**
	 * Toggles from the stored state. A label that is currently on (green) sends -1 and turns red
	 * (11); any other state, including yellow unknown, sends 1 and turns green (10). The colour
	 * changes straight away because the reply to a write is not used to repaint.
	 */
	private void actionOnLabelClick(TextView textView, int function, String dpt) {
		int command;
		int action;
		if(getSwitchState(textView)) {
			command = -1;
			action = 11;
		}
		else {
			command = 1;
			action = 10;
		}
		
		if(action > 0 && (command == -1 || command == 1)) {
			Common.log(5, TAG, "actionOnLabelClick: will send '" + command + "' to function '" + function + "' of device '" + deviceId + "'");
			new ReadWriteValue(knxComponents, deviceId, function, String.valueOf(command)).execute();
			
			setIconColor(textView, action);
		}
	}
	
	/**
	 * Dismisses first, then shows a long toast only for a positive resource id, so -1 means no
	 * toast.
	 */
	private void exitDialog(int msgForToast) {
		Common.log(3, TAG, "exitDialog: started");
		
		dismiss();
		
		if(msgForToast > 0)
			Common.longToast(contextParent, msgForToast);
	}
	
	/**
	 * Each read is a separate task with a null message. Replies therefore arrive independently and
	 * in any order, and each one repaints only its own widget.
	 */
	private void updateAllValues() {
		if(hasAcOnOff)			new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.SWITCH, null).execute();
		if(hasAcTempAmbient)	new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.AC_TEMP_AMBIENT, null).execute();
		if(hasAcTempSetpoint)	new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.AC_TEMP_SETPOINT, null).execute();
		if(hasAcAutoMode)		new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.AC_AUTO_SWITCH_MODE, null).execute();
		if(hasAcAutoFanSpeed)	new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED, null).execute();
		if(hasAcAutoSwing)		new ReadWriteValue(knxComponents, deviceId, KNXAction.functionsAvailable.AC_AUTO_SWITCH_SWING, null).execute();
	}
	
	private void setAcOnOff(String result) {
		if(hasAcOnOff)
			setSwitches(result, acOnOffTextView);
	}
	
	/**
	 * Strips the degree sign and C or c, then parses and reformats the value: "21.5 °C" becomes
	 * "21.5" and "21 C" becomes "21.0". If parsing fails, the stripped text is shown as it is. A
	 * null reply shows the not-available string. After the flag check, the progress bar is hidden
	 * in every case.
	 */
	private void setAcTempAmbient(String result) {
		Common.log(3, TAG, "setAcTempAmbient: started (result = '" + result + "')");
		if(hasAcTempAmbient == false)
			return;
		
		if(result != null) {
			try {
				result = result.replace("°","").replace("c","").replace("C","").trim();
				
				double valueReturned = Double.parseDouble(result);
				result = String.valueOf(valueReturned);
			}
			catch(Exception ex) {
				Common.log(1, TAG, "setAcTempAmbient: could not convert result received into Double type");
			}
		}
		else
			result = contextParent.getResources().getString(R.string.general_text_NA);
		
		acTempAmbientTextView.setText(result);
		acTempAmbientProgressBar.setVisibility(ProgressBar.GONE);
		acTempAmbientTextView.setVisibility(TextView.VISIBLE);
		
		Common.log(3, TAG, "setAcTempAmbient: finished");
	}
	
	/**
	 * Formats the value in the same way as the ambient temperature. It is called only for reads,
	 * so the value shown here becomes the base that the plus and minus buttons step from.
	 */
	private void setAcTempSetpoint(String result) {
		Common.log(3, TAG, "setAcTempSetpoint: started (result = '" + result + "')");
		if(hasAcTempSetpoint == false)
			return;
		
		acTempSetpointProgressBar.setVisibility(ProgressBar.GONE);
		acTempSetpointTextView.setVisibility(TextView.VISIBLE);
		
		if(result != null) {
			try {
				result = result.replace("°","").replace("c","").replace("C","").trim();
				
				double valueReturned = Double.parseDouble(result);
				result = String.valueOf(valueReturned);
			}
			catch(Exception ex) {
				Common.log(1, TAG, "setAcTempAmbient: could not convert result received into Double type");
			}
			
			acTempSetpointTextView.setText(result);
			
			Common.log(3, TAG, "setAcTempSetpoint: finished");
		}
		else
			acTempSetpointTextView.setText(contextParent.getResources().getString(R.string.general_text_NA));
	}
	
	private void setAcAutoMode(String result) {
		if(hasAcAutoMode)
			setSwitches(result, acAutoModeTextView);
	}
	
	private void setAcAutoFanSpeed(String result) {
		if(hasAcAutoFanSpeed)
			setSwitches(result, acAutoFanSpeedTextView);
	}
	
	private void setAcAutoSwing(String result) {
		if(hasAcAutoSwing)
			setSwitches(result, acAutoSwingTextView);
	}
	
	/**
	 * Matches the raw reply against the values of the positive and negative command maps. A
	 * positive match gives green (10), a negative match red (11), and neither gives yellow (-1). A
	 * null reply leaves both colour and stored state unchanged.
	 */
	private void setSwitches(String result, TextView labelField) {
		Common.log(3, TAG, "setSwitches: started (result = '" + result + "')");
		
		if(result != null) {
			int newColor = -1;
			if(KNXAction.COMMANDS_POSITIVE.containsValue(result))
				newColor = 10;
			else if(KNXAction.COMMANDS_NEGATIVE.containsValue(result))
				newColor = 11;
			
			setIconColor(labelField, newColor);
		}
		
		Common.log(3, TAG, "setSwitches: finished");
	}
	
	/**
	 * Stores the switch state before swapping the icon: green stores true, while red and yellow
	 * store false. A click on a yellow label therefore sends the on command. iconSizeToUse picks
	 * the large or small variant of each colour.
	 */
	private void setIconColor(TextView labelView, int status) {
		Common.log(3, TAG, "setIconColor: started (status = '" + status + "')");
		
		int newImage;
		switch(status) {
		case 11:	//RED
			setSwitchState(labelView, false);
			if(iconSizeToUse == 2)
				newImage = R.drawable.device_action_color_red_large;
			else
				newImage = R.drawable.device_action_color_red_small;
			break;
		case 10:	//GREEN
			setSwitchState(labelView, true);
			if(iconSizeToUse == 2)
				newImage = R.drawable.device_action_color_green_large;
			else
				newImage = R.drawable.device_action_color_green_small;
			break;
		case -1:	//YELLOW
		default:
			setSwitchState(labelView, false);
			if(iconSizeToUse == 2)
				newImage = R.drawable.device_action_color_yellow_large;
			else
				newImage = R.drawable.device_action_color_yellow_small;
			break;
		}
		
		if(newImage > 0) {
			Common.log(3, TAG, "setIconColor: will replace image by the one with id '" + newImage + "'");
			labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.contextParent.getResources().getDrawable(newImage), null);
		}
		
		Common.log(3, TAG, "setIconColor: finished");
	}
	
	/**
	 * Ids other than the four switch labels are ignored, so each label keeps its own state.
	 */
	private void setSwitchState(TextView labelView, boolean state) {
		switch(labelView.getId()) {
			case R.id.acSwitchOnOffLabel:
				acOnOffIsOn = state;
				break;
			case R.id.acAutoModeLabel:
				acAutoModeIsOn = state;
				break;
			case R.id.acAutoFanSpeedLabel:
				acAutoFanSpeedIsOn = state;
				break;
			case R.id.acAutoSwingLabel:
				acAutoSwingIsOn = state;
				break;
			default:
		}
	}
	
	/**
	 * Unknown ids read as false, which actionOnLabelClick treats as off.
	 */
	private boolean getSwitchState(TextView labelView) {
		boolean switchState = false;
		
		switch(labelView.getId()) {
			case R.id.acSwitchOnOffLabel:
				switchState = acOnOffIsOn;
				break;
			case R.id.acAutoModeLabel:
				switchState = acAutoModeIsOn;
				break;
			case R.id.acAutoFanSpeedLabel:
				switchState = acAutoFanSpeedIsOn;
				break;
			case R.id.acAutoSwingLabel:
				switchState = acAutoSwingIsOn;
				break;
			default:
		}
		
		return switchState;
	}
	
	/**
	 * A null message means a read; any other message is written through useAction. The reply
	 * string is produced on a background thread and handled in onPostExecute on the UI thread. As
	 * an inner class it calls the dialog's setters directly, and its fields shadow the dialog's
	 * fields of the same names.
	 */
	class ReadWriteValue extends AsyncTask<Void, Void, String> {
		final long deviceId;
		final int function;
		final String message;
		final KNXStructuredHandler knxComponents;
		
		public ReadWriteValue(KNXStructuredHandler knxComponents, long deviceId, int function, String message) {
			Common.log(3, TAG, "ReadWriteValue: started");
			
			this.knxComponents = knxComponents;
			this.deviceId = deviceId;
			this.function = function;
			this.message = message;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Common.log(5, TAG, "doInBackground: will attempt to " + (message == null ? "read value" : ("write '" + message + "' value")));
			return knxComponents.useAction(deviceId, function, message);
		}

		@Override
		protected void onPostExecute(String result) {
			Common.log(3, TAG, "onPostExecute: started");
			
			// Writes pass null on, so a write never repaints from its reply. Switch labels keep
			// the colour set at click time, a setpoint write is not passed on so the setpoint
			// keeps its text, and a write to AC_TEMP_AMBIENT would show the not-available text.
			if(function == KNXAction.functionsAvailable.SWITCH)
				setAcOnOff(message == null ? result : null);
			else if(function == KNXAction.functionsAvailable.AC_TEMP_AMBIENT)
				setAcTempAmbient(message == null ? result : null);
			else if(function == KNXAction.functionsAvailable.AC_TEMP_SETPOINT) {
				// Only a read repaints the setpoint, so the text set by onTempButtonClick stays in
				// place after a write.
				if(message == null)
					setAcTempSetpoint(result);
			}
			else if(function == KNXAction.functionsAvailable.AC_AUTO_SWITCH_MODE)
				setAcAutoMode(message == null ? result : null);
			else if(function == KNXAction.functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED)
				setAcAutoFanSpeed(message == null ? result : null);
			else if(function == KNXAction.functionsAvailable.AC_AUTO_SWITCH_SWING)
				setAcAutoSwing(message == null ? result : null);
			else
				Common.log(1, TAG, "onPostExecute: no supported inputs found");
			
			super.onPostExecute(result);
			
			Common.log(3, TAG, "onPostExecute: finished");
		}
	}
}
