package com.vallarix.knxwiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.common.Constants;
import com.vallarix.knxwiz.common.Iab;
import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.common.PreferencesWhatsNew;
import com.vallarix.knxwiz.iab.IabHelper;
import com.vallarix.knxwiz.iab.IabResult;
import com.vallarix.knxwiz.iab.Inventory;
import com.vallarix.knxwiz.knxlibrary.KNXCommunication;
import com.vallarix.knxwiz.knxlibrary.KNXCommunicationService;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;

/***************************************************************************
 *    ponto de entrada e menu principal da aplicação
 ***************************************************************************/

public class MainActivity extends Activity {

    // [CONSTANTS]
    private static final String TAG = "knxWiz - MainActivity";

    // helper object for the comms with the KNX Home Controller
    private static KNXStructuredHandler knxComponents;

    // flag used to tell other activities this one is running
    public static boolean isActivityRunning = false;

    /**
     * This is static and overwritten by each new instance. Listeners and dialogs use it for
     * whichever instance was created last.
     */
    private static Context context;

    // helper object for the connection status icon
    private ConnectionState connState;

    // flag for showing the connection data alert
    private boolean showConnectionDataAlert;

    // intent used for launching/stopping the KNX Comm Service
    private Intent knxCommServIntent;

    // broadcast receiver for getting updates from the KNX Comm Service
    private BroadcastReceiver broadcastReceiver;

    // object to hold data to show the WhatsNew dialog
    private PreferencesWhatsNew prefsWhatsNew;




