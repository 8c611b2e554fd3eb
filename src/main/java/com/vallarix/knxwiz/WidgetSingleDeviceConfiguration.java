package com.vallarix.knxwiz;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Widget configuration screen: lists all KNX devices and binds the chosen one to the widget id
 * passed in by the host.
 */
public class WidgetSingleDeviceConfiguration extends ListActivity {
	private static final String TAG = "knxWiz - WidgetSingleDeviceConfiguration";

	private static Context context;

	private static int appWidgetId;

	private static KNXStructuredHandler knxComponents;

	private AppWidgetManager appWidgetManager;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Common.log(	3, TAG, "onCreate: entrou");
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession( this, "YOUR_BUGSENSE_API_KEY" );

		// Set the layout
		setContentView(R.layout.onepane_with_bar_list);

		// Set the title
		setTitle(R.string.app_name);

		context = this;

		Common.log( 5, TAG, "onCreate: will get widget id from bundle" );
		// will need to update the widget
		appWidgetManager = AppWidgetManager.getInstance(context);

		// must retrieve the widget number
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// get the Bundle from the Intent

		if (extras != null) {
			// A missing id defaults to 0, which the check below treats as invalid.
			appWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		}

		// end activity if widget ID was not provided
		if (appWidgetId == 0) {
			Common.log( 5, TAG, "onCreate: invalid widget id; will exit configuration" );
			// finish() does not leave onCreate; the rest of the method still runs and the activity
			// closes afterwards.
			finish();
		}

		Common.log( 5, TAG, "onCreate: vai abrir o knxComponents" );

		try {
			// If this throws, knxComponents is not replaced; on first use it stays null.
			knxComponents = new KNXStructuredHandler( this );
		} catch (Exception e) {
			Log.i(TAG, "onCreate: failed to open KNXStructuredHandler object" );
		}

		Common.log( 3, TAG, "onCreate: terminou" );
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance( this ).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Common.log(	5, TAG, "onResume: started");
		
		try {
			// The handler is opened on every resume and closed in onPause, so it is only usable
			// between the two.
			knxComponents.open();
		} catch (Exception e) {
			Common.log(	1, TAG, "onResume: failed to open knxComponents" );
			Common.longToast( context, R.string.toast_general_criticalError, " (ScenesNavigationActivity: 100)" );
			return;
		}

		Common.log(	5, TAG, "onResume: vai construir knxComponents das tabelas" );
		
		// build the components from the database tables
		if (!knxComponents.buildFromTables(false)) {
			Common.log(	1, TAG,	"onClick: failed to build from tables" );
			Common.longToast(context, R.string.toast_general_criticalError, " (ScenesNavigationActivity: 150)" );
		}
		
		// must return cancelled (in case of back button hit)
		setResult(RESULT_CANCELED);

		updateListView();
		
		Common.log(	5, TAG, "onResume: finished" );
	}

	
	@Override
	protected void onPause() {
		if (knxComponents != null) knxComponents.close();

		super.onPause();

	}
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance( this ).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		BugSenseHandler.closeSession(this);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);


		// id is the device id, not the list position, because the adapter's getItemId returns
		// getDeviceId().
		KNXDevice device = knxComponents.getDevice( id );
		
		// It is the responsibility of the configuration activity to update the app widget
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_single_device_layout);
		
		// The label has three lines: group level 1, group level 2, then the device label.
		views.setTextViewText(R.id.devLabel, device.getGroupL1() + "\n" + device.getGroupL2() + "\n" + device.getLabel() );

		// Create an Intent that asks the provider to update this widget
		Intent launchIntent = new Intent(context, WidgetSingleDeviceProvider.class);
		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId } );
		launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );

		// The widget id as request code gives each widget its own PendingIntent; FLAG_UPDATE_CURRENT
		// replaces the extras of this widget's earlier one.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		views.setOnClickPendingIntent( R.id.devButton, pIntent  );  // on click device button

		// The widget is drawn here before returning, because the host sends no first update
		// broadcast when a configuration activity is used.
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
		
		// finish activity with successful return
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// The chosen device id goes back as "WIDGET_DEVICE_ID" alongside the widget id.
		resultValue.putExtra("WIDGET_DEVICE_ID",id);

		// RESULT_OK replaces the RESULT_CANCELED set in onResume, so the host keeps the widget.
		setResult(RESULT_OK, resultValue);
		 

		finish();
		}
	

	/**
	 * Only buttonOptions is handled; any other view logs "Could not send event" and starts
	 * nothing.
	 */
	public void onClick(View target) {
		Common.log(	3, TAG, "onClick: detetou um click em "	+ target.getId());

		Intent activityIntent = null;
		MapBuilder eventMap = null;
		switch (target.getId()) {
		case R.id.buttonOptions:
			eventMap = MapBuilder.createEvent( "ui_action", "button_press", "Preferences", null);
			activityIntent = new Intent(this,	PreferencesActivity.class);
			break;
		}

		EasyTracker easyTracker = EasyTracker.getInstance( this );
		if (easyTracker != null && eventMap != null) {
			// MapBuilder.createEvent().build() returns a Map of event fields and values
			// that are set and sent with the hit.
			easyTracker.send(eventMap.build());
			Common.log(	5, TAG,	"onClick: Event sent");
		} else {
			Common.log(1, TAG, "onClick: Could not send event");
		}

		if (activityIntent != null) {
			try {
				startActivity(activityIntent);
			} catch (Exception e) {
				Common.log(1, TAG, "onClick: error launching Intent: "+ e.getMessage());
			}
		}
	}


	/**
	 * Rebuilt on every resume from the devices the handler currently holds.
	 */
	private void updateListView() {
		// create the list of devices
		ArrayAdapter<KNXDevice> adapter = new ArrayAdapter<KNXDevice>(this,
				android.R.layout.simple_list_item_1, knxComponents.getAllDevices()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = null;

				// Rows are reused when possible; only a missing convertView inflates a new
				// TextView.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					// Inflate the layout
					view = (TextView) inflater.inflate(
							android.R.layout.simple_list_item_1, null);
				} else {
					view = (TextView) convertView;

				}

				// Rows read "level1-level2-label".
				KNXDevice singleDevice = getItem(position);

				// Set the text
				view.setText( singleDevice.getGroupL1()+"-"+singleDevice.getGroupL2() +"-"+singleDevice.getLabel()
						);

				// The color is set on every row, reused ones included, so no earlier styling
				// carries over.
				view.setTextColor(getResources().getColor(R.color.Black));
				return view;
			}

			// Returning the device id here is what makes the id in onListItemClick a device id.
			@Override
			public long getItemId(int position) {
				return getItem(position).getDeviceId();
			}
		};

		setListAdapter(adapter);

	}
}
