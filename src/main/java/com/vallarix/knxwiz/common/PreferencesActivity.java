/*
 * Runs the settings screen. onCreate loads the preference tree from XML, fills in summaries, and
 * attaches listeners that gate paid options behind Iab ownership checks and open the PIN, device,
 * scene and purchase screens or file pickers. A picked file comes back through onActivityResult,
 * which opens a KNXStructuredHandler and hands it to BuildFromFileTask or BuildFileForExportTask.
 * Those tasks close the handler and dismiss the shared static progress dialog when they finish.
 * SearchHost looks for a KNXnet/IP gateway in the background and offers to store its address and
 * port. onResume registers and onPause unregisters the summary-refreshing listener, so summaries
 * follow edits only while the screen is in the foreground.
 */
package com.vallarix.knxwiz.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.vallarix.knxwiz.IabManagementActivity;
import com.vallarix.knxwiz.MainActivity;
import com.vallarix.knxwiz.PinManagementActivity;
import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.knxnetip.Discoverer;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;

// NOTE : PreferencesActivity is the 'Settings' screen

public class PreferencesActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	 private static final String TAG = "knxWiz - PreferencesActivity";

	    // used on import to start File Browser activity and wait for result
	    private static final int DEVICE_IMPORT_BROWSE_FILE_AFTER19 = 2; // 2 refers to Kitkat (Android 19 and above)
	    /**
	     * Import request codes tell onActivityResult which picker returned. Every code here must
	     * differ from the others and from the PinManagementActivity codes, because they are all
	     * case labels of one switch and duplicate labels do not compile.
	     */
	    private static final int DEVICE_IMPORT_BROWSE_FILE_UPTO18 = 1; // 1 refers to "up to Jelly Bean" (Android 18 and below)

	    // used on export to start File SAVE activity and wait for result
	    private static final int DEVICE_EXPORT_BROWSE_FILE_AFTER19 = 4; // 4 refers to Kitkat (Android 19 and above)
	    /**
	     * Export codes select BuildFileForExportTask in onActivityResult. The pre-19 code goes
	     * with an ACTION_SEND chooser and the other with ACTION_CREATE_DOCUMENT.
	     */
	    private static final int DEVICE_EXPORT_BROWSE_FILE_UPTO18 = 3; // 3 refers to "up to Jelly Bean" (Android 18 and below)

	    // used on IP Address search for KNXnet/IP gateways
	    private static AsyncTask<Void, Void, String[]> searchThread;
	    /**
	     * One progress dialog is shared by router search, import and export. Whichever task
	     * finishes dismisses it and resets it to null, and the search click only creates a new one
	     * when none is showing. searchThread keeps the running search so the dialog's cancel
	     * callback can stop it.
	     */
	    private static ProgressDialog dialog;

    /**
     * Static so the anonymous listeners and the static BuildFileForExportTask, which has no outer
     * instance, can all reach the activity.
     */
    private static Context context;
    
	/**
	 * Each new instance overwrites the static context, so every listener and task uses the most
	 * recently constructed activity.
	 */
	public PreferencesActivity()
	{
		context = this;
	}

	/**
	 * Every block below looks up a preference by key, which only works after
	 * addPreferencesFromResource has inflated the tree. A key absent from the XML yields null, and
	 * its block is then skipped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// start creating the activity
		Common.log(5, TAG, "onCreate: started");

		super.onCreate(savedInstanceState);

		// connect to crash reporting service
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		// refer to xml file configuring the available preferences 
		addPreferencesFromResource(R.xml.prefs);

		// gather a reference to the SharedPreferences object
		// (use default shared preferences to refer also to the Preferences screen)
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// change behavior for paid features
		Preference currentPref;

		// defined which screen is the "main screen" of the app
		// leave restricted for non-payers
		currentPref = findPreference("startupScreen");
		// Ownership is checked once, while the screen is built, so summaries and click
		// interceptors stay as set here until onCreate runs again.
		if (currentPref != null) {

			// The value is null when it was never set, and setPreferenceSummary shows the not-set
			// text for null or empty values.
			String currentSelection = sharedPrefs.getString(currentPref.getKey(), null);

			if (! Iab.ownsProds(sharedPrefs)) {									

				// Only the displayed summary gets the paid-only note; the stored preference value
				// is not changed.
				currentSelection = currentSelection
						+ " (" + Common.getStringFromResource(context, R.string.prefs_activity_textAdditions_paidVersionsOnly) + ")";

				currentPref.setOnPreferenceClickListener
				(new Preference.OnPreferenceClickListener() {

					// The list dialog is already open when this listener runs, so it is dismissed
					// and the upgrade alert is shown instead. Returning true marks the click as
					// handled.
					public boolean onPreferenceClick(Preference currentPref) {

						((ListPreference) currentPref).getDialog().dismiss();

						Common.displayLimitAlert(context, R.string.dialog_upgrade_preferences_title, R.string.dialog_upgrade_preferences_message);

			             return true;

					}
				});
			}

			// set up the preferences summary, including (if that is the case) account for the "restricted" message
			setPreferenceSummary(currentPref, R.string.prefs_app_startupScreen_summaryHeader, currentSelection);

		}

        // clean main screen
        // leave restricted for non-payers to only allow 'clean main screen' on payed apps
        currentPref = findPreference("cleanMainScreen");
        // For non-owners the checkbox is forced off, which also writes false to the preferences,
        // and its summary gets the paid-only note.
        if (currentPref != null) {        	
        	
	        if (! Iab.ownsProds(sharedPrefs)) {	        	

	        	setPreferenceSummary(currentPref, R.string.prefs_app_cleanMainScreen_summary,
	        			"(" + Common.getStringFromResource(context, R.string.prefs_activity_textAdditions_paidVersionsOnly) + ")"); 	        	

	        	((CheckBoxPreference) currentPref).setChecked(false);	        	
	        	
	        	// A checkbox toggles itself before this listener runs, so setChecked(false) undoes
	        	// the user's tick after the upgrade alert is shown.
	        	currentPref.setOnPreferenceClickListener
	        	(new Preference.OnPreferenceClickListener() {
	        		
	        		public boolean onPreferenceClick(Preference currentPref) {
	        			
						Common.displayLimitAlert(context, R.string.dialog_upgrade_preferences_title, R.string.dialog_upgrade_preferences_message);	        			
	        			
	        			((CheckBoxPreference) currentPref).setChecked(false);	        			
	        			
	        			return true;
	        		}
	        	});	        		        	
	        }
        }

        // use large buttons on the main page?
        // leave restricted for non-payers
        currentPref = findPreference("useLargeIcons");
        // Gated exactly like cleanMainScreen: forced off, summary annotated, and each click undone
        // after the upgrade alert.
        if (currentPref != null) {
	        if (! Iab.ownsProds(sharedPrefs)) {	        	

	        	setPreferenceSummary(currentPref, R.string.prefs_app_useLargeIcons_summary,
	        			"(" + Common.getStringFromResource(context, R.string.prefs_activity_textAdditions_paidVersionsOnly) + ")"); 	        	

	        	((CheckBoxPreference) currentPref).setChecked(false);	        	
	        	
	        	currentPref.setOnPreferenceClickListener
	        	(new Preference.OnPreferenceClickListener() {
	        		
	        		public boolean onPreferenceClick(Preference currentPref) {
	        			
						Common.displayLimitAlert(context, R.string.dialog_upgrade_preferences_title, R.string.dialog_upgrade_preferences_message);	        			
	        			
	        			((CheckBoxPreference) currentPref).setChecked(false);	        			
	        			
	        			return true;
	        		}
	        	});	        		        	
	        }
        }

        // pin set/remove button to set pin.
        currentPref = findPreference("pinSetNumber");
        // The summary note is added for non-owners, but the click listener still runs for everyone
        // and repeats the ownership check on each click.
        if( currentPref != null) {

            final SharedPreferences sharedPrefsFinal = sharedPrefs;

            if (! Iab.ownsProds(sharedPrefs)) {
                setPreferenceSummary(currentPref, R.string.prefs_app_pinSetNumber_summary,
                        " (" + Common.getStringFromResource(context, R.string.prefs_activity_textAdditions_paidVersionsOnly) + ")");
            }

            currentPref.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        // Three outcomes, checked in order. A non-owner gets the upgrade alert. A
                        // non-empty stored pinNumber is refused with a toast, so an existing PIN
                        // must be removed first. Otherwise a confirmation dialog is shown, and its
                        // OK button launches PIN entry.
                        public boolean onPreferenceClick(Preference preference)
                        {
                            if (!Iab.ownsProds(sharedPrefs))
                            {
                                Common.displayLimitAlert(context, R.string.dialog_upgrade_preferences_title, R.string.dialog_upgrade_preferences_message);
                                return false;
                            }
                            else if(!sharedPrefs.getString("pinNumber", "").isEmpty())
                            {
								Common.longToast(context, R.string.toast_pin_errorSetting_pinNotEmpty);
								return false;
                            }
                            else
                            {
                                Common.log(5, TAG, "onCreate: onPreferenceClick: pin set number");
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle(R.string.prefs_activity_pinSet_title);
                                alert.setMessage(R.string.prefs_activity_pinSet_message);
                                alert.setPositiveButton(R.string.general_button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Common.log(5, TAG, "onCreate: onPreferenceClick: pinSetNumber click: detected OK, will set pin number");

                                        // onActivityResult handles PIN_ACTIVITY_SET_RESULT_CODE by
                                        // toasting success or failure from the setResult extra.
                                        Common.launchPinSet(context, sharedPrefsFinal);
                                    }
                                });
                                alert.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // nothing to do if it does not proceed
                                    }
                                });
                                alert.show();
                                return true;
                            }
                        }
                    });
        }

        // pin set/remove button to remove pin.
        currentPref = findPreference("pinRemoveNumber");
        if( currentPref != null) {

            final SharedPreferences sharedPrefsFinal = sharedPrefs;

            if (! Iab.ownsProds(sharedPrefs)) {
                setPreferenceSummary(currentPref, R.string.prefs_app_pinRemoveNumber_summary,
                        " (" + Common.getStringFromResource(context, R.string.prefs_activity_textAdditions_paidVersionsOnly) + ")");
            }

            currentPref.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        // Non-owners get the upgrade alert. Owners go straight to the removal
                        // screen without a confirmation dialog, and the outcome arrives under
                        // PIN_ACTIVITY_REMOVE_RESULT_CODE.
                        public boolean onPreferenceClick(Preference preference)
                        {
                            if (!Iab.ownsProds(sharedPrefs))
                            {
                                Common.displayLimitAlert(context, R.string.dialog_upgrade_preferences_title, R.string.dialog_upgrade_preferences_message);
                                return false;
                            }
                            else
                            {
                                Common.launchPinRemove(context, sharedPrefsFinal);
                                return true;
                            }
                        }
                    });
        }

		// update frequency for connection (on preference screen)
		currentPref = findPreference("connUpdateInterval");
		// The summary shows the header plus the stored interval. onSharedPreferenceChanged
		// refreshes it after later edits.
		if( currentPref != null) { 			
			setPreferenceSummary(currentPref, R.string.prefs_conn_updateInterval_summaryHeader, sharedPrefs.getString(currentPref.getKey(), null));
		}

		// search router for KNXnet/IP gateways
		currentPref = findPreference("knxRouterSearch");
		if (currentPref != null) {

			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {
				// The if without braces guards only the dialog creation, so a new SearchHost
				// starts on every click. The search binds to the device's local IP, and port 0
				// leaves the choice of local port to the system.
				public boolean onPreferenceClick(Preference preference)
				{
					Common.log(5, TAG, "onCreate: onPreferenceClick: router search");

					if (dialog == null || ! dialog.isShowing())
					dialog = ProgressDialog.show(context, Common.getStringFromResource(context, R.string.prefs_activity_routerSearch_title), "",
							true, true, new DialogInterface.OnCancelListener() {
								// The cancel callback fires only when the user cancels the dialog.
								// It stops the task if it is still running and tells the user, and
								// onPostExecute does not run for a cancelled task.
								public void onCancel(DialogInterface dialog) {
									// in case the user canceled and it's not yet finished
									if (searchThread != null && ! searchThread.isCancelled()) {
										searchThread.cancel(true);
										Common.longToast(context, R.string.prefs_conn_knxRouterSearch_canceled);
									}
								}
							});

					// try getting the current device IP address
					searchThread = new SearchHost(Common.getLocalIpAddress(), 0).execute();


					return true;
				}
			});
		}
		
        // connection information: local network
		currentPref = findPreference("knxRouterIP");
		// The summaries for the local router IP and port show the stored values, or the not-set
		// text when these are empty.
		if( currentPref != null) { 
			setPreferenceSummary(currentPref, R.string.prefs_conn_knxRouterIP_summaryHeader, sharedPrefs.getString(currentPref.getKey(), null));		
		}
		
		currentPref = findPreference("knxRouterPort");
		if( currentPref != null) { 
			setPreferenceSummary(currentPref, R.string.prefs_conn_knxRouterPort_summaryHeader, sharedPrefs.getString(currentPref.getKey(), null));
		}							
		
		// connect from external network
		currentPref = findPreference("connectFromInternet");
		// External connection is gated on either of two specific products, not on the general
		// ownsProds check. Non-owners get the full-featured note, a forced-off checkbox and an
		// upgrade alert.
		if( currentPref != null) {
			
			if (! Iab.checkProdOwned(sharedPrefs, "com.vallarix.knxwiz.pack_l3") &&
					! Iab.checkProdOwned(sharedPrefs, "com.vallarix.knxwiz.full_pack")) {
				
				setPreferenceSummary(currentPref, R.string.prefs_conn_connectFromInternet_summary,
						"(" + Common.getStringFromResource(context, R.string.prefs_activity_textAdditions_fullFeaturedOnly) + ")");
				
	        	((CheckBoxPreference) currentPref).setChecked(false);  	
				
	        	currentPref.setOnPreferenceClickListener
	        	(new Preference.OnPreferenceClickListener() {
	        		
	        		public boolean onPreferenceClick(Preference currentPref) {
	        			
						Common.displayLimitAlert(context, R.string.dialog_upgrade_preferences_title, R.string.dialog_upgrade_preferencesFull_message);	        			
	        			
	        			((CheckBoxPreference) currentPref).setChecked(false);	        	
	        			
	        			return true;	        		
	        		}
	        	});	        		        	

        		
	        // they have the right to change the preference; just display information when selected
	        } else {
		        currentPref.setOnPreferenceChangeListener
		        (new Preference.OnPreferenceChangeListener() {
		        	// A value that is not a Boolean is rejected by returning false, so the stored
		        	// setting stays unchanged. Returning true accepts the change.
		        	public boolean onPreferenceChange(Preference preference, Object newValue)
		        	{
		            		boolean newPrefValue;
		            		try {
		            		newPrefValue = (Boolean) newValue;
		            		} catch (Exception e) {
		            			Common.log(3, TAG, "connectFromInternetChangeListener: error converting result to boolean");
		            			return false;
		            		}
		
		            		// Turning the option on shows an information dialog whose only button
		            		// is OK, then enables the external IP and port entries. Turning it off
		            		// disables them again.
		            		if (newPrefValue)
		            		{
		            			AlertDialog.Builder alert = new AlertDialog.Builder(context);
		            			 
		            		    alert.setTitle(R.string.prefs_activity_connectFromInternet_title);
		            		    alert.setMessage(R.string.prefs_activity_connectFromInternet_message);
		
		            		    alert.setNegativeButton(R.string.general_button_ok, new DialogInterface.OnClickListener() {
		            		      public void onClick(DialogInterface dialog, int whichButton) { }});
		
		            		    alert.show();
		
		            			findPreference("knxRouterIpExternal").setEnabled(true);
		            			findPreference("knxRouterPortExternal").setEnabled(true);
		
		            		} else {
		            			findPreference("knxRouterIpExternal").setEnabled(false);
		            			findPreference("knxRouterPortExternal").setEnabled(false);
		            		}
		
		            		return true;
		            	}
		            });

        		
        	}
		}
		
        // connection: preferences for outside network
		currentPref = findPreference("knxRouterIpExternal");
		// The summary is replaced only when an external IP is stored; otherwise the summary from
		// the XML stays. The entry starts disabled whenever connectFromInternet is off, matching
		// what the change listener does afterwards.
		if( currentPref != null) { 
			
			String knxIP = sharedPrefs.getString(currentPref.getKey(), null);
			if (knxIP != null && ! knxIP.equals("")) {
				setPreferenceSummary(currentPref, R.string.prefs_conn_knxRouterIP_summaryHeader, sharedPrefs.getString(currentPref.getKey(), knxIP));	
			}
			
			// depends on 'connect outside network'
			if (! sharedPrefs.getBoolean("connectFromInternet", false)) {
				currentPref.setEnabled(false);
			}
			
		}		
		
		currentPref = findPreference("knxRouterPortExternal");
		// Same handling as the external IP: the summary is replaced only for a non-empty port, and
		// the entry is disabled while connectFromInternet is off.
		if( currentPref != null) {

			String knxPort = sharedPrefs.getString(currentPref.getKey(), null);
			if (knxPort != null && ! knxPort.equals("")) {
				setPreferenceSummary(currentPref, R.string.prefs_conn_knxRouterPort_summaryHeader, sharedPrefs.getString(currentPref.getKey(), knxPort));
			}
			// depends on 'connect outside network'
			if (! sharedPrefs.getBoolean("connectFromInternet", false)) {
				currentPref.setEnabled(false);
			}			
		}

		// manage devices/actions manually
        currentPref = findPreference("devicesManageManually");
        // Opens the manual device and action management screen. Returning true marks the click as
        // handled.
        if (currentPref != null) {
        	currentPref.setOnPreferenceClickListener
            (new Preference.OnPreferenceClickListener() {
                // on preference selection, open the manual devices management screen
                public boolean onPreferenceClick(Preference preference) {

                     	Intent i = new Intent(context, PreferencesDevicesManualMngmntActivity.class);
                     	startActivity(i);

                          return true;
                }
            });
        }

		// manage scenes manually
        currentPref = findPreference("scenesManageManually");
        // Opens the manual scene management screen.
        if (currentPref != null) {
        	currentPref.setOnPreferenceClickListener
            (new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                     	Intent i = new Intent(context, PreferencesScenesManualMngmntActivity.class);
                     	startActivity(i);

                          return true;
                }
            });
        }

		// clear data from tables
		currentPref = findPreference("devicesClearDB");

		if (currentPref != null)
		{
			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {
				// Asks for confirmation first. Only the Clear button opens the database, empties
				// all tables and reports the result in a toast.
				public boolean onPreferenceClick(Preference preference)
				{
            		Common.log(5, TAG, "onCreate: onPreferenceClick: will process devicesClearDB click");
            		AlertDialog.Builder alert = new AlertDialog.Builder(context);

            		alert.setTitle(R.string.prefs_activity_clearDev_title);
            		alert.setMessage(R.string.prefs_activity_clearDev_message);

            		alert.setPositiveButton(R.string.general_button_clear, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {

            			Common.log(5, TAG, "onCreate: onPreferenceClick: devicesClearDB click: detected OK, will clear DB");

            			// create the structured handler and open connection to the database
             	       	Common.log(5, TAG,"onActivityResult: will create knxComponents object");
             	       	// knxComponents ends up null if either construction or open fails.
             	       	// clearAllTables therefore only runs on a handler that opened
             	       	// successfully, and the failure toast covers both cases.
             	       	KNXStructuredHandler knxComponents = null;
             	       	try {
         	       			knxComponents = new KNXStructuredHandler(context);
         	       		} catch (Exception e) {
         	       			Common.log(1, TAG, "PreferencesActivity: failed to create knxComponents object");
         	       		}
             	       	Common.log(5, TAG, "onActivityResult: will open knxComponents");
             	       	if (knxComponents != null) {
	    	       			try {
	    	       				knxComponents.open();
	    	       			} catch (Exception e) {
	    	       				Common.log(1, TAG, "PreferencesActivity: failed to open knxComponents - " + e.getMessage());
	                       		e.printStackTrace();
	                       		knxComponents = null;
	    	       			}
	    	       		}

            			if (knxComponents != null) {
	    	       			knxComponents.clearAllTables();
							Common.log(5, TAG, "onCreate: onPreferenceClick: deleted all table contents");
							Common.longToast(context, R.string.prefs_activity_clearDev_endSuccess);
            			} else {
							Common.log(5, TAG, "onCreate: onPreferenceClick: did not delete; knxComponents is invalid");
							Common.longToast(context, R.string.prefs_activity_clearDev_endProblem);
            			}

            			// The handler is closed only when it was opened, and it is closed after
            			// the clear so the connection is not left open.
            			if (knxComponents != null) {
            				knxComponents.close();
            			}

            		  } 
            		});

            		alert.setNegativeButton(R.string.general_button_cancel, new DialogInterface.OnClickListener() {
            		  public void onClick(DialogInterface dialog, int whichButton) { // if it doesn't proceed, nothing to do
            		} });

            		alert.show();

		            return true;
				}
			});
		}

		// export list of addresses and devices
		currentPref = findPreference("devicesExport");

		if (currentPref != null) {

			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {

				// Returns false only when the import/export feature flag blocks the action. The
				// file name is knxWizardExport_ followed by a year-month-day_hour-minute-second
				// timestamp, so names sort by time and differ between exports made in different
				// seconds.
				public boolean onPreferenceClick(Preference preference)
				{
            		boolean result = true;

            		// block feature for non-payers
            		if (! Constants.PRODS_IMPORT_EXPORT_FILE) {
            			Common.displayLimitAlert(context, R.string.dialog_upgrade_title, R.string.dialog_upgrade_message_fileImportExport);
            			result = false;

            		} else {

            			// get a formatted date and time
                    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());

                    	// generate a file name
                    	String fileName = "knxWizardExport_" + sdf.format(new Date()) + ".csv";

                    	// start activity letting the user choose a folder and file name
                    	if(Build.VERSION.SDK_INT < 19) {

                			// Before API 19 there is no document-creation intent, so a send
                			// chooser for text/csv is offered and the proposed name goes in
                			// EXTRA_TITLE. The result comes back under
                			// DEVICE_EXPORT_BROWSE_FILE_UPTO18.
                			Intent intent = new Intent(Intent.ACTION_SEND);
                			intent.setType("text/csv");
                			intent.putExtra(Intent.EXTRA_TITLE, fileName);
                    		try {
        					    startActivityForResult(Intent.createChooser(intent, Common.getStringFromResource(context, R.string.prefs_activity_fileExport_dialogTitle)),
        							    DEVICE_EXPORT_BROWSE_FILE_UPTO18);
        					} catch (android.content.ActivityNotFoundException ex) {
        						// Potentially direct the user to the Market with a Dialog
        						Common.log(1, TAG, "No Activity for ACTION_SEND text/csv");
        						Common.longToast(context, R.string.toast_prefs_fileManagerNotFound);
        					}

                    	// only works at 19 (kitkat) and above
                    	} else {

                			// On API 19 and above the system document creator lets the user choose
                			// folder and name. CATEGORY_OPENABLE limits it to locations the
                			// resulting Uri can be opened from.
                			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                			intent.addCategory(Intent.CATEGORY_OPENABLE);
                			intent.setType("text/csv");
        	                intent.putExtra(Intent.EXTRA_TITLE, fileName);
        	                try {
        	    			    startActivityForResult(intent, DEVICE_EXPORT_BROWSE_FILE_AFTER19);
        					} catch (android.content.ActivityNotFoundException ex) {
        						// Potentially direct the user to the Market with a Dialog
        						Common.log(1, TAG, "No Activity for ACTION_OPEN_DOCUMENT text/csv");
        						// Without a matching handler the app shows a toast instead of
        						// crashing, and the click still returns true.
        						Common.longToast(context, R.string.toast_prefs_fileManagerNotFound);
        					}

                    	}
                	}

                	return result;
				}
			});
		}

		// import devices and connect by current address
		currentPref = findPreference("devicesImport");

		if( currentPref != null) {

			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {

				// Mirrors export: blocked by the same flag; otherwise a content picker for any
				// MIME type before API 19, or the document opener from 19 on. Each path uses its
				// own request code.
				public boolean onPreferenceClick(Preference preference)
				{
					boolean result = true;

					// block feature for non-payers
                	if (! Constants.PRODS_IMPORT_EXPORT_FILE) {
                		
                		Common.displayLimitAlert(context, R.string.dialog_upgrade_title, R.string.dialog_upgrade_message_fileImportExport);
                		result = false;

                	} else if (Build.VERSION.SDK_INT < 19) {

                			
            				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            				intent.setType("*/*");
            				try {
                			    startActivityForResult(Intent.createChooser(intent, Common.getStringFromResource(context, R.string.prefs_activity_fileImport_dialogTitle)),
                					    DEVICE_IMPORT_BROWSE_FILE_UPTO18);
                			} catch (android.content.ActivityNotFoundException ex) {
                				// Potentially direct the user to the Market with a Dialog
                				Common.log(1, TAG, "No Activity for ACTION_GET_CONTENT */*");
                				Common.longToast(context, R.string.toast_prefs_fileManagerNotFound);
                			}                			
                		
                	// only works at 19 (kitkat) and above
                	} else {

        				// ACTION_OPEN_DOCUMENT returns a Uri on which onActivityResult can take a
        				// persistable read permission.
        				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        				intent.addCategory(Intent.CATEGORY_OPENABLE);
        				intent.setType("*/*");
        				try {
        				    startActivityForResult(intent, DEVICE_IMPORT_BROWSE_FILE_AFTER19);
        				} catch (android.content.ActivityNotFoundException ex) {
        					// Potentially direct the user to the Market with a Dialog
        					Common.log(1, TAG, "No Activity for ACTION_OPEN_DOCUMENT */*");
        					Common.longToast(context, R.string.toast_prefs_fileManagerNotFound);
        				}
                		                		
                	}

                	return result;

				}
			});		
		}

		// (import/export) use what encoding to convert to String? (on preference screen)
		currentPref = findPreference("deviceImportEncoding");
		// The encoding chosen here is read by onActivityResult for both import and export.
		if( currentPref != null) {
			setPreferenceSummary(currentPref, R.string.prefs_dev_importExport_enconding_summaryHeader, sharedPrefs.getString(currentPref.getKey(), null));
		}

		// manage in-app purchases of upgrades
		currentPref = findPreference("manageUpgrades");

		// Opens the in-app purchase management screen.
		if( currentPref != null) {

			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference)
				{
                     	Intent i = new Intent(context, IabManagementActivity.class);
                     	startActivity(i);

                     	return true;
				}
			});
		}

		// opt out from Google Analytics?
		currentPref = findPreference("gaOptOut");

		if( currentPref != null) {

			currentPref.setOnPreferenceChangeListener
			(new Preference.OnPreferenceChangeListener() {
				// A value that is not a Boolean counts as false, meaning tracking stays on. The
				// opt-out is applied to the analytics instance at once, and returning true lets
				// the checkbox value be stored.
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean newPrefValue = (newValue instanceof Boolean) ? (Boolean)newValue : false;

					GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(newPrefValue);

					return true;
				}
			});

		}

		// Get help
		currentPref = findPreference("getHelp");
		// Help opens the website through Common.openWebsite.
		if( currentPref != null) {
			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference)
				{
					Common.openWebsite(context);

					return true;
				}
			});
		}

		// Send feedback
		currentPref = findPreference("feedback");
		// Feedback is sent by email through Common.sendAppReviewByEmail.
		if( currentPref != null) {
			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference)
				{
					Common.sendAppReviewByEmail(context);

					return true;
				}
			});
		}

		// What's New
		currentPref = findPreference("whatsNew");
		if( currentPref != null) {
			currentPref.setOnPreferenceClickListener
			(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference)
				{
					// The key ends with the app_version string resource, so each app version has
					// its own "show what's new on startup" setting.
					String currentOption =  "showWhatsNewOnStartup_v" + getResources().getString(R.string.app_version);
					new PreferencesWhatsNew(context, currentOption).show();

					return true;

				}
			});
		}

		// successfully created the activity
		Common.log(5, TAG, "onCreate: finished");

	}

	/**
	 * Analytics activity tracking starts here and is stopped in onStop, keeping the two calls
	 * paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// start Google Analytics
		EasyTracker.getInstance(this).activityStart(this); 

	}

	/**
	 * The listener is registered on every resume and removed in onPause. The PIN check also runs
	 * on each resume, including returns from pickers and sub-screens.
	 */
	@Override
	protected void onResume()
	{
		// initial task
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        Common.launchPinCheck(context, sharedPrefs);

		super.onResume();		
				
	}

	/**
	 * Unregistering here balances the registration in onResume, so no listener is left attached to
	 * the preferences after the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// stop GA
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Closes the crash-reporting session opened in onCreate, before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {

		// finish crash reporting session
		BugSenseHandler.closeSession(this);

		super.onDestroy();

	}
	
	/**
	 * Dispatches on the request code, and a result other than RESULT_OK does nothing in the
	 * switch. The four file cases share one sequence: open a handler, fail with a toast if that is
	 * impossible, take the Uri, show the shared progress dialog, then start a task that later
	 * closes the handler and dismisses the dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case DEVICE_IMPORT_BROWSE_FILE_UPTO18:
			if (resultCode == RESULT_OK) {

				// create the structured handler and open connection to the database
				KNXStructuredHandler knxComponents = this.createStructuredHandler();

				if(knxComponents == null)
				{
					Common.log(1, TAG,"onActivityResult: failed to open knxComponents, will exit");
					Common.shortToast(context, R.string.prefs_activity_fileImport_keyComponentsError);

				} else {

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					// For import the encoding is passed as null when it was never set, whereas the
					// export cases default to UTF-8.
					String encoding = sharedPrefs.getString("deviceImportEncoding", null);

					// Get the Uri of the selected file
					Uri fileUri = data.getData();

					// keep read access to the selected file (Kitkat/19 and above)
					if (Build.VERSION.SDK_INT >= 19) {
						// On API 19 and above this keeps read access to the chosen Uri beyond the
						// lifetime of this result.
						getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					
		            // The dialog is stored in the shared static field so the task's onPostExecute
		            // can dismiss it.
		            PreferencesActivity.dialog = ProgressDialog.show(this, Common.getStringFromResource(context, R.string.prefs_activity_fileImport_progressTitle),
		                    Common.getStringFromResource(context, R.string.prefs_activity_fileImport_progressMessage));

					// launch task building components from file
					// TODO: (improve) is there no simpler and cleaner way of getting the path AND file name?
					Common.log(5, TAG,"onActivityResult: will build knxComponents from File");
					// From here the task owns the open handler and runs the import off the UI
					// thread.
					new BuildFromFileTask(knxComponents, fileUri, encoding).execute();
				}

			}

			break;

		// "same as above", but for after kitkat
		case DEVICE_IMPORT_BROWSE_FILE_AFTER19:
			if (resultCode == RESULT_OK) {

				// create the structured handler and open connection to the database
				KNXStructuredHandler knxComponents = this.createStructuredHandler();

				if(knxComponents == null)
				{
					Common.log(1, TAG,"onActivityResult: failed to open knxComponents, will exit");
					Common.shortToast(context, R.string.prefs_activity_fileImport_keyComponentsError);

				} else {

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					String encoding = sharedPrefs.getString("deviceImportEncoding", null);

					// Get the Uri of the selected file
					Uri fileUri = data.getData();

					// keep read access to the selected file (Kitkat/19 and above)
					if (Build.VERSION.SDK_INT >= 19) {
						// Persistable read permission is taken the same way as in the pre-19
						// import case.
						getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

                    PreferencesActivity.dialog = ProgressDialog.show(this, Common.getStringFromResource(context, R.string.prefs_activity_fileImport_progressTitle),
                        Common.getStringFromResource(context, R.string.prefs_activity_fileImport_progressMessage));

					// launch task building components from file
					Common.log(5, TAG,"onActivityResult: will build knxComponents from File");
					// Same import task as the pre-19 case. BuildFromFileTask itself chooses the
					// Uri or folder/name overload based on SDK_INT.
					new BuildFromFileTask(knxComponents, fileUri, encoding).execute();
				}

			}
			break;

			// export data
			case DEVICE_EXPORT_BROWSE_FILE_UPTO18:

			if (resultCode == RESULT_OK) {

	            // create the structured handler and open connection to the database
	            KNXStructuredHandler knxComponents = this.createStructuredHandler();

	            if(knxComponents == null)
	            {
	                Common.log(1, TAG,"onActivityResult: failed to open knxComponents, will exit");
	                Common.shortToast(context, R.string.prefs_activity_fileImport_keyComponentsError);

	            } else {

	                // Get the Uri of the selected file
	                Uri fileUri = data.getData();

	                // keep read access to the selected file (Kitkat/19 and above)
	                if (Build.VERSION.SDK_INT >= 19) {
	                    getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                }

	                // Export falls back to UTF-8 when no encoding was chosen.
	                String encoding = PreferenceManager.getDefaultSharedPreferences(this).getString("deviceImportEncoding", "UTF-8");

                    PreferencesActivity.dialog = ProgressDialog.show(context, Common.getStringFromResource(context, R.string.prefs_activity_fileExport_progressTitle),
                            Common.getStringFromResource(context, R.string.prefs_activity_fileExport_progressMessage));

	                // build list of devices and addresses and save
	                Common.log(5, TAG, "onActivityResult: will export File");
	                // The task writes to the chosen Uri off the UI thread, then closes the handler
	                // and dismisses the dialog.
	                new BuildFileForExportTask(knxComponents, fileUri, encoding).execute() ;
	            }

			}
			break;


        case DEVICE_EXPORT_BROWSE_FILE_AFTER19:

            if (resultCode == RESULT_OK) {

                // create the structured handler and open connection to the database
                KNXStructuredHandler knxComponents = this.createStructuredHandler();

                if(knxComponents == null)
                {
                    Common.log(1, TAG,"onActivityResult: failed to open knxComponents, will exit");
                    Common.shortToast(context, R.string.prefs_activity_fileImport_keyComponentsError);

                } else {

                    // Get the Uri of the selected file
                    Uri fileUri = data.getData();

                    // keep read access to the selected file (Kitkat/19 and above)
                    if (Build.VERSION.SDK_INT >= 19) {
                        getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    String encoding = PreferenceManager.getDefaultSharedPreferences(this).getString("deviceImportEncoding", "UTF-8");

                    PreferencesActivity.dialog = ProgressDialog.show(context, Common.getStringFromResource(context, R.string.prefs_activity_fileExport_progressTitle),
                            Common.getStringFromResource(context, R.string.prefs_activity_fileExport_progressMessage));

                    // build list of devices and addresses and save
                    Common.log(5, TAG, "onActivityResult: will export File");
                    // Identical to the pre-19 export case. Only the request code differs, because
                    // only the picker differed.
                    new BuildFileForExportTask(knxComponents, fileUri, encoding).execute() ;
                }

            }
            break;

			// pinSet
			case PinManagementActivity.PIN_ACTIVITY_SET_RESULT_CODE:
				// The toast reads setResult, which defaults to false, so a missing extra reports
				// failure. A missing bundle shows no toast at all.
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();
					if (b != null) {
						boolean result = b.getBoolean("setResult", false);
						if(result)
						{
							Common.longToast(context, R.string.prefs_activity_pinSet_success);
						}
						else
						{
							Common.longToast(context, R.string.prefs_activity_pinSet_fail);
						}
					}
				}
				break;
			// pinRemove
			case PinManagementActivity.PIN_ACTIVITY_REMOVE_RESULT_CODE:
				// Same handling as PIN set, using the removeResult extra.
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();
					if (b != null) {
						boolean result = b.getBoolean("removeResult", false);
						if(result)
						{
							Common.longToast(context, R.string.prefs_activity_pinRemove_success);
						}
						else
						{
							Common.longToast(context, R.string.prefs_activity_pinRemove_fail);
						}
					}
				}
				break;
		}

        // Every result is passed on, including file-picker and cancelled results, so
        // pinResultCheck must ignore codes that are not its own.
        Common.pinResultCheck(requestCode, resultCode, data, context);

		super.onActivityResult(requestCode, resultCode, data);

	}

	// used to share common process for import and export
	private KNXStructuredHandler createStructuredHandler() {

		// create the structured handler and open connection to the database
		Common.log(5, TAG,"createStructuredHandler: will create knxComponents object");
		// Returns an opened handler or null, where null covers both a failing constructor and a
		// failing open. Callers therefore need only one null check, and they own closing the
		// returned handler.
		KNXStructuredHandler knxComponents = null;
		try {
			knxComponents = new KNXStructuredHandler(this);
		} catch (Exception e) {
			Common.log(1, TAG,"createStructuredHandler: failed to create knxComponents object - " + e.getMessage());
			return null;
		}
		Common.log(5, TAG,"createStructuredHandler: will open knxComponents");

		if (knxComponents != null) {
			try {
				knxComponents.open();
			} catch (Exception e) {
				Common.log(1, TAG,"createStructuredHandler: failed to open knxComponents - " + e.getMessage());
				knxComponents = null;
			}
		}



		return knxComponents;
		
	}



	/**
	 * Refreshes the summary for the seven keys that display their value; any other key is ignored.
	 * For the external IP and port, an empty value now shows the not-set text, whereas onCreate
	 * left the XML summary in place.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		
		// start
		Common.log(5, TAG, "onSharedPreferenceChanged: started");

		Preference currPref = getPreferenceScreen().findPreference(key);
		Common.log(5, TAG, "onSharedPreferenceChanged: will test for key '" + key + "'");
		
		if( key.equals("startupScreen")) {	
			setPreferenceSummary(currPref, R.string.prefs_app_startupScreen_summaryHeader, sharedPreferences.getString(key, null));

		} else if (key.equals("connUpdateInterval")) {
			setPreferenceSummary(currPref, R.string.prefs_conn_updateInterval_summaryHeader, sharedPreferences.getString(key, null));

		} else if (key.equals("knxRouterIP")) {
			setPreferenceSummary(currPref, R.string.prefs_conn_knxRouterIP_summaryHeader, sharedPreferences.getString(key, null));

		} else if (key.equals("knxRouterPort")) {
			setPreferenceSummary(currPref, R.string.prefs_conn_knxRouterPort_summaryHeader, sharedPreferences.getString(key, null));

		} else if (key.equals("knxRouterIpExternal")) {
			setPreferenceSummary(currPref, R.string.prefs_conn_knxRouterIP_summaryHeader, sharedPreferences.getString(key, null));

		} else if (key.equals("knxRouterPortExternal")) {
			setPreferenceSummary(currPref, R.string.prefs_conn_knxRouterPort_summaryHeader, sharedPreferences.getString(key, null));

		} else if( key.equals("deviceImportEncoding")) {	
			setPreferenceSummary(currPref, R.string.prefs_dev_importExport_enconding_summaryHeader, sharedPreferences.getString(key, null));

		}

	}
	
	/**
	 * Builds the summary as an optional prefix from a string resource plus a space, followed by
	 * the value. With header text H and value "3671" it gives "H 3671", and a null or empty value
	 * shows the not-set text instead. An id of 0 or below, or an invalid resource, gives an empty
	 * prefix.
	 */
	private void setPreferenceSummary (Preference preference, int prefixResourceId, String value) {
				
		// handle prefixes
		String prefix = "";
		
		if (prefixResourceId > 0) {
			try {
				prefix = getResources().getString(prefixResourceId) + " ";
			} catch (Exception e) {
	        	Common.log(1, TAG, "setPreferenceSummary: supplied 'prefixResourceId' is not valid; will consider an empty prefix");	
			}
		}
		
		preference.setSummary(prefix + ((value == null || value.equals(""))  ? Common.getStringFromResource(context, R.string.prefs_activity_optionNotSet) : value));
	
	}

	// Helper class: searches the local network for KNXnet/IP gateways
	class SearchHost extends AsyncTask<Void, Void, String[]> {
		/**
		 * The local interface address the discoverer binds to, which comes from
		 * Common.getLocalIpAddress.
		 */
		private String localIP;
		private int localPort;

		// constructor
		public SearchHost(String localIP, int localPort) {
			this.localIP = localIP;
			this.localPort = localPort;
		}

		// define action to do in background
		@Override
		protected String[] doInBackground(Void... params) {

			// Returns [host address, port] of the first gateway that answered, or null on any
			// failure, including no answer at all, since indexing an empty response array throws.
			Common.log(5, TAG, "searchHost: started");

			Discoverer knxDiscoverer = null;
			try {
				knxDiscoverer = new Discoverer(InetAddress.getByName(localIP), localPort, false, false);

			} catch (UnknownHostException e) {
				Common.log(1, TAG, "searchHost: UnknownHostException when creating discoverer - " + e.getMessage());
				return null;
			} catch (KNXException e) {
				Common.log(1, TAG, "searchHost: KNXException when creating discoverer - " + e.getMessage());
				return null;
			}

			Common.log(5, TAG, "searchHost: vai iniciar pesquisa");
			try {
				// startSearch with wait false returns at once and searches for the given timeout
				// in seconds, so the loop below polls isSearching every 500 ms.
				knxDiscoverer.startSearch(5, false);

				// wait for info before starting parsing
				int i = 0;

				while (knxDiscoverer.isSearching())
				{
					Thread.sleep(500);
					SearchResponse res[] = knxDiscoverer.getSearchResponses();
					// The elapsed time is logged as i times 0.5 with a post-increment. The first
					// pass logs 0 seconds, the third logs 1.0 seconds.
					Common.log(10, TAG, "searchHost: encontrou " + res.length +  " aos " + (i++) * 0.5 + " segundos");
				}

			} catch (Exception e) {
				Common.log(1, TAG, "searchHost: KNXException when searching for host - " + e.getMessage());
				return null;
			}

			// Only the first response is used, so when several gateways answer the others are
			// ignored.
			String[] ipDetails = new String[2];

			try {
				ipDetails[0] = knxDiscoverer.getSearchResponses()[0].getControlEndpoint().getAddress().getHostAddress();
			} catch (Exception e) {
				Common.log(1, TAG, "searchHost: ERROR colecting IP Address from discoverer - " + e.getMessage());
				return null;
			}

			try {
				ipDetails[1] = String.valueOf(knxDiscoverer.getSearchResponses()[0].getControlEndpoint().getPort());
			} catch (Exception e) {
				Common.log(1, TAG, "searchHost: ERROR colecting Port from discoverer - " + e.getMessage());
				// A failure to read the port discards the address too, so the result is either
				// complete or null.
				ipDetails = null;
			}

			return ipDetails;
		}

		// define action after background finishes
		@Override
		protected void onPostExecute(final String[] result) {

			// Nothing happens, not even dismissing the progress dialog, unless
			// MainActivity.isActivityRunning is true.
			if (MainActivity.isActivityRunning) {

				// dismiss progress
				if (PreferencesActivity.dialog != null && PreferencesActivity.dialog.isShowing()) {
					PreferencesActivity.dialog.dismiss();
					PreferencesActivity.dialog = null;
                }
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.prefs_activity_routerSearch_title2);

				// A null result shows the first problem message and a result of any length other
				// than two shows the second. Only a complete result shows the address and port
				// with a Cancel option.
				if (result == null) {
					alert.setMessage(R.string.prefs_activity_routerSearch_endProblem1);
				} else if (result.length != 2){
					alert.setMessage(R.string.prefs_activity_routerSearch_endProblem2);
				} else {
					alert.setMessage(
									Common.getStringFromResource(
											context,
											R.string.prefs_activity_routerSearch_confirmation1)
											+ " '"
											+ result[0]
											+ "'\n"
											+ Common.getStringFromResource(
													context,
													R.string.prefs_activity_routerSearch_confirmation2)
													+ " '" + result[1] + "'");

					alert.setNegativeButton(R.string.general_button_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) { // if it doesn't proceed,
							// nothing to do
						}
					});
                }


				// OK is offered in every outcome. With a result it commits the router IP and port
				// synchronously. In all cases it then finishes and restarts this activity, so
				// onCreate rebuilds the summaries from the stored values.
				alert.setPositiveButton(R.string.general_button_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						if (result != null) {
							SharedPreferences sharedPreferences = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor prefsEditor = sharedPreferences
									.edit();
							prefsEditor.putString("knxRouterIP", result[0]);
							prefsEditor.putString("knxRouterPort", result[1]);
							prefsEditor.commit();
                        }

						// close activity and refresh screen
						PreferencesActivity.this.finish();
						startActivity(getIntent());
					}
				});


				// execute the options
				alert.show();
				super.onPostExecute(result);
                }

		}
    }
	
	// Helper class: imports devices, actions and scenes from a file
	class BuildFromFileTask extends AsyncTask<Void, Void, Integer[]> {
	
        /**
         * Owned by the task: it is used in the background and closed in onPostExecute.
         */
        private KNXStructuredHandler knxComponents;
		private Uri fileUri; // used for KITKAT (19) or above
		/**
		 * Derived from the Uri path. For path /storage/x/devices.csv the name is devices.csv and
		 * the folder is /storage/x/, the path with the name's length cut off the end.
		 */
		private String fileName; // only used for pre 19
		private String fileFolder; // only used for pre 19
		private String encoding;

        BuildFromFileTask(KNXStructuredHandler knxComponents, Uri fileUri, String encoding) {
            this.knxComponents = knxComponents;

			this.fileUri = fileUri;
			this.encoding = encoding;

			Common.log(5, TAG,"BuildFromFileTask: received file with path '" + fileUri.getPath() + "'");

			this.fileName = fileUri.getLastPathSegment();
			this.fileFolder = fileUri.getPath().substring(0, fileUri.getPath().length() - fileName.length());

		}
	
		@Override
		protected Integer[] doInBackground(Void... params) {
			
			Integer[] result;

            // A null handler gives a null result. Before API 19 the file is read by folder and
            // name, otherwise through the Uri. A null result from buildFromFile means failure.
            if(knxComponents == null) {
               result = null;
            // Before Kitkat/19
            } else if (Build.VERSION.SDK_INT < 19) {

					result = knxComponents.buildFromFile(fileFolder, fileName, encoding);
                    if (result == null) {
                        Common.log(1, TAG, "BuildFromFileTask: doInBackground: failed to build from file");
                    }

			// KITKAT or Above
            } else {

				result = knxComponents.buildFromFile(fileUri, encoding);
                if (result == null) {
                    Common.log(1, TAG, "BuildFromFileTask: doInBackground: failed to build from file");
                }
			}
            return result;
			
		}
		
		/**
		 * On success, result holds counts of devices, actions and scenes in that order; for
		 * example [12, 30, 2] reads "processed 12 devices, 30 actions and 2 scenes". The handler
		 * is then closed and the shared dialog dismissed.
		 */
		@Override
		protected void onPostExecute(final Integer[] result) {
			
			if (result == null) {
				Common.longToast(context, R.string.prefs_activity_fileImport_endProblem);
			} else {
				Common.longToast(context, R.string.prefs_activity_fileImport_endSuccess, " (processed " + result[0] + " devices, " +
                        result[1] + " actions and " + result[2] + " scenes)");
			}
			
			// close knxComponents
			knxComponents.close();

			// dismiss progress
			if (PreferencesActivity.dialog != null && PreferencesActivity.dialog.isShowing()) {
				PreferencesActivity.dialog.dismiss();
				PreferencesActivity.dialog = null;
            }
			
			super.onPostExecute(result);
        }
        
    }

	
	// Helper class: exports devices, actions and scenes to a file
	static class BuildFileForExportTask extends AsyncTask<Void, Void, Integer[]> {

        private KNXStructuredHandler knxComponents;
		private Uri fileUri;
		private String encoding;

        BuildFileForExportTask(KNXStructuredHandler knxComponents, Uri fileUri, String encoding) {
            this.knxComponents = knxComponents;
			this.encoding = encoding;
			this.fileUri = fileUri;
		}

		@Override
		protected Integer[] doInBackground(Void... params) {

			// Returns the same devices, actions and scenes counts that BuildFromFileTask reports,
			// or null on failure.
			return knxComponents.buildFileForExport(fileUri, encoding);
			
		}
		
		/**
		 * Reports the counts or a failure toast, then closes the handler opened by
		 * createStructuredHandler and dismisses the shared progress dialog.
		 */
		@Override
		protected void onPostExecute(final Integer[] result) {
			
			if (result == null) {
				Common.longToast(context, R.string.prefs_activity_fileExport_endProblem);
			} else {
				Common.longToast(context, R.string.prefs_activity_fileExport_endSuccess, " (processed " + result[0] + " devices, " +
                        result[1] + " actions and " + result[2] + " scenes)");
			}
			
			// close knxComponents (will have already been opened by the activityresult method where this is called
			// (the second close is found on onPostExecute of buildFromFile)
			knxComponents.close();

			// dismiss progress
			if (PreferencesActivity.dialog != null && PreferencesActivity.dialog.isShowing()) {
				PreferencesActivity.dialog.dismiss();
				PreferencesActivity.dialog = null;
            }
			
			super.onPostExecute(result);
        }		
    }




}
