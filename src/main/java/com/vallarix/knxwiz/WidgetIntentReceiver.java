package com.vallarix.knxwiz;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.vallarix.knxwiz.common.Common;

import java.util.Random;

/**
 * Broadcast receiver that redraws one widget with a changing label and sets a click that asks
 * WidgetSingleDeviceProvider for an update.
 */
public class WidgetIntentReceiver extends BroadcastReceiver {
	final private static String TAG = "knxWiz - WidgetIntentReceiver";

	int appWidgetId;

	// this class will update the widget every time it receives a broadcast
	@Override
	public void onReceive(Context context, Intent intent) {
		Common.log( 1, TAG, "onReceive: started" );

	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
	        		AppWidgetManager.INVALID_APPWIDGET_ID);
	    }

		RemoteViews widget = new RemoteViews(context.getPackageName(),
				R.layout.widget_single_device_layout);
		
		// The label shows "ok: " plus a number from 0 to 99, so each broadcast visibly changes the
		// text, e.g. "ok: 42".
		Random instance = new Random();
		widget.setTextViewText(
		        R.id.devLabel, "ok: "+instance.nextInt(100));

		// Create an Intent that asks the provider to update the widget
		Intent launchIntent = new Intent(context, WidgetSingleDeviceProvider.class);
		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id as request code reuses this widget's PendingIntent, as the configuration
		// made it, and FLAG_UPDATE_CURRENT replaces its extras with these.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		widget.setOnClickPendingIntent( R.id.devLabel, pIntent  );  // on click label button

	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    appWidgetManager.updateAppWidget(appWidgetId, widget);		
		
		Common.log( 1, TAG, "onReceive: ended" );
	}
}
