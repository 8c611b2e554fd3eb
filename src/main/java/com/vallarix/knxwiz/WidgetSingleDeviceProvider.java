/*
 * Receives the app widget lifecycle broadcasts for the single-device widget, logs each one through
 * Common.log, and then passes it to the AppWidgetProvider base method. The widget views are built
 * by the configuration activity and WidgetIntentReceiver, which both send ACTION_APPWIDGET_UPDATE
 * broadcasts addressed to this class.
 */
package com.vallarix.knxwiz;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.vallarix.knxwiz.common.Common;

public class WidgetSingleDeviceProvider extends AppWidgetProvider {
	private final String TAG = "knxWiz - WidgetSingleDeviceProvider";

	public static final String EXTRA_ITEM = "com.example.android.stackwidget.EXTRA_ITEM";
	public static final String TOAST_ACTION = "com.example.android.stackwidget.TOAST_ACTION";

    @Override
    public void onEnabled(Context context) {
       Common.log( 5, TAG, "onEnabled: started");
       super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
    	Common.log( 5, TAG, "onDisabled: started");
        super.onDisabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	Common.log(	5, TAG,	"onUpdate: started");
    	Common.log(5, TAG,	"onUpdate: appWidgetIds size - " + appWidgetIds.length);

    	// The counter starts at 1, so logged positions are 1-based: ids {7, 9} log position '1'
    	// contains '7', then position '2' contains '9'.
    	int pos = 1;
    	for( int entry : appWidgetIds ){
    		Common.log(	5, TAG, "onUpdate: position '"+pos++ +"' contains '" + entry + "'");
    	}

    	super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	Common.log( 5, TAG,	"onDeleted: started");
    	Common.log( 5, TAG,	"onDeleted: appWidgetIds size - " + appWidgetIds.length);

    	// Same 1-based position logging as in onUpdate, applied to the ids of the removed widgets.
    	int pos = 1;
    	for( int entry : appWidgetIds ){
    		Common.log(	5, TAG, "onDeleted: position '"+pos++ +"' contains '" + entry + "'");
    	}

        super.onDeleted(context, appWidgetIds);
    }
}
