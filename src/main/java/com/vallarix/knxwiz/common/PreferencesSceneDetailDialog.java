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

import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.knxlibrary.KNXScene;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

/**
 * Show a popup for editing or creating a Scene
 */
public class PreferencesSceneDetailDialog extends Dialog {

	//Tag name for Logging
	private final String TAG = "knxWiz - PreferencesSceneDetailDialog";
	
	//context
	private Context context;

	//objects
	private KNXStructuredHandler knxComponents;
	private KNXScene scene;

	//flag for create Scene (edition otherwise)
	private boolean addNew = false;

	//UI
	private Spinner actDPT;
	private EditText actLabel;
	private EditText actWriteAddress;
	private EditText actWriteValue;
	private ImageButton saveButton;
	private ImageButton deleteButton;

	//internal names of the supported DPTs, in spinner order
	private String[] actionDPTsInternalNames;

	/**
	 * A null scene puts the dialog in create mode. Otherwise the dialog edits the given scene and
	 * keeps its id.
	 */
	public PreferencesSceneDetailDialog(Context context, KNXScene scene) {
		super(context);

		this.context = context;
		this.scene = scene;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.prefs_activity_sceneManag_details_title);
		setContentView(R.layout.prefs_scene_detail);
		Common.log(5, TAG, "onCreate: will create knxComponents object");
		try {
			knxComponents = new KNXStructuredHandler(context);
		} catch (Exception e) {
			Common.log(1, TAG, "onCreate: failed to create knxComponents object");
			// Returning here skips the view setup, so nothing else in onCreate runs after a failed
			// construction.
			exitDialog(R.string.toast_prefs_sceneManag_buildCriticalComponents);
			return;
		}

		//navigate contents
		actLabel = (EditText) findViewById(R.id.actLabel);
		actDPT = (Spinner) findViewById(R.id.actDPT);
		actWriteAddress = (EditText) findViewById(R.id.actWriteAddress);
		actWriteValue = (EditText) findViewById(R.id.actWriteValue);
		saveButton = (ImageButton) findViewById(R.id.buttonSave);
		deleteButton = (ImageButton) findViewById(R.id.buttonDelete);

		//see if shall create or edit
		addNew = (scene == null) ? true : false;

		//Set buttons behaviour
		Common.log(5, TAG, "onCreate: will set button behaviours");
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//one just has to define the onClick behaviour distinction according to intention
				if (addNew) addScene();
				else updateScene();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//double-check on delete option
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(R.string.prefs_activity_sceneManag_delete_title);
				alert.setMessage(R.string.prefs_activity_sceneManag_delete_message);

				alert.setPositiveButton(R.string.general_button_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteScene();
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
			setTitle(R.string.prefs_activity_sceneManag_add_title);
			deleteButton.setVisibility(View.GONE);
		}

