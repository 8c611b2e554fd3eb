/*
 * Shows a dialog listing the current release's new features, with a checkbox that controls whether
 * it appears at startup. The checkbox starts from the boolean stored under the key passed to the
 * constructor, which defaults to true when absent. Its state is written back under that key when
 * the dialog stops or Back is pressed. onCreate also removes a fixed set of other startup-flag
 * keys from the default shared preferences. Each feature entry is a vertical block built by
 * generateNewLine, with a bold title and an optional smaller description.
 */
package com.vallarix.knxwiz.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallarix.knxwiz.R;

public class PreferencesWhatsNew extends Dialog {
	
	
	/**
	 *  Constants
	 */
	private final String TAG = "knxWiz - PreferencesWhatsNew";
	
	
	/**
	 *  Variables
	 */
	private Context context;
	private LinearLayout actionsList;
	private CheckBox checkbox;
	/**
	 * Preference key for the show-on-startup flag: read in onCreate, written in onStop and
	 * onBackPressed.
	 */
	private String currentOption;

	
	public PreferencesWhatsNew(Context context, String currentOption) {
		
		super(context);
		
		this.context = context;
		this.currentOption = currentOption;
		
	}

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		Common.log(Log.DEBUG, TAG, "onCreate: started");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.prefs_whats_new);
        setTitle(Common.getStringFromResource(context, R.string.dialog_whatsNew_title) + " v" + Common.getStringFromResource(context, R.string.app_version));
        
        // Get checkbox preference to maintain value in preference
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	Common.log(Log.WARN, TAG, "onCreate: check whether the WHAT'S NEW option exists: " + sp.contains(currentOption));
        // Defaulting to true means the checkbox starts checked whenever the key is missing.
        boolean showWhatsNewOnStartup = sp.getBoolean(currentOption, true);
        checkbox = (CheckBox) findViewById(R.id.prefsWhatsNewCheckbox);
        checkbox.setChecked(showWhatsNewOnStartup);        
        
        // Single actions list
        actionsList = (LinearLayout) findViewById(R.id.prefsWhatsNewContent);
        // Clears the container first so it holds only the entries added below.
        actionsList.removeAllViews();
        actionsList.addView(generateNewLine("New Switch Actions", "When adding a switch device, it is now possible to select always on or always off actions"));
        actionsList.addView(generateNewLine("Import/Export bug fixes", "Makes import/export work with newer versions of android"));
        
        // Delete settings of older versions
        deleteSharedPreference("showWhatsNewOnStartup_v1.8.2");
        // Like the call above, each of these removes its key only if present, and the returned
        // boolean is ignored.
        deleteSharedPreference("showWhatsNewOnStartup_v1.8.1");
        deleteSharedPreference("showWhatsNewOnStartup_v1.7.6");
        deleteSharedPreference("showWhatsNewOnStartup_v1.7.5");
        deleteSharedPreference("showWhatsNewOnStartup_v1.7.4");
        deleteSharedPreference("showWhatsNewOnStartup_v1.7.3");
        deleteSharedPreference("showWhatsNewOnStartup_v1.7.2");
        deleteSharedPreference("showWhatsNewOnStartup_v1.7.1");
        deleteSharedPreference("showWhatsNewOnStartup_v1.6.1");
        deleteSharedPreference("showWhatsNewOnStartup_v1.5.5");
        
        Common.log(Log.DEBUG, TAG, "onCreate: finished");
        
    }
	
	
    @Override
    protected void onStop() {
        // Saves the flag whenever the dialog stops, which also covers closing it by means other
        // than Back.
        setSharedPreference(currentOption, checkbox.isChecked());
    	super.onStop();
    }
    
    
    @Override
    public void onBackPressed() {
        // Saves before the superclass handles Back; onStop writes the same value again once the
        // dialog is dismissed.
        setSharedPreference(currentOption, checkbox.isChecked());
        super.onBackPressed();
    }
	
	
    /**
     * 	@description 	This function is used to generate the content for the whatsNew dialogs
     * 	@param title	Title of the new information being shown
     *  @param content	Description of the new information being shown
     *  @return 		LinearLayout
     */
	private View generateNewLine(String title, String content) {
		
		LinearLayout.LayoutParams params = null;
		
		LinearLayout newLinLay = new LinearLayout(context);
		newLinLay.setOrientation(LinearLayout.VERTICAL);
	    
	    // Generic title and content
	    TextView label = null;
	    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // A 15 dp top margin, converted to pixels, separates each entry from the one above it.
	    params.setMargins(0, Common.pixelsFromDPs(context, 15), 0, 0);
        label = new TextView(context);
    	label.setLayoutParams(params);
    	// A null title is shown as a placeholder text.
    	label.setText((title == null) ? "<empty>" : title);
        // getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_dialog_content));
        label.setTypeface(null, Typeface.BOLD);
		newLinLay.addView(label);
		
		// description
		if (content == null || content == "") {
			// no description to add
		} else {
	    	// The description block is added only for non-null, non-empty text; otherwise the
	    	// entry is just its title.
	    	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        label = new TextView(context);
	    	label.setLayoutParams(params);
	    	label.setText(content);
	        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_general_verySmall));
	        newLinLay.addView(label);
	    }
		
		return newLinLay;
		
	}
    
    
    /** 
     *  deleteSharedPreference
     * 
     *  @Description		Deletes a shared Preference after use of the same
     *  @param key			preference to delete
     *  
     */
    private boolean deleteSharedPreference(String key) {
    	
    	// get the shared preferences to use
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spe;
		
		// execute operation
		boolean result = false;
		// Returns true only when the key existed and its removal was queued; apply() writes to
		// disk asynchronously.
		if (sp.contains(key)) {
			spe = sp.edit();
			spe.remove(key);
			spe.apply();
			result = true;
		}    	
		
		return result;
    	
    }
    
    
    private void setSharedPreference(String key, boolean state) {
    	
    	// get the shared preferences to use
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor spe;
    
        spe = sp.edit();
        spe.putBoolean(key, state);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so onStop and onBackPressed do not block on it.
        spe.apply();    	
    	
    }

}