    /*******************
     *      INIT       *
     *******************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Common.log(3, TAG, "onCreate: entrou");
        BugSenseHandler.initAndStartSession(MainActivity.this, "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.main_layout);
        setTitle(R.string.app_name);  // need to set this title - apparently we get by default the declared Title which is Theme-related...

        // initialize some stuff...
        isActivityRunning = true;
        context = this;

        // start/stop the service that fetchs data for the main screen
        knxCommServIntent = new Intent(this, KNXCommunicationService.class);

        // listener for KNX Comm responses
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // connState is only created in onCreateOptionsMenu, which may come after the
                    // receiver is registered in onResume; it is unregistered in onPause.
                    if (connState != null) connState.updateByIntent(intent);
                }
            }
        };

        // helper object for the comms with the KNX Home Controller
        try {
            // The field is static, so a failure here leaves whatever value an earlier instance
            // stored.
            knxComponents = new KNXStructuredHandler(this);
        } catch (Exception e) {
            Common.log(1, TAG, "onCreate: failed to open KNXStructuredHandler object");
            Common.longToast(context, R.string.toast_general_criticalError, " (MainActivity: 100)");
        }

        // if in debug mode, setup fake products
        if (Constants.DEBUG_MODE) {
            Common.log(5, TAG, "onCreate: in Debug mode - will update fake products");
            // A null inventory is passed here, in contrast with the real query result used in the
            // inventory listener below.
            Iab.updateProds(PreferenceManager.getDefaultSharedPreferences(this), null);
        }

        // need to replace in case anything was bought in this (or previous) session
        Common.log(5, TAG, "onCreate: will setup products for the app");
        // This runs after the debug updateProds call, so in debug mode the fake products are the
        // ones applied.
        Iab.setProds(PreferenceManager.getDefaultSharedPreferences(this));


        // prepare and bind to the Intents service from google play (for in-app billing)
        Common.log(5, TAG, "onCreate: will attempt to bind to google play for in-app billing");
        iabHelper = new IabHelper(this, Common.comprinhasImportante());
        // interconnect BB Apps log system with IabHelper log system.
        iabHelper.enableDebugLogging((Constants.DEBUG_MODE && Constants.DEBUG_LEVEL>5), "knxWiz - MainActivity: IAB");
        try {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isFailure()) {
                        Common.log(3, TAG, "onCreate: binding UNsuccessful");
                    } else {
                        Common.log(5, TAG, "onCreate: binding successful");
                        try {
                            // The setup callback reads iabQueryFinishedListener when it runs, not
                            // when it is registered, so the field must already hold the listener
                            // assigned further down by the time setup finishes.
                            iabHelper.queryInventoryAsync(
                                    false,
                                    Iab.ALL_PRODUCTS, iabQueryFinishedListener);
                        } catch (Exception e) {
                            Common.log(1, TAG, "onCreate: onIabSetupFinished: ERROR querying inventory - " + e.getMessage());
                        }
                    }
                }
            });
        } catch (IllegalStateException e) {
            Common.log(1, TAG, "onCreate: onIabSetupFinished: error starting up the iabHelper");
        }

        // update the products with the queried inventory
        iabQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    // something went wrong...
                    Common.log(1, TAG, "onCreate: onQueryInventoryFinishedListener: ERROR obtaining result");
                } else {
                    // results obtained...
                    Iab.updateProds(PreferenceManager.getDefaultSharedPreferences(context), inventory);
                }
            }
        };

        // test for the App first run - show the About > Whats New screen
        // NOTE: Have this at last since it will show dialogs - needs to show them after everything else is loaded
        showConnectionDataAlert = checkIfNeedToShowConnectionDataAlert();
        // The auto-launch below only runs while this stays false.
        boolean skipForcedPin = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);


        // Method to Opt-out of google analytics.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // The opt-out is read only at creation, so changing gaOptOut takes effect the next time
        // this activity is created.
        analytics.setAppOptOut(sp.getBoolean("gaOptOut", false));

        // show the pertinent dialog if required. depending on the state, skip the launching of the app on startupScreen option
        String currentOption = "showWhatsNewOnStartup_v" + getResources().getString(R.string.app_version);
        // The key carries the app version, so each version gets its own flag. It is seeded true on
        // the first run of that version, and it stays true until something else stores false under
        // the same key.
        if(!sp.contains(currentOption)) {
            sp.edit().putBoolean(currentOption, true).apply();
        }
        boolean showWhatsNewOnStartup = sp.getBoolean(currentOption, true);
        Common.log(5, TAG, "onCreate: test for need to show What's New for code '" + currentOption + "' returned '" + showWhatsNewOnStartup + "'");
        prefsWhatsNew = null;
        if (showWhatsNewOnStartup) {
            prefsWhatsNew = new PreferencesWhatsNew(this, currentOption);
            // Showing What's New suppresses the automatic jump to the startup screen, so the
            // dialog appears on this screen in place of being covered by another activity.
            skipForcedPin = true;
        }

        // Automatically launch the selected screen if required
        if (!skipForcedPin) {
            // launch automatically on startup screen option...
            String preferencesStartupScreen = sp.getString("startupScreen", null);
            int startIndex = -1;
            if (preferencesStartupScreen != null) {
                // A switch on a null String throws NullPointerException, hence the null check
                // above. Any unlisted value leaves startIndex at -1, and nothing is launched.
                switch (preferencesStartupScreen) {
                    case "All Devices": startIndex = 0; break;
                    case "Scenes": startIndex = 1; break;
                    case "What's On": startIndex = 2; break;
                    case "Favorites": startIndex = 3; break;
                }
                // The indices match the order of the names above. Each one reuses the button path,
                // so the same analytics event is sent as for a real tap.
                switch (startIndex) {
                    case 0: actOnClick(R.id.buttonHomeAllDev); break;
                    case 1: actOnClick(R.id.buttonHomeScenes); break;
                    case 2: actOnClick(R.id.buttonHomeWhatsOn); break;
                    case 3: actOnClick(R.id.buttonHomeFav); break;
                    default: break;
                }
            }
        }


        Common.log(3, TAG, "onCreate: terminou");
    }




    /**********************
     *    MENU ACTIONS    *
     **********************/

