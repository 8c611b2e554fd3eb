package com.vallarix.knxwiz.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.vallarix.knxwiz.IabManagementActivity;
import com.vallarix.knxwiz.PinManagementActivity;
import com.vallarix.knxwiz.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Static helpers for logging, toasts, the PIN flow, upgrade prompts and small device utilities.
 */
public class Common {
	private static final String TAG = "knxWiz - Common";

	
	// outputs log messages up to the configured debug level
	public static void log(int debugLevel, String tag, String message ){
		
		// Lower levels are more important: a message appears only when its level is at or below
		// Constants.DEBUG_LEVEL, and everything goes out at info level.
		if( debugLevel <= Constants.DEBUG_LEVEL )
			Log.i( tag, message );
	}
	
	public static void shortToast(Context context, int stringResource ){
		shortToast( context, stringResource, "" );
	}

	
	/**
	 * A null additionalInfo adds nothing; an unreadable resource id shows no toast at all.
	 */
	public static void shortToast(Context context, int stringResourceId, String additionalInfo) {
		
		String stringResource = getStringFromResource( context, stringResourceId );

		// in case the string could not be read, quit
		if( stringResource == null ){
			Common.log( 1, TAG, "shortToast: ERROR getting resource with id '" + stringResourceId + "'" );
			return;
		}
		
		// will append additional info received as a parameter to the message
		stringResource += (additionalInfo==null ? "" : additionalInfo);
		
		// Level 10 is only logged when DEBUG_LEVEL is at least 10.
		Common.log( 10, TAG, "shortToast: will display message '" + stringResource + "'" );
		
		shortToast( context, stringResource );		
		
	}
	
