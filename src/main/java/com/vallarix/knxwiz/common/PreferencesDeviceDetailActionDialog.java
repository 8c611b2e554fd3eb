/*
 * Lets the user create or edit one action of a device. The constructor chosen sets the mode:
 * without an action it creates, with one it edits, keeping that action's id and function. onCreate
 * builds the KNX components and wires the buttons, onStart opens the tables and fills the form in
 * edit mode, and onStop closes and ends the components. Saving checks the form in
 * buildActionFromForm and then adds or updates the action; each outcome, like a failure to build
 * or open the components, ends in exitDialog with a toast.
 */
package com.vallarix.knxwiz.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

/**
 * Show a popup for editing or creating an action of a device
 */
public class PreferencesDeviceDetailActionDialog extends Dialog {

	//Tag name for Logging
	private final String TAG = "knxWiz - PreferencesDeviceDetailActionDialog";

	//context
	private Context context;

	//objects
	private KNXStructuredHandler knxComponents;
	/**
	 * Null in create mode; onCreate derives addNew from this.
	 */
	private KNXAction action;
	/**
	 * Given by the constructor in create mode, copied from the action in onCreate in edit mode.
	 */
	private int function;
	private long deviceId;

	//flag for create Action (edition otherwise)
	private boolean addNew = false;

	//UI
	private TextView actFunction;
	private Spinner actDPT;
	private EditText actWriteAddress;
	private EditText actReadAddress;
	private ImageButton saveButton;
	private ImageButton deleteButton;

	//internal names of the supported DPTs, in spinner order
	private String[] actionDPTsInternalNames;

	/**
	 * Create mode: a new action with the given function for the device.
	 */
	public PreferencesDeviceDetailActionDialog(Context context, int function, long deviceId) {
		super(context);

		this.context = context;
		this.function = function;
		this.deviceId = deviceId;
	}

	/**
	 * Edit mode: the given action of the device, keeping its id and function.
	 */
	public PreferencesDeviceDetailActionDialog(Context context, KNXAction action, long deviceId) {
		super(context);

		this.context = context;
		this.action = action;
		this.deviceId = deviceId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.prefs_activity_actionManag_view_title);
		setContentView(R.layout.prefs_device_detail_action);
		Common.log(5, TAG, "onCreate: will create knxComponents object");
		// If this fails the dialog is dismissed before any view is found; knxComponents stays
		// null, which onStop checks for.
		try {
			knxComponents = new KNXStructuredHandler(context);
		} catch (Exception e) {
			Common.log(1, TAG, "onCreate: failed to create knxComponents object");
			exitDialog(R.string.toast_prefs_actionManag_buildCriticalComponents);
			return;
		}

		//navigate contents
		actFunction = (TextView) findViewById(R.id.actFunction);
		actDPT = (Spinner) findViewById(R.id.actDPT);
		actWriteAddress = (EditText) findViewById(R.id.actWriteAddress);
		actReadAddress = (EditText) findViewById(R.id.actReadAddress);
		saveButton = (ImageButton) findViewById(R.id.buttonSave);
		deleteButton = (ImageButton) findViewById(R.id.buttonDelete);

		//see if shall create or edit
		addNew = (action == null);
		if (!addNew) function = action.getFunction();
		// The function number is turned into its internal name, which is then mapped to its
		// display text through the two parallel arrays.
		actFunction.setText(Common.getStringFromArray(context, KNXAction.FUNCTION_CONVERT_FROM_INTEGER_TO_STRING.get(function),
				R.array.actionFunctionInternalNames, R.array.actionFunctionOptions));

		//Set buttons behaviour
		Common.log(5, TAG, "onCreate: will set button behaviours");
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (addNew) addAction();
				else updateAction();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//double-check on delete option
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(R.string.prefs_activity_actionManag_delete_title);
				alert.setMessage(R.string.prefs_activity_actionManag_delete_message);