    // action bar setup
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.action_bar_menu, menu);

        // hide some option that don't apply to this activity
        menu.findItem(R.id.buttonRefresh).setVisible(false);

        // helper object for the connection status icon
        connState = new ConnectionState(MainActivity.this, menu.findItem(R.id.connStateLight));
        // update the icon just once(since the broadcast will happen in a few seconds)...
        connState.initialUpdate();

        // connState is rebuilt every time the menu is created, which replaces the previous
        // instance the receiver would update.
        return(super.onCreateOptionsMenu(menu));
    }


    // action bar actions
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is still called for every item, including those actOnClick ignores.
        actOnClick( item.getItemId() );
        return super.onOptionsItemSelected( item );
    }



    /*******************
     *   ACTIVITY IO   *
     *******************/

    @Override
    protected void onStart() {
        super.onStart();
        // This pairs with activityStop in onStop, so analytics sessions follow the visible
        // lifetime of this screen.
        EasyTracker.getInstance(this).activityStart(this);
        // show GA log stats on debug mode, when needed
        if (Constants.DEBUG_MODE) {
            GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.INFO);
        }
    }


	@Override
    protected void onResume() {

        Common.log(3, TAG, "onResume: started");

        // start background data retrieval from the KNX Comm Service...
        Common.log(5, TAG, "onResume: will start service");
        // These are paired with the unregisterReceiver and stopService calls in onPause, so the
        // service runs and updates arrive only while this screen is in the foreground.
        startService(knxCommServIntent);
        // Only broadcasts carrying the service's action reach connState.
        registerReceiver(broadcastReceiver, new IntentFilter(KNXCommunicationService.BROADCAST_ACTION));

        Common.log(3, TAG, "onResume: will open components");
        try {
            knxComponents.open();
        } catch (Exception e) {
            Common.log(1, TAG, "onResume: failed to open knxComponents");
            Common.longToast(context, R.string.toast_general_criticalError, " (MainActivity: 600)");
            super.onResume();
            return;
        }

    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);


        // show/hide the internet connection switch
        boolean useExternal = sharedPrefs.getBoolean("connectFromInternet", false);
        final LinearLayout homeConnectFromInternetLayout
                = (LinearLayout)findViewById(R.id.homeConnectFromInternetLayout);
        // When the external data is invalid, the switch stays hidden even if connectFromInternet
        // is still stored as true.
        if (checkConnectFromInternetOptions()) {
            // show the switch
            homeConnectFromInternetLayout.setVisibility(View.VISIBLE);

            Switch connectionModeSwitch = (Switch) findViewById(R.id.homeConnectionModeSwitch);
            connectionModeSwitch.setChecked(useExternal);
            connectionModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    // make the choice known to the preferences file
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor prefsEditor = sp.edit();
                    prefsEditor.putBoolean("connectFromInternet", isChecked);
                    // commit() writes synchronously, so the new mode is stored before the link is
                    // dropped on the next line.
                    prefsEditor.commit();
                    KNXCommunication.killLink();
                    // update the connection status light
                    connState.update(-1);
                }
            });
        } else {
            // hide the layout that contains the switch
            homeConnectFromInternetLayout.setVisibility(View.GONE);
        }

        // hide (or show) the non-action buttons depending on the cleanMainScreen option
        boolean hideNonActionButtons = sharedPrefs.getBoolean("cleanMainScreen", false);
        Common.log(5, TAG, "onResume: hideNonActionButtons is '" + hideNonActionButtons + "'");
        // Only these three buttons are affected. The navigation and options buttons stay visible
        // either way.
        int newVisibility = View.VISIBLE;
        if (hideNonActionButtons) { newVisibility = View.GONE; }
        findViewById(R.id.buttonHomeIabProds).setVisibility(newVisibility);
        findViewById(R.id.buttonHomeGetHelp).setVisibility(newVisibility);
        findViewById(R.id.buttonHomeFeedback).setVisibility(newVisibility);


        // if host address or port are not properly defined, ask the user to do it on the preferences screen
        if (showConnectionDataAlert) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.toast_prefs_noValidConnectionData_title);
            alert.setMessage(R.string.toast_prefs_noValidConnectionData_message);
            alert.setPositiveButton(R.string.general_button_preferences, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    context.startActivity(new Intent(context, PreferencesActivity.class));
                }
            });
            alert.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // no need to do anything...
                }
            });
            alert.show();
            // The flag is computed only in onCreate, so the alert shows at most once per activity
            // instance, however often it resumes.
            showConnectionDataAlert = false;
        }

        // show the pertinent dialog if required
        if (prefsWhatsNew != null) {
            prefsWhatsNew.show();
        }
        // This is cleared after the first resume, so later resumes of the same instance do not
        // show the dialog again.
        prefsWhatsNew = null;  // to avoid various instances stacking in memory...


        // The PIN check runs on every resume. A failed result comes back through onActivityResult,
        // which finishes this screen.
        Common.launchPinCheck(context, sharedPrefs);


        super.onResume();
        Common.log(3, TAG, "onResume: finished");
    }


    @Override
   protected void onPause() {
       Common.log(3, TAG, "onPause: started");

       // This close pairs with the open in onResume. Each resume reopens the components.
       if (knxComponents != null) knxComponents.close();

        // stop the service that fetchs data for the main screen
        unregisterReceiver(broadcastReceiver);
        stopService(knxCommServIntent);

       super.onPause();
       Common.log(3, TAG, "onPause: finished");
   }



   @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }



    @Override
    protected void onDestroy() {
        // knxComponents is static and stays null if the constructor failed in onCreate.
        if (knxComponents != null) knxComponents.terminate();

        // request garbage collection
        System.gc();
        // end bugsense reporting
        BugSenseHandler.closeSession(this);

        // declare activity is not running
        isActivityRunning = false;
        // if instantiated, dispose the Iab helper object
        if (iabHelper != null) {
            // iabHelper may be null if onDestroy runs before the helper was created.
            iabHelper.dispose();
        }
        iabHelper = null;
        Common.setPinUnchecked();  // just in case we are closing the app in "PIN checked" status...

        super.onDestroy();
        Common.log(3, TAG, "onDestroy: terminou");
    }




    /*******************
     *   PIN HANDLING  *
     *******************/

    // processor of the results of the PinActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the test failed, leave the screen
        if (!Common.pinResultCheck(requestCode, resultCode, data, context)) {
            // Any result that pinResultCheck does not accept closes the main screen, whatever the
            // request or result code.
            finish();  // for now just close on any "non pass" condition
        }
        super.onActivityResult(requestCode, resultCode, data);
    }




    /*******************
     *  BUTTON ACTIONS
     *******************/

    public static void hiddenFunction() {
    }


    // this will attach the onClick action to the resources
    public void onClick(View view) {
        // A public method taking a View is the form Android requires for android:onClick handlers
        // declared in layouts.
        actOnClick(view.getId());
    }
    private void actOnClick(int buttonCode) {

        Common.log(3, TAG, "actOnClick: detetou um click em " + buttonCode);

        Intent intent = null;
        MapBuilder event = null;

        // define a specific action depending on selected button (buttonCode)
        switch (buttonCode) {
            case R.id.buttonHomeAllDev: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "Devices_AllDevices",       // Event label
                        null);                       // Event value
                intent = new Intent(this, DevicesNavigationActivity.class);
                // The same activity serves All Devices, Favorites and What's On. Only this
                // workMode extra tells them apart.
                intent.putExtra("workMode", DevicesNavigationActivity.workModes.SHOW_ALL);
                break;
            }
            case R.id.buttonHomeScenes: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "Scenes",       // Event label
                        null);                       // Event value
                intent = new Intent(this, ScenesNavigationActivity.class);
                break;
            }
            case R.id.buttonHomeWhatsOn: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "Devices_WhatsOn",       // Event label
                        null);                       // Event value
                intent = new Intent(this, DevicesNavigationActivity.class);
                intent.putExtra("workMode", DevicesNavigationActivity.workModes.SHOW_ACTIVE_SWITCHES);
                break;
            }
            case R.id.buttonHomeFav: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "Devices_Favorites",       // Event label
                        null);                       // Event value
                intent = new Intent(this, DevicesNavigationActivity.class);
                intent.putExtra("workMode", DevicesNavigationActivity.workModes.SHOW_ALL_FAVORITES);
                break;
            }
            case R.id.buttonHomeIabProds: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "iabProducts",       // Event label
                        null);                       // Event value
                intent = new Intent(this, IabManagementActivity.class);
                break;
            }
            case R.id.buttonHomeGetHelp: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "GetHelp",       // Event label
                        null);                       // Event value
                // This button acts directly and builds no intent, so only the event is sent below.
                Common.openWebsite(this);
                break;
            }
            case R.id.buttonHomeFeedback: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "Feedback",       // Event label
                        null);                       // Event value
                // This button acts directly and builds no intent, so only the event is sent below.
                Common.sendAppReviewByEmail(this);
                break;
            }
            case R.id.buttonOptions: {
                event = MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",              // Event action (required)
                        "Preferences",       // Event label
                        null);                       // Event value
                intent = new Intent(this, PreferencesActivity.class);
                break;
            }
        }

        // track the event on google analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // A null event, from an unmatched id, lands in the error branch even when the tracker
        // exists.
        if (easyTracker != null && event != null) {
            easyTracker.send(event.build());
            Common.log(5, TAG, "actOnClick: Event sent");
        } else {
            Common.log(1, TAG, "actOnClick: Could not send event");
        }

        // start the new screen
        if (intent != null) {
            // Launch failures, such as an activity missing from the manifest, are only logged, so
            // a tap can silently do nothing.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Common.log(1, TAG, "onClick: error launching Intent: " + e.getMessage());
            }
        }

    }

    /***********************
     *    IAB HANDLING     *
     ***********************/

    // The helper object
    private IabHelper iabHelper;

    // listener for the results of the inventory query
    private IabHelper.QueryInventoryFinishedListener iabQueryFinishedListener;



    /****************************
     *   INTERNAL OPERATIONS    *
     ****************************/


    // returns true if neither the internal nor the external host IP and Port are properly defined
    private boolean checkIfNeedToShowConnectionDataAlert() {

    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String hostIP = sharedPref.getString("knxRouterIP", null);
        String hostPortStr = sharedPref.getString("knxRouterPort", null);
        String hostIpExternal = sharedPref.getString("knxRouterIpExternal", null);
        String hostPortExternalStr = sharedPref.getString("knxRouterPortExternal", null);
        boolean connDataOKInt = true, connDataOKExt = true;

        // try and get the host IP (internal)
        if (hostIP == null || hostIP.equals("")) {
            // nothing was found in the preferences, this is a possible error but allow cont...
            Common.log(1, TAG, "checkPreferences: internal host address not defined in preferences");
            connDataOKInt = false;
        }

        // try and get the host Port (internal)
        if (hostPortStr == null || hostPortStr.equals("")) {
            // nothing was found in the preferences, this is a possible error but allow cont...
            Common.log(1, TAG, "checkPreferences: internal host Port not defined in preferences");
            connDataOKInt = false;
        } else {
            // something was found in the preferences, test for validity
            try {
                // This only checks that the text parses as an int, so "-1" or "70000" pass. Text
                // past the int range, such as "99999999999", or with spaces throws and marks the
                // set invalid.
                Integer.parseInt(hostPortStr);

            } catch (Exception e) {
                // the port found in the preferences is not a valid number
                Common.log(5, TAG, "checkPreferences: error getting internal Port from preferences - " + e.getMessage());
                connDataOKInt = false;
            }
        }

        // try and get the host IP (external)
        if (hostIpExternal == null || hostIpExternal.equals("")) {
            // nothing was found in the preferences, this is a possible error but allow cont...
            Common.log(1, TAG, "checkPreferences: external host address not defined in preferences");
            connDataOKExt = false;
        }

        // try and get the host Port (external)
        if (hostPortExternalStr == null || hostPortExternalStr.equals("")) {
            // nothing was found in the preferences, this is a possible error but allow cont...
            Common.log(1, TAG, "checkPreferences: external host Port not defined in preferences");
            connDataOKExt = false;
        } else {
            // something was found in the preferences, test for validity
            try {
                Integer.parseInt(hostPortExternalStr);

            } catch (Exception e) {
                // the port found in the preferences is not a valid number
                Common.log(5, TAG, "checkPreferences: error getting external Port from preferences - " + e.getMessage());
                connDataOKExt = false;
            }
        }

        // True only when both connection sets are unusable. For example, an internal IP with port
        // "abc" fails the internal set, but a full external IP and port keeps the external set
        // valid, so the result is false and no alert appears.
        return !(connDataOKInt || connDataOKExt);
    }



    // checks to see if Connect from internet visibility is wanted - basically, data is valid...
    private boolean checkConnectFromInternetOptions() {

        boolean readyToConnectFromOutside = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String proxyIP = sharedPref.getString("knxRouterIpExternal", null);
        String proxyPortStr = sharedPref.getString("knxRouterPortExternal", null);

        // try and get the host IP
        if (proxyIP == null || proxyIP.equals("")) {
            // nothing was found in the preferences, this is a possible error but allow cont...
            Common.log(1, TAG, "checkConnectFromInternetOptions: host IP not defined in preferences");
            // This is an else-if chain, so the port is only examined when the IP is present. The
            // result is true only when the IP is non-empty and the port parses as an int.
            readyToConnectFromOutside = false;
        }

        // try and get the host Port (Proxy only)
        else if (proxyPortStr == null || proxyPortStr.equals("")) {
            // nothing was found in the preferences, this is a possible error but allow cont...
            Common.log(1, TAG, "checkConnectFromInternetOptions: host Port not defined in preferences");
            readyToConnectFromOutside = false;
        } else {
            // something was found in the preferences, test for validity
            try {
                Integer.parseInt(proxyPortStr);

            } catch (Exception e) {
                // the port found in the preferences is not a valid number
                Common.log(5, TAG, "checkConnectFromInternetOptions: error getting Port from preferences - " + e.getMessage());
                readyToConnectFromOutside = false;
            }
        }

        return readyToConnectFromOutside;
    }
}