	private static void shortToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
	}

	public static void longToast(Context context, int stringResourceId){
		longToast( context, stringResourceId, "" );		
	}
	
	/**
	 * Same rules as shortToast, shown with Toast.LENGTH_LONG.
	 */
	public static void longToast(Context context, int stringResourceId, String additionalInfo) {
		
		String stringResource = getStringFromResource( context, stringResourceId );

		// in case the string could not be read, quit
		if( stringResource == null ){
			Common.log( 1, TAG, "longToast: ERROR getting resource with id '" + stringResourceId + "'" );
			return;
		}

		// will append additional info received as a parameter to the message
		stringResource += (additionalInfo==null ? "" : additionalInfo);

		Common.log( 10, TAG, "longToast: will display message '" + stringResource + "'" );

		longToast( context, stringResource );		
		
	}
	
	private static void longToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
	}
	
	/**
	 * Returns null instead of throwing when the id cannot be read, e.g. an unknown resource id.
	 */
	public static String getStringFromResource( Context context, int stringResourceId ) {
		String stringResource = null;
		
		try {
			stringResource = context.getResources().getString(stringResourceId);
		} catch (Exception e) {
			log( 1, TAG, "getStringFromResource: ERROR getting resource with id '" + stringResourceId + "'" );
    	}
		
		return stringResource;
	}
	
	
	// pin functions
	
	private static boolean pinCheckValidated = false;
	
	/**
	 * context must be an Activity, since the result comes back through its onActivityResult.
	 * pinCheckValidated is static, so once set it stays true for the process until
	 * setPinUnchecked.
	 */
	public static void launchPinCheck( Context context, SharedPreferences sharedPrefs ){
		
		// only when a PIN is set and it has not been validated yet
		if( !sharedPrefs.getString("pinNumber", "").isEmpty() && !pinCheckValidated ){
			// the pin checking feature must be activated; will now launch the activity
			Intent intent = new Intent(context,
					PinManagementActivity.class);
			// The request code must match pinResultCheck.
			Bundle extras = new Bundle();
			
			// will also send work mode (check PIN only)
			extras.putInt(
					"workMode",
					PinManagementActivity.PIN_CHECK_MODE);
			
			intent.putExtras(extras);

			// launch activity (PIN check request)
			((Activity) context).startActivityForResult(
					intent,
					PinManagementActivity.PIN_ACTIVITY_CHECK_RESULT_CODE);
			
		}
		
	}
	
	public static void launchPinSet( Context context, SharedPreferences sharedPrefs ){
		Intent intent = new Intent(	context, PinManagementActivity.class);
		Bundle extras = new Bundle();

		// will also send work mode (set new PIN)
		extras.putInt("workMode", PinManagementActivity.PIN_SET_MODE);

		intent.putExtras(extras);

		// launch activity (PIN set request)
		((Activity) context).startActivityForResult(intent,	PinManagementActivity.PIN_ACTIVITY_SET_RESULT_CODE);
	}

	public static void launchPinRemove( Context context, SharedPreferences sharedPrefs ){
		Intent intent = new Intent(	context, PinManagementActivity.class);
		Bundle extras = new Bundle();

		// will also send work mode (remove PIN)
		extras.putInt("workMode", PinManagementActivity.PIN_REMOVE_MODE);

		intent.putExtras(extras);

		// launch activity (PIN remove request)
		((Activity) context).startActivityForResult(
				intent,
				PinManagementActivity.PIN_ACTIVITY_REMOVE_RESULT_CODE);
	}

	/**
	 * Returns false only for the PIN check request when the result is OK and checkResult is false; a true
	 * checkResult also marks the PIN as validated, and every other case returns true.
	 */
	public static boolean pinResultCheck( int requestCode, int resultCode, Intent data, Context context ){
		
		boolean success = true;  // default it to true
		
		// PIN validation code
		if (requestCode == PinManagementActivity.PIN_ACTIVITY_CHECK_RESULT_CODE) {
			
			if (resultCode == Activity.RESULT_OK) {
				// With RESULT_OK, data must be non-null here.
				Bundle extras = data.getExtras();
				if (extras != null) {
					boolean pinValid = extras.getBoolean("checkResult");
					if (pinValid) {
						Common.log(	5, TAG,	"onActivityResult: PIN check returned true");
						pinCheckValidated = true;
					}else
						success = false;
				}
			}
		} // end of PIN validation code
		
		return success;
	}
	
	public static void setPinChecked(){
		pinCheckValidated = true;
	}
	
	public static void setPinUnchecked(){
		pinCheckValidated = false;		
	}
	
	
	// create alert dialog to encourage user to get Premium version
	public static void displayLimitAlert(final Context context, String title, String message ) {
		// Title and message given as text; the positive button opens IabManagementActivity, the
		// negative one only closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);

		alert.setPositiveButton(R.string.general_button_tellMeMore,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent activityIntent = new Intent( context, IabManagementActivity.class);
						context.startActivity(activityIntent);
					}
				});

		alert.setNegativeButton( R.string.general_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	// create alert dialog to encourage user to get Premium version
	public static void displayLimitAlert(final Context context, int titleResource, int msgResource ) {
		// Same dialog with title and message taken from resource ids.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(titleResource);
		alert.setMessage(msgResource);

		alert.setPositiveButton(R.string.general_button_tellMeMore,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent activityIntent = new Intent( context, IabManagementActivity.class);
						context.startActivity(activityIntent);
					}
				});

		alert.setNegativeButton( R.string.general_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	// create alert dialog to encourage user to get Premium version
	public static void displayLimitAlert(final Context context, int titleResource, String message ) {
		// Same dialog with a resource title and a text message.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(titleResource);
		alert.setMessage(message);

		alert.setPositiveButton(R.string.general_button_tellMeMore,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent activityIntent = new Intent( context, IabManagementActivity.class);
						context.startActivity(activityIntent);
					}
				});

		alert.setNegativeButton( R.string.general_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}
	
	// returns the IP address of the phone on the local network
	public static String getLocalIpAddress() {
		// Returns the first non-loopback IPv4 address in interface enumeration order, or null when
		// none exists or listing fails.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Common.log( 1, TAG, ex.toString());
		}
		return null;
	}
	
	/**
	 * The cast truncates toward zero: 16 dp at density 2.0 gives 32 px, while 3 dp at 1.5 gives
	 * 4.5, returned as 4.
	 */
	public static int pixelsFromDPs(Context context, int DPs) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DPs, context.getResources().getDisplayMetrics());
	}
	
	// will receive a string, search that string in a predetermined string array and return the string in 
	// the same position but in a different array
	public static String getStringFromArray( Context context, String stringToSearch, int arrayResourceToBeSearched, int arrayResourceToGetResultFrom ){
		
		// The two arrays are parallel: with {"a","b"} and {"x","y"}, "b" yields "y". Null is
		// returned when the string is absent or the result array is too short.
		String resultString = null;
		
		String[] arrayToBeSearched = context.getApplicationContext().getResources().getStringArray( arrayResourceToBeSearched );
		String[] arrayToGetResultFrom = context.getApplicationContext().getResources().getStringArray( arrayResourceToGetResultFrom );
		
		int resultPosition = -1;
		
		// find the position of the string in the array to be searched
		for (int i = 0; i < arrayToBeSearched.length; i++) {
			// The first match wins when the search array holds duplicates; a null stringToSearch
			// never matches.
			if( arrayToBeSearched[i].equals(stringToSearch)){
				resultPosition = i;
				break;
			}
		}
		if( resultPosition < 0 ){
			Common.log( 3, TAG, "getStringFromArray: searched string not found in array to be searched" );
		}else{  // found the string; will get the one at the same position in the other array
			Common.log( 5, TAG, "getStringFromArray: found at position '" + resultPosition + "'" );
			if( resultPosition >= arrayToGetResultFrom.length ){
				Common.log( 3,  TAG, "getStringFromArray: array to get result from does not have sufficient elements ('" + arrayToGetResultFrom.length + "' vs '" + resultPosition + "' required)" );
			}else{
				try {
					resultString = arrayToGetResultFrom[resultPosition];
				} catch (Exception e) {
					Common.log( 1, TAG, "getStringFromArray: unidentified error getting result string" );
				}
			}
		}
		
		return resultString;
	}

	public static String comprinhasImportante( ){
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoAgZAfqDeiIrcmW8zEX0zXysQ72uF0mtlxmc0CVWyv1xMmaASzLsQvlTbr04EWWvLhJP8oEvmCdCTcfEhkyuyMI"+String.valueOf(3)+"/DRlPTUmwGFqBZqn61iF6bj3BzRzjkC1lqspm5tdBKe1AckgOs9jl3y4tPeSvB06UniDd75nzTH/3wlNGzBNnzpShMG3unheZpVjibmmiWGyTU2GyS36yMbomO59KWCwz/f9Qc6Tcwmh409cXdY+2s9t07lYZ2DpI1XVXq1ekYsDUwkUtsqusLh9Q83tVKnw9tzDcn6sz6YMP3JthNs8K2pxPSkCYF9gJLaCkLwiBnPe8SECjWbq4dM1oLWBCwIDAQAB";
	}

	
	public static void sendAppReviewByEmail( Context context ){
		
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    Resources resources = context.getResources();
	    
	    emailIntent.setType("plain/text");
	    
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ resources.getString(R.string.dialog_feedbackEmailAddress) });
	    // The subject gets " (v" plus app_version plus ")" appended.
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.dialog_feedbackSubject)+
	    		" (v"+resources.getString(R.string.app_version)+")");
	    emailIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.dialog_feedbackBody) );
	    
	    // A chooser lets the user pick which app sends the mail.
	    context.startActivity(Intent.createChooser( emailIntent, Common.getStringFromResource(context, R.string.dialog_common_sendEmail) ) );
	}

	public static void openWebsite( Context context ){

	    Intent browserIntent = new Intent( Intent.ACTION_VIEW );
	    browserIntent.setData( Uri.parse( "https://app-site.example/" ) );
	    context.startActivity( browserIntent );
	    
	}
	
}
