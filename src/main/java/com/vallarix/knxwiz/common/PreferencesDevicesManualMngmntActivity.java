package com.vallarix.knxwiz.common;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Activity that shows a pre-filled list with the existing devices, and provides the ability to create and edit them, by launching
 * the device detail activity.
 */
public class PreferencesDevicesManualMngmntActivity extends ListActivity {

	//Tag name for Logging
	private final String TAG = "knxWiz - PreferencesDevicesManualMngmntActivity";
	
	//objects
	private KNXStructuredHandler knxComponents; 

	//context
	private Context context;

	//saves current scroll position
	private int positionIndex = 0;
	private int positionPaddingTop = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Scroll position is stored as the first visible row plus its pixel offset, so the list
		// can return to the same pixel position and not just the same row.
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.prefs_devices_manual_mngmt);
		setTitle(R.string.app_name);
		Common.log(3, TAG, "onCreate: started");

		//init objects
		this.context = this;
		
		try {
			this.knxComponents = new KNXStructuredHandler(this);
		} catch (Exception e) {
			Common.log(1, TAG, "onCreate: failed to open KNXStructuredHandler object - " + e.getMessage());
		}

		Common.log(5, TAG, "onCreate: vai atualizar View");
		// The list is filled here and rebuilt in onResume after the device data has been reloaded.
		updateListView(); //just update listview here

		Common.log(3, TAG, "onCreate: terminou");
	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		Common.log(3, TAG, "onResume: entrou");

		//get shared prefs
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		//check the PIN when coming back to the foreground
		Common.launchPinCheck(context, sharedPrefs);

		//open resources
		try {
			knxComponents.open();

			// Device data is reloaded from the tables on every resume, so changes made in the
			// detail activity show up in the list rebuilt just below.
			if (!knxComponents.buildFromTables(false)) {
				Common.log(1, TAG, "onResume: failed to build from tables");
			}

		} catch (Exception e) {
			Common.log(1, TAG, "onResume: failed to open knxComponents - " + e.getMessage());
		}

		updateListView();

		//restore scroll position
		if (positionIndex > 0) {
			// The position is only restored when the first visible row was past the top; at index
			// 0 nothing is applied.
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setSelectionFromTop(positionIndex,positionPaddingTop);
		}

		// This runs last, after the data reload and the scroll restore.
		super.onResume();

		Common.log(3, TAG, "onResume: terminou");
	}

	@Override
	protected void onPause() {
		Common.log(3, TAG, "onPause: entrou");

		//save current scroll position
		ListView listView = (ListView) findViewById(android.R.id.list);
		positionIndex = listView.getFirstVisiblePosition();                
		View v = listView.getChildAt(0);
		// Offset of the first row from the list's top padding, as setSelectionFromTop expects. It
		// is 0 when the list has no children.
		positionPaddingTop = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

		// Closes the handle opened in onResume. Full release happens only in onDestroy via
		// terminate.
		knxComponents.close();

		super.onPause();

		Common.log(3, TAG, "onPause: terminou");
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		BugSenseHandler.closeSession(this);

		knxComponents.terminate();

		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Launch editing intention
		Intent i = new Intent(this, PreferencesDeviceDetailActivity.class);
		// Here id is the device id from the adapter's getItemId, not the list position.
		i.putExtra("deviceId", id);
		startActivityForResult(i, intentRequestCodes.DEVICE_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case intentRequestCodes.DEVICE_ADD:
		case intentRequestCodes.DEVICE_EDIT:
			switch (resultCode) {
			case intentResultCodes.OK_SAVE:
				boolean okResult = data.getBooleanExtra("result", false);
				if (okResult) Common.longToast(this, R.string.toast_prefs_devManag_endSuccess);
				else Common.longToast(this, R.string.toast_prefs_devManag_endProblem);
				break;
			case intentResultCodes.OK_DELETE:
				boolean deleteResult = data.getBooleanExtra("result", false);
				if (deleteResult) Common.longToast(this, R.string.toast_prefs_devManag_deleteSuccess);
				else Common.longToast(this, R.string.toast_prefs_devManag_deleteProblem);
				break;
			case intentResultCodes.CANCEL:
				// errorMsg carries a string resource id. The default -1, or any value that is not
				// positive, means no toast; so does a cancel that the system sends with no intent.
				int cancelResult = (data != null) ? data.getIntExtra("errorMsg", -1) : -1;
				if (cancelResult > 0) Common.longToast(this, cancelResult);
				break;
			default: break;
			}
			break;
		default: break;
		}
		
		// This runs for every result, including request codes not handled above.
		Common.pinResultCheck(requestCode, resultCode, data, context); //check PIN answers
	}

	public void onClick(View view){
		switch (view.getId()) {
		case R.id.buttonAddNew:
			Common.log(3, TAG, "onClick: adicionar device");
			// Once the device count reaches PRODS_LIMIT_DEVICES, an upgrade alert is shown instead
			// of opening the add screen.
			if (this.knxComponents.getAllDevices().size() >= Constants.PRODS_LIMIT_DEVICES) {
				String msg = Common.getStringFromResource(context, R.string.dialog_upgrade_message_devices);
				msg += "\n(current limit is '" + Constants.PRODS_LIMIT_DEVICES + "')";
				Common.displayLimitAlert(context, R.string.dialog_upgrade_title, msg);
			} else {
				//Launch adding intention
				Intent i = new Intent(this, PreferencesDeviceDetailActivity.class);
				i.putExtra("addNew", true);
				startActivityForResult(i, intentRequestCodes.DEVICE_ADD);
			}
			break;
		default:
			Common.log(1, TAG, "onClick: unhandled click detected");
		}
	}

	private void updateListView() {

		ArrayAdapter<KNXDevice> adapter = new ArrayAdapter<KNXDevice>(this, R.layout.aux_list_item_two_line, this.knxComponents.getAllDevices()){

			class CustomViewItems {
				TextView text1;
				TextView text2;
			}

			//set fields
			//fills the two text views of each list item
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CustomViewItems items;
				View row;

				row = convertView;

				//initial inflate of list items
				if(convertView == null) {

					//inflate the XML resource
					row = ((Activity) context).getLayoutInflater().inflate(R.layout.aux_list_item_two_line, null);

					//fetch the custom items from the resource
					items = new CustomViewItems();
					// Row views are looked up once per inflated row and cached in its tag.
					// Recycled rows reuse them without calling findViewById.
					items.text1 = (TextView) row.findViewById(R.id.text1);
					items.text2 = (TextView) row.findViewById(R.id.text2);

					//store a reference to the item's wrapper; will be retrieved on listview's scrolling
					row.setTag(items);

				} else {
					//avoid layout inflation, instead get the item wrapper from the view
					items = (CustomViewItems) row.getTag();
				}

				KNXDevice device = getItem(position);
				//set text on the text views
				items.text1.setText(device.getName());
				// The second line reads "<type name with underscores as spaces> (<groupL1> -
				// <groupL2>)".
				items.text2.setText(KNXDevice.TYPE_CONVERT_FROM_INTEGER_TO_STRING.get(device.getType()).replace("_", " ") + " (" + device.getGroupL1() + " - " + device.getGroupL2() + ")");

				return row;
			}

			@Override
			public long getItemId(int position) {
				// Returns the device id so that onListItemClick can pass it on as "deviceId".
				return getItem(position).getDeviceId();
			}

		};

		setListAdapter(adapter);

	}
	
	public static final class intentResultCodes {
		/**
		 * CANCEL equals Activity.RESULT_CANCELED (0), which is also what the system delivers when
		 * the started activity finishes without setting a result.
		 */
		public static final int CANCEL = 0;
		public static final int OK_SAVE = 1;
		public static final int OK_DELETE = 3;
	}
	
	private static final class intentRequestCodes {
		/**
		 * Request codes must stay non-negative, because startActivityForResult only delivers a
		 * result for codes >= 0.
		 */
		private static final int DEVICE_EDIT = 1;
		private static final int DEVICE_ADD=2;
	}
	
}