				// The delete is only run after this confirmation.
				alert.setPositiveButton(R.string.general_button_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteAction();
					}
				});

				alert.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//nothing to do here
					}
				});

				alert.show();
			}
		});

		//tweak interface accordingly
		if (addNew) {
			setTitle(R.string.prefs_activity_actionManag_add_title);
			// Create mode has no stored action to delete, and deleteAction needs the action's id.
			deleteButton.setVisibility(View.GONE);
		}

		//prepare dynamic interface data
		actionDPTsInternalNames = context.getResources().getStringArray(R.array.supportedDPTsInternalNames);
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			knxComponents.open();
		} catch (Exception e) {
			Common.log(1, TAG, "onStart: failed to open knxComponents");
			exitDialog(R.string.toast_prefs_actionManag_openCriticalComponents);
			return;
		}

		// False loads all devices, not only favourites.
		if (!knxComponents.buildFromTables(false)) {
			Common.log(1, TAG, "onStart: failed to load knxComponents from tables");
			exitDialog(R.string.toast_prefs_actionManag_fetchFromCriticalComponents);
			return;
		}

		//populate interface
		if (!addNew) {
			// Spinner position of the stored DPT, found by its internal name.
			actDPT.setSelection(findActionDPTFromInternalId(action.getDpt()));
			// A missing address is null and is shown as an empty field.
			actWriteAddress.setText(action.getWriteAddress() == null ? "" : action.getWriteAddress().toString());
			actReadAddress.setText(action.getReadAddress() == null ? "" : action.getReadAddress().toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		//close database
		if (knxComponents != null) {
			knxComponents.close();
			knxComponents.terminate();
		}
	}

	@Override
	public void onBackPressed() {
		// -1 closes the dialog without a toast.
		exitDialog(-1);
	}

	private void addAction() {
		KNXAction newAction = buildActionFromForm();

		// A null result has already shown its toast, and the dialog stays open so the form can be
		// corrected.
		if (newAction == null) Common.log(1, TAG, "addAction: ERROR creating object");
		else if (knxComponents.addAction(newAction) > 0) exitDialog(R.string.toast_prefs_actionManag_addSuccess);
		else exitDialog(R.string.toast_prefs_actionManag_addProblem);
	}

	private void updateAction() {
		KNXAction newAction = buildActionFromForm();

		if (newAction == null) Common.log(1, TAG, "updateAction: ERROR creating object");
		else if (knxComponents.updateAction(action.getActionId(), newAction)) exitDialog(R.string.toast_prefs_actionManag_updateSuccess);
		else exitDialog(R.string.toast_prefs_actionManag_updateProblem);
	}

	private void deleteAction() {
		// Only reachable in edit mode, where action is set.
		if (knxComponents.deleteAction(action.getActionId())) exitDialog(R.string.toast_prefs_actionManag_deleteSuccess);
		else exitDialog(R.string.toast_prefs_actionManag_deleteProblem);
	}

	/**
	 * Build new KNXAction object from the form: the DPT must suit the function, at least one address
	 * must be given, and each given address must be valid.
	 *
	 * @return New KNXAction object, or null (after a toast) if the input is invalid
	 */
	private KNXAction buildActionFromForm() {
		// The selected spinner position picks the DPT's internal name.
		String tmpDPT = actionDPTsInternalNames[actDPT.getSelectedItemPosition()];
		String tmpWriteAddress = actWriteAddress.getText().toString().trim();
		String tmpReadAddress = actReadAddress.getText().toString().trim();

		// Any non-zero code means the DPT does not suit the function.
		if (KNXAction.isDptValid(tmpDPT, function) != 0) {
			Common.longToast(context, R.string.toast_prefs_actionManag_notValidDpt);
			return null;
		} else if (tmpWriteAddress.isEmpty() && tmpReadAddress.isEmpty()
				|| !tmpWriteAddress.isEmpty() && KNXAction.isAddressValid(tmpWriteAddress) != 0) {
			// && binds tighter than ||, so this fails when both addresses are empty or the write
			// address is given and invalid; e.g. write "" and read "1/2/3" passes on to the read
			// check.
			Common.longToast(context, R.string.toast_prefs_actionManag_notValidWriteA);
			return null;
		} else if (!tmpReadAddress.isEmpty() && KNXAction.isAddressValid(tmpReadAddress) != 0) {
			Common.longToast(context, R.string.toast_prefs_actionManag_notValidReadA);
			return null;
		}

		try {
			// Create mode passes -1 as the id; empty addresses become null.
			return new KNXAction(addNew ? -1 : action.getActionId(), deviceId, function, tmpDPT,
					tmpWriteAddress.isEmpty() ? null : tmpWriteAddress, tmpReadAddress.isEmpty() ? null : tmpReadAddress);
		} catch (Exception e) {
			Common.log(1, TAG, "buildActionFromForm: ERROR creating object");
			Common.longToast(context, R.string.toast_prefs_actionManag_unexpectedError);
			return null;
		}
	}

	/**
	 * Shows the given message, if any, and closes the dialog.
	 */
	private void exitDialog(int msgForToast) {
		// Only a positive resource id is shown; -1 means no message.
		if (msgForToast > 0) Common.longToast(context, msgForToast);

		//close the dialog (resources are released in onStop)
		dismiss();
	}

	private int findActionDPTFromInternalId(String internalName) {
		for (int i = 0; i < actionDPTsInternalNames.length; i++) {
			if (internalName.equals(actionDPTsInternalNames[i])) {
				return i;
			}
		}

		// -1 when the name is not in the supported list.
		return -1;
	}

}
