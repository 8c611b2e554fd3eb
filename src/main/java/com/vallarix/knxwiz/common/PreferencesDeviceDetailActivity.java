/*
 * Edits a single KNX device. The activity reads a device id and an add-new flag from its launching
 * intent, fills a form from KNXStructuredHandler data, and writes the form back as a new or
 * updated KNXDevice, or deletes it. The handler is created in onCreate, opened and reloaded from
 * its tables in onResume, and closed in onPause, so the database calls from the form happen
 * between those two. Actions of an existing device appear as rows built in code. Tapping a row, or
 * picking a function from the add dialog, opens PreferencesDeviceDetailActionDialog, and closing
 * that dialog reloads the tables and redraws the rows. The activity ends with result code 0 for
 * cancel, 1 for save or 3 for delete, with a success flag or an error message resource attached.
 */
package com.vallarix.knxwiz.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class PreferencesDeviceDetailActivity extends Activity 
{
	private KNXStructuredHandler knxComponents;
	/**
	 * Function codes offered by the last add-action dialog, kept as a field so the dialog's item
	 * listener can map the chosen index back to a function code.
	 */
	private ArrayList<Integer> functions;
	/**
	 * String arrays loaded from resources at the end of onCreate; actionFunctionOptions and
	 * actionFunctionInternalNames are read in parallel, the same index naming one function in
	 * both.
	 */
	private String[] devTypeInternalNames, actionFunctionOptions, actionFunctionInternalNames;
	private LinearLayout actionsList;
	/**
	 * Id of the device being edited, or -1 when none was passed in the intent.
	 */
	private long deviceId;
	/**
	 * addNew makes saving insert rather than update and hides the device-only controls;
	 * devFavoriteValue mirrors the star icon and is changed only through setFavoriteOn.
	 */
	private boolean addNew, devFavoriteValue;
	private final String TAG = "knxWiz - PreferencesDeviceDetailActivity";
	private Context context = this;
	//view elements
	private EditText devName, devLabel, devGroupL1, devGroupL2;
	private Spinner devType;
	/**
	 * Shared by both ways of opening the action dialog, so closing it always reloads and redraws
	 * the actions.
	 */
	private DialogInterface.OnDismissListener actionEditDialogDismiss;
	private ImageButton saveButton, deleteButton, addActionButton;
	private ImageView devFavorite;


	/* ------------------------------
	 * Activity creation, pause, destruction
	 * ------------------------------ */	

	/** 
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(PreferencesDeviceDetailActivity.this, "8bd1557a");
		this.setContentView(R.layout.prefs_device_detail);

		Common.log(5, TAG, "onCreate: started");
		// -1 marks a missing id, which is accepted only when addNew is set.
		deviceId = getIntent().getLongExtra("deviceId", -1L);			
		addNew = getIntent().getBooleanExtra("addNew", false);
		Common.log(5, TAG, "onCreate: will check received ID");
		if (deviceId == -1 && !addNew)
		{						
			Common.log(1, TAG, "onCreate: did not receive a deviceId or instruction to add new device, will exit");
			cancel(R.string.toast_prefs_devManag_wrongInputs);			
		}
		else
		{
			Common.log(5, TAG, "onCreate: will create knxComponents object");
			// Without the handler nothing else can work, so a failure ends the activity before any
			// view is wired.
			try
			{
				knxComponents = new KNXStructuredHandler(PreferencesDeviceDetailActivity.this);							
			}
			catch (Exception e)
			{
				Common.log(1, TAG, "onCreate: failed to create knxComponents object");
				cancel(R.string.toast_prefs_devManag_buildCriticalComponents);
				return;
			}
			Common.log(5, TAG, "onCreate: will define field variables");
			devName = (EditText)findViewById(R.id.devName);
			devFavorite = (ImageView)findViewById(R.id.devFavorite);
			devFavoriteValue = false;
			devLabel = (EditText)findViewById(R.id.devLabel);
			devGroupL1 = (EditText)findViewById(R.id.devGroupL1);
			devGroupL2 = (EditText)findViewById(R.id.devGroupL2);
			devType = (Spinner)findViewById(R.id.devType);
			saveButton = (ImageButton)findViewById(R.id.buttonSave);
			deleteButton = (ImageButton)findViewById(R.id.buttonDelete);
			addActionButton = (ImageButton)findViewById(R.id.buttonAddNew);
			actionsList = (LinearLayout)findViewById(R.id.listDevActions);

			Common.log(5, TAG, "onCreate: will set button behaviours");		
			saveButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{				
					// The same button inserts or updates, depending on how the activity was
					// launched.
					if (addNew)
						addDevice();
					else
						updateDevice();	
				}
			});
			deleteButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{				
					// Deletion happens only after confirmation; the cancel button just closes the
					// dialog.
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.prefs_activity_devManag_delete_title);
					alert.setMessage(R.string.prefs_activity_devManag_delete_message);					
					alert.setPositiveButton(R.string.general_button_delete, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							deleteDevice();							
						}
					});
					alert.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
						}
					});
					alert.show();
				}
			});
			devFavorite.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{					
					// Toggles the star between on and off.
					if (devFavoriteValue)
						setFavoriteOn(false);
					else
						setFavoriteOn(true);
				}
			});
			addActionButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{				
					int deviceType;
					try
					{
						// The spinner position indexes devTypeInternalNames, and that entry is
						// converted to the numeric type; if any step throws, the click is ignored
						// without feedback.
						deviceType = KNXDevice.TYPE_CONVERT_FROM_STRING_TO_INTEGER.get(devTypeInternalNames[devType.getSelectedItemPosition()]);
					}
					catch (Exception e)
					{	
						return;
					}
					// Counts the actions already stored for the device, as loaded by the last
					// buildFromTables call.
					List<KNXAction> actionsAvailableForThisDevice = knxComponents.getDevice(deviceId).getAllActions();
					// A switch may hold at most one action; a second one is refused with a toast.
					if (deviceType == KNXDevice.deviceTypesAvailable.SWITCH && actionsAvailableForThisDevice.size() >= 1)
					{
						Common.shortToast(context, R.string.toast_devNav_tooManyActionsInSwitch);
					}	
					else
					{
						// Rebuilt on each click so the choices match the currently selected type;
						// options is filled below in the same order.
						functions = new ArrayList<Integer>();
						ArrayList<String> options = new ArrayList<String>();
						// Example: DIMMER yields [SWITCH, VALUE] and VENETIAN_BLIND yields four
						// entries; an unmatched type leaves both lists empty, so the dialog shows
						// no items.
						switch (deviceType)
						{
						case KNXDevice.deviceTypesAvailable.SWITCH:
							functions.add(KNXAction.functionsAvailable.SWITCH);
							functions.add(KNXAction.functionsAvailable.SWITCH_ON);
							functions.add(KNXAction.functionsAvailable.SWITCH_OFF);
							break;
						case KNXDevice.deviceTypesAvailable.DIMMER:
							functions.add(KNXAction.functionsAvailable.SWITCH);
							functions.add(KNXAction.functionsAvailable.VALUE);
							break;
						// A venetian blind offers SLAT_VALUE and then the blind functions.
						case KNXDevice.deviceTypesAvailable.VENETIAN_BLIND:
							functions.add(KNXAction.functionsAvailable.SLAT_VALUE);
							// a venetian blind also gets all the functions of a blind
						case KNXDevice.deviceTypesAvailable.BLIND:
							functions.add(KNXAction.functionsAvailable.POSITION_LONG);
							functions.add(KNXAction.functionsAvailable.POSITION_SHORT);
							functions.add(KNXAction.functionsAvailable.POSITION_VALUE);
							break;
						case KNXDevice.deviceTypesAvailable.AC:
							functions.add(KNXAction.functionsAvailable.SWITCH);
							functions.add(KNXAction.functionsAvailable.AC_TEMP_AMBIENT);
							functions.add(KNXAction.functionsAvailable.AC_TEMP_SETPOINT);
							functions.add(KNXAction.functionsAvailable.AC_AUTO_SWITCH_MODE);
							functions.add(KNXAction.functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED);
							functions.add(KNXAction.functionsAvailable.AC_AUTO_SWITCH_SWING);
							break;
						default:
							break;
						}

						for (int functionAvailable : functions)
						{
							// Maps each function code to its internal name, then to the display
							// string at the same index of the options array; a function without an
							// entry shows as n.a., which keeps the indexes aligned.
							String label = Common.getStringFromArray(
									context, 
									KNXAction.FUNCTION_CONVERT_FROM_INTEGER_TO_STRING.get(functionAvailable),
									R.array.actionFunctionInternalNames,
									R.array.actionFunctionOptions);
							if (label == null)
								label = "n.a.";
							options.add(label);
						}													
						String[] optionsOutput = options.toArray(new String[options.size()]);							

						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle(R.string.prefs_activity_devManag_selectAction_title);																																			
						alert.setItems(optionsOutput, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// which is the tapped row index and is valid for functions because
								// options was built from it in order; for a dimmer, tapping the
								// second row opens the dialog for VALUE.
								PreferencesDeviceDetailActionDialog actionEditDialog =
										new PreferencesDeviceDetailActionDialog(context, functions.get(which), deviceId);
								actionEditDialog.setOnDismissListener(actionEditDialogDismiss);
								actionEditDialog.show();
							}
						});
						alert.show();						
					}							
				}
			});
			// Assigned after the add-action listener is set, which works because that listener
			// reads the field only when clicked.
			actionEditDialogDismiss = new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface arg0) 
				{
					Common.log(5, TAG, "onCreate: will build knxComponents from Tables");
					// The dialog may have changed actions in the database, so the handler is
					// reloaded before updateActions redraws the list; if the reload fails, the
					// activity ends.
					if (!knxComponents.buildFromTables(false))
					{
						Common.log(1, TAG, "onCreate: failed to load knxComponents from tables");
						cancel(R.string.toast_prefs_devManag_fetchFromCriticalComponents);
					}
					else						
						updateActions();						
				}
			};
			
			// A device that is not yet saved has no actions, so deleting and action editing are
			// switched off.
			if (addNew)
			{
				TextView screenTitle = (TextView)findViewById(R.id.screenTitle);
				screenTitle.setText(R.string.prefs_activity_devManag_add_title);
				deleteButton.setVisibility(View.GONE);
				addActionButton.setEnabled(false);
				actionsList.setVisibility(View.GONE);
			}
			// Loaded last, but read only by listeners and by onResume, which all run after
			// onCreate returns.
			devTypeInternalNames = getResources().getStringArray(R.array.deviceTypeInternalName);
			actionFunctionOptions = getResources().getStringArray(R.array.actionFunctionOptions);
			actionFunctionInternalNames = getResources().getStringArray(R.array.actionFunctionInternalNames); 
			Common.log(5, TAG, "onCreate: finished");
		}		
	}	

	@Override  
	protected void onStart()			
	{		
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() 
	{
		Common.log(5, TAG, "onResume: started");
		super.onResume();		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);		
		// Runs on every resume, before any device data is loaded.
		Common.launchPinCheck(context, sharedPrefs);
		
		Common.log(5, TAG, "onResume: will open knxComponents");
		try
		{
			// open must come before buildFromTables; onPause closes the handler again, so both
			// steps repeat on every return to the activity.
			knxComponents.open();
		}
		catch (Exception e)
		{
			Common.log(1, TAG, "onResume: failed to open knxComponents");
			cancel(R.string.toast_prefs_devManag_buildCriticalComponents);
			return;
		}
		Common.log(5, TAG, "onResume: will build knxComponents from Tables");
		if (!this.knxComponents.buildFromTables(false))
		{
			Common.log(1, TAG, "onResume: failed to load knxComponents from tables");
			cancel(R.string.toast_prefs_devManag_fetchFromCriticalComponents);
			return;
		}
		else
		{
			if (!addNew)
			{
				Common.log(5, TAG, "onResume: will show device data (is not a new addition)");
				// Reads the freshly built data; an id with no matching device gives null and ends
				// the activity.
				KNXDevice device = knxComponents.getDevice(deviceId);
				if (device == null)
				{
					Common.log(1, TAG, "onResume: could not retrieve the device with ID '" + deviceId + "'");
					cancel(R.string.toast_prefs_devManag_fetchFromCriticalComponents);
					return;
				}
				devName.setText(device.getName());
				devLabel.setText(device.getLabel());
				devGroupL1.setText(device.getGroupL1());
				devGroupL2.setText(device.getGroupL2());
				// Converts the stored numeric type to its internal name, then finds that name's
				// position in devTypeInternalNames to select the spinner row.
				devType.setSelection(findDevTypeFromInternalId(KNXDevice.TYPE_CONVERT_FROM_INTEGER_TO_STRING.get(device.getType())));
				// Only turns the star on, since devFavoriteValue already starts false in onCreate.
				if (device.getFavorite())				
					setFavoriteOn(true);					
			}		
			if (!addNew)
				updateActions();
			Common.log(5, TAG, "onResume: finished");
		}
	}	
	
	@Override 
	protected void onPause() 
	{ 		
		// Null when the handler could not be built in onCreate.
		if (knxComponents != null)
			knxComponents.close();
		super.onPause();
	}

	@Override  
	protected void onStop()			
	{	
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override  
	protected void onDestroy()			
	{	
		BugSenseHandler.closeSession(PreferencesDeviceDetailActivity.this);
		super.onDestroy();
	}
	@Override
	public void onBackPressed() 
	{
		// -1 is not a positive resource id, so cancel attaches no error message.
		cancel(-1);
	}
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	
	{		
		Common.pinResultCheck(requestCode, resultCode, data, context);				
		super.onActivityResult(requestCode, resultCode, data);		
	}	
	
	
	/* ------------------------------
	 * Update device data process
	 * ------------------------------ */
	
	private void addDevice()
	{
		// A null device means validation failed and a toast was already shown; the activity stays
		// open so the form can be corrected.
		KNXDevice newDev = buildDeviceFromForm();
		if (newDev == null)
			Common.log(1, TAG, "addDevice: ERROR creating KNXDevice object");			 
		else
		{
			// A return above 0 counts as success; any other value is reported to the caller
			// through save(false).
			if (knxComponents.addDevice(newDev) > 0)
			{
				Common.log(5, TAG, "addDevice: successfuly added");
				save(true);
			}
			else
			{
				Common.log(1, TAG, "addDevice: ERROR adding to database");
				save(false);
			}
		}
	}
	
	private void updateDevice()
	{		
		KNXDevice newDev = buildDeviceFromForm();
		if (newDev == null)
			Common.log(1, TAG, "updateDevice: ERROR creating KNXDevice object");			 
		else
		{
			// The edited values replace those stored under deviceId; the returned flag decides the
			// reported result.
			boolean result = knxComponents.updateDevice(deviceId, newDev);
			if (result)
			{
				Common.log(5, TAG, "updateDevice: successfuly updated");
				save(true);
			}
			else
			{
				Common.log(1, TAG, "updateDevice: ERROR updating the database");
				save(false);
			}
		}
	}
	
	private void deleteDevice()
	{
		// Whatever the outcome, the activity finishes with result code 3 and the outcome in the
		// result extra.
		boolean result = knxComponents.deleteDevice(deviceId);
		if (result)
			Common.log(5, TAG, "deleteDevice: successfuly deleted");
		else
			Common.log(1, TAG, "deleteDevice: ERROR deleting from database");
		
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(3, intent);
		finish();
	}
	
	private void save(boolean result)
	{		
		// Result code 1 with the success flag, used for both add and update.
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(1, intent);
		finish();
	}
	
	private void cancel(int errorMsg)
	{		
		// Result code 0; errorMsg is a string resource id and is attached only when positive.
		Intent intent = new Intent();
		if (errorMsg > 0)
			intent.putExtra("errorMsg", errorMsg);				
		setResult(0, intent);
		finish();
	}

	private KNXDevice buildDeviceFromForm()
	{
		long tmpDeviceId;
		KNXDevice device;
		// New devices get id -1; existing ones keep deviceId, so the built object carries the
		// edited device's id.
		if (addNew)
			tmpDeviceId = -1;
		else
			tmpDeviceId = deviceId;
		String tmpName = devName.getText().toString();
		String tmpGroupL1 =  devGroupL1.getText().toString();
		String tmpGroupL2 =  devGroupL2.getText().toString();
		String tmpLabel = devLabel.getText().toString();
		// Same spinner-to-type conversion as in the add-action listener.
		int tmpType = KNXDevice.TYPE_CONVERT_FROM_STRING_TO_INTEGER.get(devTypeInternalNames[devType.getSelectedItemPosition()]);	
		int tmpFavorite;
		// The favorite state is stored as 1 or 0.
		if (isFavoriteOn())
			tmpFavorite = 1;
		else
			tmpFavorite = 0;
		
		// Fields are checked in the order name, label, group level 1, group level 2; only the
		// first empty one is reported, each with its own toast.
		if (tmpName == null || tmpName.isEmpty())//check name
		{
			Common.log(1, TAG, "buildDeviceFromForm: Name invalid");
			Common.longToast(context, R.string.toast_prefs_devManag_emptyName);
			device = null;
		}
		else if (tmpLabel == null || tmpLabel.isEmpty())//check label
		{
			Common.log(1, TAG, "buildDeviceFromForm: Label invalid");
			Common.longToast(context, R.string.toast_prefs_devManag_emptyLabel);
			device = null;
		}
		else if (tmpGroupL1 == null || tmpGroupL1.isEmpty())//check group L1
		{
			Common.log(1, TAG, "buildDeviceFromForm: Group Level 1 invalid");
			Common.longToast(context, R.string.toast_prefs_devManag_emptyGroup1);
			device = null;
		}
		else if (tmpGroupL2 == null || tmpGroupL2.isEmpty())//check group L2
		{
			Common.log(1, TAG, "buildDeviceFromForm: Group Level 2 invalid");
			Common.longToast(context, R.string.toast_prefs_devManag_emptyGroup2);
			device = null;
		}
		else
		{
			try
			{
				// Any exception from the constructor becomes a toast and a null result.
				device = new KNXDevice(tmpDeviceId, tmpName, tmpGroupL1, tmpGroupL2, tmpLabel, tmpType, tmpFavorite); 
			}
			catch (Exception e)
			{ 
				Common.log(1, TAG, "buildDeviceFromForm: ERROR creating KNXDevice object");
				Common.longToast(context, R.string.toast_prefs_devManag_unexpectedError);
				device = null;
			}
		}
		
		return device;
	}

	public void onActionClick(View view) 
	{		
		// Called from the row listeners in updateActions; the row's view id is the action id,
		// which selects the action to edit.
		PreferencesDeviceDetailActionDialog actionEditDialog =
				new PreferencesDeviceDetailActionDialog(context, this.knxComponents.getAction(deviceId, view.getId()), deviceId);
		actionEditDialog.setOnDismissListener(actionEditDialogDismiss);
		actionEditDialog.show();
	}
	
	@SuppressLint("NewApi")
	private void updateActions()
	{
		// Reads the device's actions from the last table load.
		List<KNXAction> actions = this.knxComponents.getDevice(deviceId).getAllActions();
		LinearLayout.LayoutParams params;
		int presentationId;
		String actionFunction;
		ImageView image;
		TextView label;
		LinearLayout newLinLay;		
		
		
		// getDimension returns pixels, so the size is applied later with COMPLEX_UNIT_PX to avoid
		// scaling it a second time.
		float txtSize = getResources().getDimension(R.dimen.font_prefs_option_body);
		Common.log(5, TAG, "updateActions: text size '" + txtSize + "'");
		
		// Clearing first lets the method run after every reload without duplicating rows.
		this.actionsList.removeAllViews();		
		for (KNXAction action : actions)
		{
			// Turns the numeric function into its internal name, then takes the display text at
			// the same index in actionFunctionOptions.
			presentationId = findActionFunctionFromInternalId(KNXAction.FUNCTION_CONVERT_FROM_INTEGER_TO_STRING.get(action.getFunction()));
			actionFunction = this.actionFunctionOptions[presentationId];
			
			// Each action gets a grey bar above its row as a separator.
			image = new ImageView(this.context);
			// setBackground exists only from Jelly Bean, so older versions use
			// setBackgroundDrawable; the NewApi lint check is suppressed for this branch.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				image.setBackground(this.context.getResources().getDrawable(R.drawable.preferences_bar_grey));
			else
				image.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.preferences_bar_grey));
			image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.actionsList.addView(image);
			
			newLinLay = new LinearLayout(this.context);
			newLinLay.setOrientation(LinearLayout.HORIZONTAL);	
			newLinLay.setPadding(0, 0, Common.pixelsFromDPs(this.context, 10), 0);	
			newLinLay.setClickable(true);
			newLinLay.setOnClickListener(new OnClickListener() { public void onClick(View v) { onActionClick(v); }});
			// The action id, narrowed to int, becomes the view id that onActionClick reads back.
			newLinLay.setId((int)action.getActionId());
														
			// This params object is shared by the arrow icon and the edit icon, centring both
			// vertically.
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			image = new ImageView(this.context);
			image.setImageDrawable(this.context.getResources().getDrawable(R.drawable.preferences_next_item));
			image.setLayoutParams(params);
			newLinLay.addView(image);
			
			label = new TextView(this.context);			
			// Weight 1 lets the label take the width left between the two icons, at a fixed height
			// of 50 dp.
			label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Common.pixelsFromDPs(this.context, 50), 1));
			label.setText(actionFunction);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
			label.setGravity(Gravity.CENTER_VERTICAL);
			newLinLay.addView(label);
			
			image = new ImageView(this.context);
			image.setImageDrawable(this.context.getResources().getDrawable(R.drawable.preferences_edit));
			image.setLayoutParams(params);
			newLinLay.addView(image);			
			
			this.actionsList.addView(newLinLay);			
		}		 
	}
	
	/**
	 * Linear search that returns the index of internalName in devTypeInternalNames, or -1 when it
	 * is absent.
	 */
	private int findDevTypeFromInternalId(String internalName)
	{
		for(int i = 0; i < devTypeInternalNames.length; i++)
			if(internalName.equals(devTypeInternalNames[i]))
				return i;
		return -1;
	}
	
	/**
	 * Same search over actionFunctionInternalNames; the index found is then used with
	 * actionFunctionOptions.
	 */
	private int findActionFunctionFromInternalId(String internalName)
	{
		for(int i = 0; i < actionFunctionInternalNames.length; i++)
			if(internalName.equals(actionFunctionInternalNames[i]))
				return i;
		return -1;
	}
	
	private void setFavoriteOn(boolean setFavoriteOn)
	{
		// Keeps the star drawable and devFavoriteValue in step; isFavoriteOn reads the flag when
		// the form is saved.
		if (setFavoriteOn)
		{
			this.devFavorite.setImageDrawable(this.getResources().getDrawable(R.drawable.preferences_favorite_on));
			this.devFavoriteValue = true;
		}
		else
		{
			this.devFavorite.setImageDrawable(this.getResources().getDrawable(R.drawable.preferences_favorite_off));
			this.devFavoriteValue = false;
		}			
	}
	
	private boolean isFavoriteOn()
	{
		return this.devFavoriteValue;		
	}
}