		//prepare dynamic interface data
		actionDPTsInternalNames = context.getResources().getStringArray(R.array.supportedDPTsInternalNames);
		
	}

	@Override
	protected void onStart() {

		Common.log(5, TAG, "onStart: started");
		
		super.onStart();

		Common.log(5, TAG, "onStart: will open knxComponents");
		try {
			// This is opened on every start and paired with the close in onStop.
			knxComponents.open();
		} catch (Exception e) {
			Common.log(1, TAG, "onStart: failed to open knxComponents");
			exitDialog(R.string.toast_prefs_sceneManag_openCriticalComponents);
			return;
		}

		Common.log(5, TAG, "onStart: will build knxComponents from Tables");
		// Components must load from the tables before the form is filled, or the dialog exits.
		if (!knxComponents.buildFromTables(false)) { //won't change anything
			Common.log(1, TAG, "onStart: failed to load knxComponents from tables");
			exitDialog(R.string.toast_prefs_sceneManag_fetchFromCriticalComponents);
			return;
		}

		//populate interface
		if (!addNew) {
			actLabel.setText(scene.getLabel());
			// Maps the stored DPT name to its spinner index through the same array that
			// buildSceneFromForm reads.
			actDPT.setSelection(findActionDPTFromInternalId(scene.getDpt()));
			actWriteAddress.setText(scene.getWriteAddress().toString());
			actWriteValue.setText(String.valueOf(scene.getWriteValue()));
		} else {
			//defaults
			actDPT.setSelection(findActionDPTFromInternalId("5.010"));
		}

		Common.log(5, TAG, "onStart: finished");
		
	}

	@Override
	protected void onStop() {
		super.onStop();

		//close database
		if (knxComponents != null) {
			// dismiss() in exitDialog leads here, so every exit path releases the handler. The
			// null check covers a failed construction in onCreate.
			knxComponents.close();
			knxComponents.terminate();	
		}
		
	}

	@Override
	public void onBackPressed(){
		// A value of -1 shows no toast, because exitDialog only displays positive ids.
		exitDialog(-1);
	}


	/**
	 * Add a new Scene to the database, based on the current status of the interface (getting data from UI).
	 */
	private void addScene() {
		KNXScene newScene = buildSceneFromForm();

		if (newScene == null) Common.log(1, TAG, "addScene: ERROR creating object");
		else {
			Common.log(5, TAG, "addScene: will add scene with ID '" + newScene.getId() + "'");

			int exitMsg;
			//try to write into database
			if (knxComponents.addScene(newScene) > 0) {
				Common.log(5, TAG, "addScene: successfuly added");
				exitMsg = R.string.toast_prefs_sceneManag_addSuccess;
			} else {
				Common.log(1, TAG, "addScene: ERROR adding to database");
				exitMsg = R.string.toast_prefs_sceneManag_addProblem;
			}
			//finish
			exitDialog(exitMsg);

		}
	}

	/**
	 * Update this object in the respective entry on the database, based on the current status of the interface (getting data from UI).
	 */
	private void updateScene() {
		int exitMsg;
		KNXScene newScene = buildSceneFromForm();

		if (newScene == null) Common.log(1, TAG, "updateScene: ERROR creating object");
		else {
			// The update is keyed by the id that buildSceneFromForm copied from the edited scene.
			boolean result = knxComponents.updateScene(newScene.getId(), newScene);
			
			if (result){
				Common.log(5, TAG, "updateScene: successfuly updated");
				exitMsg = R.string.toast_prefs_sceneManag_updateSuccess;
			} else {
				Common.log(1, TAG, "updateScene: ERROR updating the database");
				exitMsg = R.string.toast_prefs_sceneManag_updateProblem;
			}
			//finish
			exitDialog(exitMsg);

		}
	}

	/**
	 * Delete this object from the database.
	 */
	private void deleteScene() {
		int exitMsg;

		// Only reachable in edit mode, because the delete button is hidden when adding, so scene
		// is non-null here.
		boolean result = knxComponents.deleteScene(scene.getId());

		if (result){
			Common.log(5, TAG, "deleteScene: successfuly deleted");
			exitMsg = R.string.toast_prefs_sceneManag_deleteSuccess;
		} else {
			Common.log(1, TAG, "deleteScene: ERROR deleting from database");
			exitMsg = R.string.toast_prefs_sceneManag_deleteProblem;
		}
		//finish
		exitDialog(exitMsg);
	}

	/**
	 * Build new KNXScene object from values taken from the input layout element.
	 * 
	 * @return New KNXScene object with attributes taken from the UI, or null if the input is invalid
	 */
	private KNXScene buildSceneFromForm() {
		// New scenes get -1. Edits keep the existing id so the same entry is updated.
		long tmpId;
		KNXScene scene;

		//get the data from the interface
		if (addNew) tmpId = -1;
		else tmpId = this.scene.getId();
		String tmpLabel = actLabel.getText().toString().trim();
		// This relies on the spinner entries and supportedDPTsInternalNames having the same order
		// and length.
		String tmpDPT = actionDPTsInternalNames[actDPT.getSelectedItemPosition()];
		String tmpWriteAddress = actWriteAddress.getText().toString().trim();

		String tmpWriteValueStr = actWriteValue.getText().toString().trim();
		int tmpWriteValue;		
		//check type conversions
		if (KNXScene.isDptValid(tmpDPT) != 0) {
			Common.log(1, TAG, "buildSceneFromForm: DPT invalid");
			Common.longToast(context, R.string.toast_prefs_sceneManag_notValidDpt);
			return null;
		} else if (KNXScene.isAddressValid(tmpWriteAddress) != 0) {
			Common.log(1, TAG, "buildSceneFromForm: WriteAddress invalid");
			Common.longToast(context, R.string.toast_prefs_sceneManag_notValidWriteA);
			return null;
		} else {
			try {
				// Empty or non-integer text, for example "12a", throws here. A signed value such
				// as "-5" parses.
				tmpWriteValue = Integer.parseInt(tmpWriteValueStr);
			} catch (Exception e) {
				Common.log(1, TAG, "buildSceneFromForm: failed to convert into expected formats");
				Common.longToast(context, R.string.toast_prefs_sceneManag_notValidWriteV);
				return null;
			}
		}

		//generate an object and make sure it will work properly
		try {
			//use the correct data and remaining default values
			scene = new KNXScene(tmpId, tmpLabel, tmpDPT, tmpWriteAddress, tmpWriteValue);
		} catch (Exception e) {
			Common.log(1, TAG, "buildSceneFromForm: ERROR creating object");
			Common.longToast(context, R.string.toast_prefs_sceneManag_unexpectedError);
			scene = null; //use again return NULL value on error
		}

		return scene;
	}

	/**
	 * Shows the given message, if any, and closes the dialog.
	 * 
	 * @param msgForToast Message code to display inside a Toast.
	 */
	private void exitDialog(int msgForToast) {
		//show toast if applicable
		if (msgForToast > 0) Common.longToast(context, msgForToast);

		//close the dialog (resources are released in onStop)
		dismiss();
	}

	/**
	 * Auxiliary method for retrieving the index in the string array corresponding to the internal name/ID of each DPT.
	 * 
	 * @param internalName The internal name/ID of the wanted DPT.
	 * @return The position of the DPT in the array, or -1 if not found.
	 */
	private int findActionDPTFromInternalId(String internalName) {
		int i;

		// Linear search that returns the first match, or -1 when the name is absent.
		for (i = 0; i < actionDPTsInternalNames.length; i++) {
			if (internalName.equals(actionDPTsInternalNames[i])) {
				return i;
			}
		}

		return -1;
	}
	
}
